/*
 * Checks the settings screen's account and device actions (log out, account deletion, cache
 * clearing, push) and the About screen's web pages. settings builds SettingActivity. openFromAbout
 * taps an About row and returns the WebviewActivity it started. page reads the URL that activity's
 * WebView last loaded and fetches it with OkHttp, so the asserts see the served HTML rather than a
 * rendered page. AccountData exposes the stub server's session and user rows for checking logout
 * and deletion.
 */
package com.valtavex.user;

import static com.valtavex.user.LoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.AccountData;

/** Settings (log out, delete account, cache, push) and the About screen's pages. */
public class SettingTest extends AppTest {

    static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** The page a WebviewActivity loads, fetched as its WebView does. */
    static String page(WebviewActivity web) throws IOException {
        String url = shadowOf((WebView) web.findViewById(R.id.mainwebview2)).getLastLoadedUrl();
        // The page is fetched synchronously on the test thread and its whole body read into a
        // string.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    static WebviewActivity openFromAbout(int row) {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(row).performClick();
        return next(about, WebviewActivity.class);
    }

    @Test
    public void logOut() {
        login("13800000002");
        // The token is kept before logging out so the server session can be checked afterwards.
        String token = Global.token;
        SettingActivity s = settings();
        TextView logout = s.findViewById(R.id.setting_tvLogout);
        assertEquals("退出登录", logout.getText().toString());
        logout.performClick();
        waitFor(s::isFinishing);
        // Both the in-memory token and the stored one must be emptied. The default "x" makes a
        // missing key fail the assert instead of passing as empty.
        assertEquals("", Global.token);
        assertEquals("", s.getSharedPreferences("userinfo", 0).getString("token", "x"));
        // Logging out must also end the session on the server.
        assertFalse(AccountData.session(token));
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutSettingsOfferLogin() {
        SettingActivity s = settings();
        TextView logout = s.findViewById(R.id.setting_tvLogout);
        // Logged out, the label offers login. Both the delete row and this label lead to login,
        // and the second also finishes settings.
        assertEquals("登录", logout.getText().toString());
        s.findViewById(R.id.setting_rlDelAccounts).performClick();
        next(s, LoginActivity.class);
        logout.performClick();
        next(s, LoginActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void requestAccountDeletion() {
        login("13800000002");
        SettingActivity s = settings();
        s.findViewById(R.id.setting_rlDelAccounts).performClick();
        DelAccountActivity del = next(s, DelAccountActivity.class);
        del.findViewById(R.id.delAccount_btnDelAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(del::isFinishing);
        assertEquals("注销申请已提交，审核通过后账号将被注销", ShadowToast.getTextOfLatestToast());
        // A set cancel_time records the deletion request, and the local token is cleared as well.
        assertNotNull(AccountData.row("users", "user_id", "2").get("cancel_time"));
        assertEquals("", Global.token);
    }

    @Test
    public void clearTheCache() throws IOException {
        SettingActivity s = settings();
        // A 2048-byte file under the cache dir gives the clear action something to remove. After
        // the confirm, the file is gone and the size reads "0.00B".
        File cached = new File(s.getCacheDir(), "img/a.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        s.findViewById(R.id.setting_rlClear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_sure).performClick();
        assertFalse(cached.exists());
        assertEquals("0.00B", ((TextView) s.findViewById(R.id.setting_tvCacheSize)).getText().toString());
    }

    @Test
    public void turnPushOff() {
        SettingActivity s = settings();
        Switch push = s.findViewById(R.id.setting_swiPush);
        // Push starts on. Turning it off stores false under key "1", and the default true makes a
        // missing key fail the check.
        assertTrue(push.isChecked());
        push.performClick();
        toast("已禁止通知推送");
        assertFalse(s.getSharedPreferences("userinfo", 0).getBoolean("1", true));
    }

    @Test
    public void readThePrivacyPolicy() throws IOException {
        // Each About row is checked by the HTML its page serves, not by the WebView's rendering.
        String html = page(openFromAbout(R.id.about_tvPrivacyPolicy));
        assertTrue(html, html.contains("<title>隐私政策</title>"));
    }

    @Test
    public void readThePlatformIntroduction() throws IOException {
        String html = page(openFromAbout(R.id.about_llPlateIntro));
        assertTrue(html, html.contains("<title>平台介绍</title>"));
    }

    @Test
    public void openContactUs() throws IOException {
        String html = page(openFromAbout(R.id.about_llContactUs));
        assertTrue(html, html.contains("400-800-0000"));
    }
}
