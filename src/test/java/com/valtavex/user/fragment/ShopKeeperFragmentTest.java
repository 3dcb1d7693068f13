/*
 * Robolectric tests of the shopkeeper tab of MainActivity, whose panel takes one of two forms: a
 * guest panel listing packages to buy, or a dashboard for a marketer. Each test logs in a seed
 * account or writes a stored login into the userinfo preferences, builds MainActivity, clicks the
 * tab, and waits for the stub server's answers to reach the views. The panel that shows follows
 * the marketer flag the server returns, not the stored one, as the mismatch test checks in both
 * directions.
 */
package com.valtavex.user.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavex.user.AppTest;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.MainActivity;
import com.valtavex.user.MyShareCodeActivity;
import com.valtavex.user.PkgGoodsDetailActivity;
import com.valtavex.user.R;
import com.valtavex.user.dialog.ShareLinkDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopKeeperFragmentTest extends AppTest {

    /** The app's tab shell on the 创客 tab. */
    static MainActivity openTab() {
        // setup() takes the activity through create, start and resume, so the tab view exists
        // before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rlMyShop).performClick();
        return main;
    }

    /** Sets the stored login as MainActivity reads it at start. */
    static void stored(String token, String isMarketer) {
        // commit() writes synchronously, so both values are stored before the next build reads
        // them; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                .putString("token", token).putString("isMarketer", isMarketer).commit();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void guestPanelShowsPrivilegesAndOpensAPackage() {
        login("13800000002");
        MainActivity main = openTab();
        ViewGroup pkgs = main.findViewById(R.id.skBefore_llpkgList);
        // Waiting for both package rows makes sure the response has arrived before any text is
        // read.
        waitFor(() -> pkgs.getChildCount() == 2);
        assertEquals("阿明", text(main, R.id.skBefore_tvUserNamebf));
        assertTrue(texts(main.findViewById(R.id.skBefore_llTipsbf)).contains("分享赚钱"));
        // Clicking the second row must pass pkgID 2 to the package detail screen.
        pkgs.getChildAt(1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PkgGoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("pkgID"));
    }

    @Test
    public void marketerDashboardShowsEarningsOrdersAndTeam() {
        login("13800000001");
        MainActivity main = openTab();
        // The marketer name appearing marks the dashboard response as applied; the figures are
        // asserted only after that.
        waitFor(() -> text(main, R.id.skAfter_tvMarketerName).equals("金牌创客"));
        assertEquals("1115.90", text(main, R.id.skAfter_tvWithDrawCash));
        assertEquals("1222.80", text(main, R.id.skAfter_tvCommissionAll));
        assertEquals("3", text(main, R.id.skAfter_tvOrderAll));
        // For this account the today's-orders view is expected to be hidden, not shown.
        assertEquals(View.GONE, main.findViewById(R.id.skAfter_tvOrderToday).getVisibility());
        assertEquals("4", text(main, R.id.skAfter_tvMemberAll));
        assertEquals("2", text(main, R.id.skAfter_tvMemberIndirect));
        assertEquals("1", text(main, R.id.skAfter_tvNotice));
    }

    @Test
    public void panelFollowsTheServersMarketerFlag() {
        login("13800000002");
        // The stored flag says marketer but this account is not one; the toast and the guest panel
        // show that the server's answer wins.
        stored(Global.token, "1");
        MainActivity main = openTab();
        waitFor(() -> "你不是导购员，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shopkeeper_vBefore).getVisibility());

        login("13800000001");
        // The opposite mismatch: a marketer stored as not being one still ends up on the
        // dashboard.
        stored(Global.token, "0");
        MainActivity again = openTab();
        waitFor(() -> text(again, R.id.skAfter_tvMarketerName).equals("金牌创客"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.shopkeeper_vAfter).getVisibility());
    }

    @Test
    public void expiredLoginClearsItAndOpensLogin() {
        // The stub server rejects this token, so the tab must clear Global.token and send the user
        // to LoginActivity.
        stored("expired", "1");
        MainActivity main = openTab();
        waitFor(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Global.token);
        assertEquals(LoginActivity.class.getName(), nextName(main));
    }

    /**
     * Returns the class name of the next started activity, or null when none was started, so
     * callers can compare names without checking for null first.
     */
    static String nextName(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void sharingAPackageLinkGoesUpToQq() {
        login("13800000001");
        MainActivity main = openTab();
        ViewGroup tiles = main.findViewById(R.id.skAfter_llGoodsList);
        waitFor(() -> tiles.getChildCount() == 2);
        // Tapping a package tile's image opens the share-link dialog.
        tiles.getChildAt(0).findViewById(R.id.pkgShareItem_imgGoods).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareLinkDialog);
        // Registering the QQ package with the shadow package manager changes the outcome of the QQ
        // entry: in the goods detail share test, without this registration, the toast asks to
        // download QQ; here the expected toast carries an onError: prefix instead.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        ShadowDialog.getLatestDialog().findViewById(R.id.shareLink_llQq).performClick();
        waitFor(() -> "onError: QQ未安装，无法分享".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteShowsMyQrCode() {
        login("13800000001");
        MainActivity main = openTab();
        // The invite screen's text includes the user's name, so the profile must be loaded before
        // the tap.
        waitFor(() -> text(main, R.id.skAfter_tvUserNameaf).equals("小羊"));
        main.findViewById(R.id.skAfter_tvInvite).performClick();
        MyShareCodeActivity code = next(main, MyShareCodeActivity.class);
        // The extra is checked only by its ending, so the part in front of the image path does not
        // matter to the test.
        assertTrue(code.getIntent().getStringExtra("userCode").endsWith("data/qrcode/invite_1.png"));
        assertTrue(texts(code.getWindow().getDecorView()).contains("您好！我是小羊~"));
    }
}
