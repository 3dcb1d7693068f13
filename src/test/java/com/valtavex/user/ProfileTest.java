/*
 * Checks the personal-info screen and the screens it opens, both by what they show and by what the
 * stub account server stored. Tests log in, build the screen through profile(), tap a row and
 * follow the started activity with next. pickPictures stands in for the image picker by calling
 * the result listener that the screen set on the shared PictureSelector config.
 */
package com.valtavex.user;

import static com.valtavex.user.LoginTest.toast;
import static com.valtavex.user.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.AccountData;

/** My profile: view it, nickname, avatar, login password, mobile. */
public class ProfileTest extends AppTest {

    /**
     * Returns a resumed profile screen only once the alias view has text, so callers can read
     * fields filled by the profile request.
     */
    static PersonalInfoActivity profile() {
        PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        waitFor(() -> ((TextView) p.findViewById(R.id.userInfo_tvAlias)).getText().length() > 0);
        return p;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With storage granted, taps the view that opens PictureSelector, then hands n pictures to the
     * screen's own result callback, as the picker does when the user picks them.
     */
    public static void pickPictures(android.app.Activity a, int id, int n) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the picker ignores a tap within 600 ms of its last one by SystemClock, which each test restarts
        while (DoubleUtils.isFastDoubleClick()) {
            // Each round moves the shadow clock an hour ahead, well past the 600 ms window.
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
        }
        // The check that ended the loop counts as the picker's last tap, so one more second keeps
        // the real tap outside the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The tap comes first so that the screen's own listener is the one on the selector config
        // called below.
        a.findViewById(id).performClick();
        ArrayList<LocalMedia> picked = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each picture is a real 40 by 40 PNG in the cache dir, named pick0.png, pick1.png and
            // so on, so the screen gets files it can decode.
            File pic = new File(a.getCacheDir(), "pick" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(pic)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            LocalMedia media = new LocalMedia();
            media.setPath(pic.getAbsolutePath());
            picked.add(media);
        }
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(picked);
    }

    @Test
    public void viewMyProfile() {
        login("13800000002");
        PersonalInfoActivity p = profile();
        // The phone shows with its middle four digits starred, so 13800000002 reads 138****0002;
        // only the year of the registration time is checked.
        assertEquals("阿明", text(p, R.id.userInfo_tvAlias));
        assertEquals("138****0002", text(p, R.id.userInfo_tvPhone));
        assertEquals("小羊", text(p, R.id.personal_tvReferrer));
        assertTrue(text(p, R.id.userInfo_tvTime).startsWith("2024"));
    }

    @Test
    public void anExpiredLoginLeadsToTheLoginScreen() {
        // A token the stub does not know makes the profile request fail as an expired login, so
        // the screen empties Global.token and starts the login screen.
        Global.token = "stale";
        PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals("", Global.token);
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeMyNickname() {
        login("13800000001");
        PersonalInfoActivity p = profile();
        p.findViewById(R.id.userInfo_rlAlias).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_confirm_input_val)).setText("小羊羊");
        input.findViewById(R.id.dialog_confirm_input_sure).performClick();
        toast("修改成功");
        assertEquals("小羊羊", text(p, R.id.userInfo_tvAlias));
        // The new alias must also be in user 1's row on the stub server.
        assertEquals("小羊羊", AccountData.row("users", "user_id", "1").get("alias"));
    }

    @Test
    public void changeMyAvatar() throws Exception {
        login("13800000001");
        PersonalInfoActivity p = profile();
        pickPictures(p, R.id.userInfo_rlUserTx, 1);
        // The upload counts as done once the stub holds user 1's avatar file and the
        // userinfo_up_success broadcast has been sent.
        waitFor(() -> AccountData.file("data/images/avatar/1.png") != null);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "userinfo_up_success".equals(i.getAction())));
    }

    @Test
    public void changeTheLoginPassword() {
        login("13800000001");
        // Kept now because a successful change empties Global.token; afterwards the stub must no
        // longer accept this session.
        String old = Global.token;
        PersonalInfoActivity p = profile();
        p.findViewById(R.id.userInfo_rlPassWord).performClick();
        ChangeLoginPwdActivity change = next(p, ChangeLoginPwdActivity.class);
        type(change, R.id.changeLoginPwd_etOldPwd, "000000");
        type(change, R.id.changeLoginPwd_etPwd, "secret9");
        type(change, R.id.changeLoginPwd_etPwdAgain, "secret9");
        change.findViewById(R.id.changeLoginPwd_btnOk).performClick();
        // A wrong current password only gives this toast and leaves the form open.
        toast("当前密码错误");
        type(change, R.id.changeLoginPwd_etOldPwd, "123456");
        change.findViewById(R.id.changeLoginPwd_btnOk).performClick();
        waitFor(change::isFinishing);
        assertEquals("密码修改成功，请重新登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        next(change, LoginByMobileActivity.class);
        assertEquals("", Global.token);
        assertFalse(AccountData.session(old));
        assertEquals("secret9", AccountData.row("users", "user_id", "1").get("password"));
    }

    @Test
    public void bindANewMobileBySms() {
        login("13800000002");
        PersonalInfoActivity p = profile();
        p.findViewById(R.id.userInfo_rlPhone).performClick();
        BindMobileActivity bind = next(p, BindMobileActivity.class);
        type(bind, R.id.bindMobile_etMobile, "13900000008");
        bind.findViewById(R.id.bindMobile_btnSendVcode).performClick();
        toast("验证码已发送");
        // The stub records the sent code under the replace kind for that number, and the test
        // reads it back in place of an SMS.
        type(bind, R.id.bindMobile_etMobileVCode, AccountData.code("replace", "13900000008"));
        bind.findViewById(R.id.bindMobile_btnBind).performClick();
        waitFor(bind::isFinishing);
        assertEquals(223, shadowOf(bind).getResultCode());
        // The binding screen hands the new number back in the mobile extra.
        assertEquals("13900000008", shadowOf(bind).getResultIntent().getStringExtra("mobile"));
        assertEquals("13900000008", AccountData.row("users", "user_id", "2").get("mobile_phone"));
    }

    @Test
    public void bindingRefusesANumberThatIsNoMobileOrIsTaken() {
        login("13800000002");
        BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class).setup().get();
        type(bind, R.id.bindMobile_etMobile, "23900000008");
        type(bind, R.id.bindMobile_etMobileVCode, "123456");
        bind.findViewById(R.id.bindMobile_btnBind).performClick();
        // A number starting with 2 fails a local format check, so the toast is read at once
        // without waiting.
        assertEquals("不符合手机号格式规范", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(bind, R.id.bindMobile_etMobile, "13800000001");
        bind.findViewById(R.id.bindMobile_btnSendVcode).performClick();
        toast("该手机号已被绑定");
        // A number already bound to user 1 is refused before any code is issued, and user 2 keeps
        // its own number.
        assertEquals(null, AccountData.code("replace", "13800000001"));
        assertNotNull(AccountData.row("users", "mobile_phone", "13800000002"));
    }
}
