package com.valtavex.user.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.AboutActivity;
import com.valtavex.user.AppTest;
import com.valtavex.user.CrowdFundingOrderActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.MainActivity;
import com.valtavex.user.OrderListGoodsActivity;
import com.valtavex.user.R;
import com.valtavex.user.SettingActivity;
import com.valtavex.user.shopcarts.ShopCartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MineFragmentTest extends AppTest {
    private MainActivity main;

    private void openMine() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_llMine).performClick();
        waitFor(() -> main.findViewById(R.id.mine_tvUserName) != null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, Intent it) {
        assertEquals(screen.getName(), it.getComponent().getClassName());
    }

    @Test
    public void loggedOutMineAsksToLogInExceptForSettingsAndAbout() {
        openMine();
        assertEquals("登录/注册", text(R.id.mine_tvUserName));
        assertScreen(LoginActivity.class, tap(R.id.mine_rlFav));
        assertScreen(LoginActivity.class, tap(R.id.mine_llGoodsWaitPay));
        assertScreen(SettingActivity.class, tap(R.id.mine_imgSetting));
        assertScreen(AboutActivity.class, tap(R.id.mine_llAbout));
    }

    @Test
    public void loggedInMineShowsTheHeaderCountsAndBadgesAndOpensItsEntries() {
        login("13800000001");
        openMine();
        waitFor(() -> text(R.id.mine_tvUserName).equals("小羊"));
        assertEquals("13800000001", text(R.id.mine_tvPhone));
        assertEquals("3 2 0 1", text(R.id.mine_tvCollectCount) + " " + text(R.id.mine_tvCartNum) + " "
                + text(R.id.mine_tvEvaluateCount) + " " + text(R.id.mine_tvUnreadCount));
        // one service order waits to be used; no other badge
        assertEquals(View.VISIBLE, main.findViewById(R.id.mineService_tvWaitUse).getVisibility());
        assertEquals("1", text(R.id.mineService_tvWaitUse));
        assertEquals(View.GONE, main.findViewById(R.id.mineService_tvNoPay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mineGoods_tvWaitSend).getVisibility());

        assertScreen(ShopCartActivity.class, tap(R.id.mine_rlCart));
        Intent orders = tap(R.id.mine_llGoodsWaitSend);
        assertScreen(OrderListGoodsActivity.class, orders);
        assertEquals("3", orders.getStringExtra("status"));
        Intent fund = tap(R.id.mine_llFundReturn);
        assertScreen(CrowdFundingOrderActivity.class, fund);
        assertEquals(3, fund.getIntExtra("state", 0));
    }

    @Test
    public void anExpiredLoginShowsTheLoggedOutHeaderAndTheLoginScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().putString("token", "expired").commit();
        openMine();
        waitFor(() -> main.findViewById(R.id.mine_tvPhone).getVisibility() == View.GONE);
        assertEquals("", Global.token);
        assertEquals("登录/注册", text(R.id.mine_tvUserName));
        assertScreen(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
