/*
 * Drives the account screens against the stub account data: mobile login and its refusals, WeChat
 * login without the WeChat app, registration by SMS code, a number that is already taken, the user
 * agreement, and resetting a forgotten password. Most steps fill EditTexts, click a button and
 * wait for a toast or for the screen to finish, then check Global and the stub data.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valtavex.user.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountData;

/** Log in (mobile, WeChat), register, the user agreement and a forgotten password. */
public class LoginTest extends AppTest {

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void toast(String text) {
        // The wait needs an exact match; calling equals on the expected text also copes with no
        // toast yet, which reads as null.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInWithMobileAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btnLoginByMobile).performClick();
        LoginByMobileActivity byMobile = next(login, LoginByMobileActivity.class);
        type(byMobile, R.id.login_etMobile, "13800000001");
        type(byMobile, R.id.login_etAccountPwd, "123456");
        byMobile.findViewById(R.id.login_btnLogin).performClick();
        waitFor(byMobile::isFinishing);
        // The token in Global must be a session the stub account data knows, and the same token is
        // stored in the userinfo preferences.
        assertTrue(AccountData.session(Global.token));
        assertEquals(Global.token, byMobile.getSharedPreferences("userinfo", 0).getString("token", ""));
        assertEquals("1", Global.isMarketer);
        // Login also sends a login_success broadcast, which is looked for among all broadcasts the
        // application sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "login_success".equals(i.getAction())));
    }

    @Test
    public void loginRefusesAWrongPasswordAndANumberThatIsNoMobile() {
        LoginByMobileActivity byMobile = Robolectric.buildActivity(LoginByMobileActivity.class).setup().get();
        type(byMobile, R.id.login_etMobile, "23800000001");
        type(byMobile, R.id.login_etAccountPwd, "123456");
        byMobile.findViewById(R.id.login_btnLogin).performClick();
        // The format check gives its toast right after the click, so it is read without waiting.
        assertEquals("不符合手机号格式规范", ShadowToast.getTextOfLatestToast());
        type(byMobile, R.id.login_etMobile, "19900000001");
        byMobile.findViewById(R.id.login_btnLogin).performClick();
        // A well-formed but unknown number and a wrong password are refused by the server, so
        // these toasts are waited for.
        toast("该手机号尚未注册");
        type(byMobile, R.id.login_etMobile, "13800000001");
        type(byMobile, R.id.login_etAccountPwd, "654321");
        byMobile.findViewById(R.id.login_btnLogin).performClick();
        toast("密码错误");
        // None of the refused attempts sets a token or closes the screen.
        assertEquals("", Global.token);
        assertFalse(byMobile.isFinishing());
    }

    @Test
    public void weChatLoginNeedsTheWeChatApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_llWxLogin).performClick();
        assertEquals("该功能需要安装微信才能使用!", ShadowToast.getTextOfLatestToast());
        // WeChat's answer reaches the app's WXEntryActivity, which hands the code on; the server cannot confirm it here
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "x1";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        toast("微信登录未确认，请使用手机号登录");
        assertEquals("", Global.token);
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_tvRegist).performClick();
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.register_etMobile, "13900000009");
        reg.findViewById(R.id.register_btnSendVcode).performClick();
        toast("验证码已发送");
        type(reg, R.id.register_etMobileVCode, "12345");
        type(reg, R.id.register_etpassword, "abc123");
        type(reg, R.id.register_etpassword2, "abc123");
        reg.findViewById(R.id.register_chkRemember).performClick();
        reg.findViewById(R.id.register_btnRegister).performClick();
        // A made-up code is refused first, and the real one is then read from the stub data under
        // the register purpose.
        toast("验证码错误");
        type(reg, R.id.register_etMobileVCode, AccountData.code("register", "13900000009"));
        reg.findViewById(R.id.register_btnRegister).performClick();
        toast("注册成功，请登录");
        // After success the login screen opens with the new number filled in, and the new account
        // logs in with isMarketer 0.
        LoginByMobileActivity byMobile = next(reg, LoginByMobileActivity.class);
        assertEquals("13900000009", ((EditText) byMobile.findViewById(R.id.login_etMobile)).getText().toString());
        type(byMobile, R.id.login_etAccountPwd, "abc123");
        byMobile.findViewById(R.id.login_btnLogin).performClick();
        waitFor(byMobile::isFinishing);
        assertEquals("0", Global.isMarketer);
    }

    @Test
    public void registeringATakenNumberGetsNoCode() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.register_etMobile, "13800000002");
        reg.findViewById(R.id.register_btnSendVcode).performClick();
        toast("该手机号已注册");
        // A taken number gets a refusal toast, and no register code is stored for it.
        assertNull(AccountData.code("register", "13800000002"));
    }

    @Test
    public void readTheUserAgreement() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.findViewById(R.id.register_tvUserRule).performClick();
        RegistrationAgreementActivity agreement = next(reg, RegistrationAgreementActivity.class);
        android.webkit.WebView web = agreement.findViewById(R.id.registAgreement_webview);
        // The agreement is loaded with loadDataWithBaseURL, so the wait watches that call and the
        // test checks the HTML passed to it.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("注册即表示您同意遵守本协议"));
    }

    @Test
    public void resetAForgottenPasswordBySms() {
        LoginByMobileActivity byMobile = Robolectric.buildActivity(LoginByMobileActivity.class).setup().get();
        byMobile.findViewById(R.id.login_tvFogetLoginPwd).performClick();
        ForgetLoginPwdActivity forget = next(byMobile, ForgetLoginPwdActivity.class);
        type(forget, R.id.forgetLoginPwd_etMobile, "13800000002");
        forget.findViewById(R.id.forgetLogin_btnSendVcode).performClick();
        toast("验证码已发送");
        // The reset code is read from the stub data under the forget purpose.
        type(forget, R.id.forgetLoginPwd_etVcode, AccountData.code("forget", "13800000002"));
        type(forget, R.id.forgetLoginPwd_etPwd, "newpwd1");
        type(forget, R.id.forgetLoginPwd_etPwd2, "newpwd1");
        forget.findViewById(R.id.forgetLogin_btnOk).performClick();
        waitFor(forget::isFinishing);
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());
        // The new password reaches the users row in the stub data exactly as typed.
        assertEquals("newpwd1", AccountData.row("users", "mobile_phone", "13800000002").get("password"));
    }
}
