/*
 * Robolectric tests of the mine tab of MainActivity, run logged out, logged in as the seed
 * marketer, and with an expired stored token. The logged-in test computes each expected number
 * from the stub server's tables through mine, which keeps the rows of user 1 that match the given
 * field values. It compares those numbers with the header counts and the order badges. Each tap is
 * checked through the next activity the shadow recorded, one intent per tap.
 */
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

import java.util.List;
import java.util.Map;

import stubserver.Checkouts;
import stubserver.Store;

public class MineFragmentTest extends AppTest {
    private MainActivity main;

    private void openMine() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_llMine).performClick();
        // The name view is looked up in the whole activity, so null means the tab's layout is not
        // attached yet.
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

    /** The seed marketer's rows of a table whose fields have these values (key, value, ...). */
    private static List<Map<String, Object>> mine(String table, String... kv) {
        List<Map<String, Object>> l = Store.where(table, "user_id", "1");
        // Applies each key-value pair in turn, dropping rows whose field does not equal that
        // string, so every pair must match; a row without the key is dropped, and an odd-length kv
        // throws at the last key.
        for (int i = 0; i < kv.length; i += 2) {
            String key = kv[i], value = kv[i + 1];
            l.removeIf(row -> !value.equals(row.get(key)));
        }
        return l;
    }

    private void assertBadge(int id, int n) {
        // A count of zero must mean the badge is gone; a positive count must be visible with the
        // number as its text. For example, 2 unpaid service orders gives VISIBLE with the text 2.
        assertEquals(n == 0 ? View.GONE : View.VISIBLE, main.findViewById(id).getVisibility());
        if (n > 0) {
            assertEquals(String.valueOf(n), text(id));
        }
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
    public void loggedInMineShowsTheHeaderCountsAndBadgesAndOpensItsEntries() throws Exception {
        login("13800000001");
        Checkouts.call("spec=&token=" + Global.token + "&type=addtocart&cart=2&goods_id=2&goods_type=1&goods_number=1");   // a buy-now line waiting at the checkout
        openMine();
        waitFor(() -> text(R.id.mine_tvUserName).equals("小羊"));
        assertEquals("13800000001", text(R.id.mine_tvPhone));
        // favourites, goods in the cart (not those waiting at a checkout), reviews, the shops' unread chat messages
        int cart = 0;
        for (Map<String, Object> c : mine("cart")) {
            // Rows with no rec_type count as cart lines, and each adds its goods_number, so a row
            // with 3 goods adds 3. The buy-now line added above has a rec_type and is left out.
            cart += "cart".equals(c.getOrDefault("rec_type", "cart")) ? Integer.parseInt(c.get("goods_number").toString()) : 0;
        }
        // All four counts are joined into one string, so a mismatch shows every value at once.
        assertEquals((mine("collect_goods").size() + mine("collect_shops").size()) + " " + cart + " " + mine("comments").size() + " "
                + mine("chats", "from", "shop", "is_read", "0").size(), text(R.id.mine_tvCollectCount) + " " + text(R.id.mine_tvCartNum) + " "
                + text(R.id.mine_tvEvaluateCount) + " " + text(R.id.mine_tvUnreadCount));
        // order badges: a count by kind and state, none when it is 0
        assertBadge(R.id.mineService_tvNoPay, mine("orders", "goods_type", "4", "status", "unpaid").size());
        assertBadge(R.id.mineService_tvPin, mine("orders", "goods_type", "4", "status", "grouping").size());
        assertBadge(R.id.mineService_tvWaitUse, mine("orders", "goods_type", "4", "status", "unconsumed").size());
        assertBadge(R.id.mineGoods_tvWaitSend, mine("orders", "goods_type", "1", "status", "toship").size());

        assertScreen(ShopCartActivity.class, tap(R.id.mine_rlCart));
        Intent orders = tap(R.id.mine_llGoodsWaitSend);
        assertScreen(OrderListGoodsActivity.class, orders);
        // Waiting-to-ship opens the order list with status "3" as a String extra, while the
        // fund-return entry passes state 3 as an int extra.
        assertEquals("3", orders.getStringExtra("status"));
        Intent fund = tap(R.id.mine_llFundReturn);
        assertScreen(CrowdFundingOrderActivity.class, fund);
        assertEquals(3, fund.getIntExtra("state", 0));
    }

    @Test
    public void anExpiredLoginShowsTheLoggedOutHeaderAndTheLoginScreen() {
        // Only the token is stored; the server rejects it, after which the token is cleared and
        // the header falls back to its logged-out form.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().putString("token", "expired").commit();
        openMine();
        // The phone view turning GONE is the sign that the logged-out header is in place.
        waitFor(() -> main.findViewById(R.id.mine_tvPhone).getVisibility() == View.GONE);
        assertEquals("", Global.token);
        assertEquals("登录/注册", text(R.id.mine_tvUserName));
        // This start is looked for on the application's shadow, not the activity's.
        assertScreen(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
