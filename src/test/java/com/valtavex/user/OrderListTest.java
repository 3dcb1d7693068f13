/*
 * Exercises the goods and service order lists, whose tabs are fragments in a ViewPager, and the
 * order actions reached from their rows. A test logs in, opens a list at the tab given by the
 * status extra, and waits through tab for that tab's rows. It then acts on a row and checks both
 * the screen and the order's status read back through Store. Actions that ask first are answered
 * with confirm, and the detail, tracking and older screens are reached through the activity each
 * click starts.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.orders.GoodsOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The goods and service order lists: tabs, cancel, receipt, parcel tracking, the detail; the old group-order list. */
public class OrderListTest extends AppTest {

    static <T extends BaseActivity> T open(Class<T> type, String status) {
        // The status extra is the tab the list opens on, and the tests pass the same number they
        // then read with tab.
        return Robolectric.buildActivity(type, new Intent().putExtra("status", status)).setup().get();
    }

    /** The list of one tab once it is loaded. */
    static ViewGroup tab(BaseActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.orderList_viewpager);
        // The fragment comes from the adapter's getItem for index i. The wait needs both a view
        // and at least one row, so on an empty tab the wait never succeeds.
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        waitFor(() -> f.getView() != null && ((ViewGroup) f.getView().findViewById(R.id.orderList_llContent)).getChildCount() > 0);
        return f.getView().findViewById(R.id.orderList_llContent);
    }

    static String status(String orderId) {
        // Reads the order's status column from the stub store, so a change is checked on the
        // server side and not only on screen.
        return Store.find("orders", "order_id", orderId).get("status").toString();
    }

    static void confirm() {
        // Presses the sure button of the most recent dialog, the confirmation that both cancel and
        // receipt show before they send.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
    }

    @Test
    public void goodsOrdersByTab() {
        login("13800000001");
        OrderListGoodsActivity a = open(OrderListGoodsActivity.class, "3");
        // Tab 3 lists orders waiting to ship and must leave out the shipped one. The wait-get tab
        // click then moves to tab 4.
        String toShip = texts(tab(a, 3));
        assertTrue(toShip, toShip.contains("有线入耳式耳机") && toShip.contains("20000毫安充电宝") && toShip.contains("待发货"));
        assertFalse(toShip.contains("高山乌龙茶"));
        a.findViewById(R.id.orderList_tvWaitGet).performClick();
        String toReceive = texts(tab(a, 4));
        assertTrue(toReceive, toReceive.contains("高山乌龙茶250克") && toReceive.contains("待收货") && toReceive.contains("优享自营旗舰店"));
        assertFalse(toReceive.contains("有线入耳式耳机"));
    }

    @Test
    public void serviceOrdersByTab() {
        login("13800000001");
        OrderListServiceActivity a = open(OrderListServiceActivity.class, "3");
        String toUse = texts(tab(a, 3));
        // A service order with two items shows its item count.
        assertTrue(toUse, toUse.contains("麻辣火锅4人餐") && toUse.contains("待使用") && toUse.contains("共2个商品"));
        assertFalse(toUse.contains("招牌水煮鱼"));
        a.findViewById(R.id.orderList_tvWaitComment).performClick();
        assertTrue(texts(tab(a, 4)).contains("招牌水煮鱼双人套餐"));
    }

    @Test
    public void emptyTabSaysAllLoaded() {
        login("13800000002");
        open(OrderListGoodsActivity.class, "1");
        // A user with no unpaid orders gets the all-loaded toast instead of rows, so tab, which
        // waits for rows, is not used here.
        waitFor(() -> "加载完毕!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void staleLoginOpensLogin() {
        // Both Global and the saved preferences hold the stale token before the list opens.
        Global.token = "stale";
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().putString("token", "stale").commit();
        open(OrderListGoodsActivity.class, "0");
        // The wait only peeks, so the following line can still take the intent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Global.token);
    }

    @Test
    public void cancelAnUnpaidOrder() {
        login("13800000001");
        OrderListGoodsActivity a = open(OrderListGoodsActivity.class, "1");
        ViewGroup list = tab(a, 1);
        // The row count before cancelling is kept so the list can be checked to shrink by exactly
        // one.
        int n = list.getChildCount();
        View row = row(list, "101");
        assertTrue(texts(row).contains("20000毫安充电宝"));
        row.findViewById(R.id.orderList_btCancel).performClick();
        confirm();
        waitFor(() -> ShadowToast.showedToast("成功取消订单"));
        assertEquals("cancelled", status("101"));
        // The row is gone once no child carries the order id as its tag.
        waitFor(() -> list.getChildCount() == n - 1 && row(list, "101") == null);
    }

    /** The row of this order in a list (its tag is the order id), or null. */
    static View row(ViewGroup list, String orderId) {
        // Matches by equality with the tag, so rows with no tag or a tag of another type are
        // skipped, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (orderId.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void confirmReceipt() {
        login("13800000001");
        OrderListGoodsActivity a = open(OrderListGoodsActivity.class, "4");
        // The first row of the to-receive tab is order 102, the order whose status is checked
        // below.
        View row = tab(a, 4).getChildAt(0);
        row.findViewById(R.id.orderList_btConfirm).performClick();
        confirm();
        // Receipt moves the order to tocomment, after which it appears on tab 5.
        waitFor(() -> "tocomment".equals(status("102")));
        a.findViewById(R.id.orderList_tvWaitComment).performClick();
        waitFor(() -> texts(tab(a, 5)).contains("高山乌龙茶250克"));
    }

    @Test
    public void trackAParcelLoadsItsPage() {
        login("13800000001");
        OrderListGoodsActivity a = open(OrderListGoodsActivity.class, "4");
        tab(a, 4).getChildAt(0).findViewById(R.id.orderList_btLogistics).performClick();
        SelLogisticsActivity track = next(a, SelLogisticsActivity.class);
        String url = shadowOf((WebView) track.findViewById(R.id.selLogistics_webview)).getLastLoadedUrl();
        // The tracking page is loaded as a URL carrying the order's waybill number and carrier
        // code.
        assertTrue(url, url.startsWith("https://m.kuaidi100.com/") && url.contains("nu=YT9876543210") && url.contains("com=yuantong"));
    }

    @Test
    public void rowOpensTheGoodsOrder() {
        login("13800000001");
        OrderListGoodsActivity a = open(OrderListGoodsActivity.class, "4");
        tab(a, 4).getChildAt(0).performClick();
        GoodsOrderDetailActivity d = next(a, GoodsOrderDetailActivity.class);
        // The detail fills in after its own request, so the test waits for the item name before
        // checking the remaining fields.
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("高山乌龙茶250克"));
        String shown = texts(d.getWindow().getDecorView());
        assertTrue(shown, shown.contains("小羊") && shown.contains("广东东莞常平镇常平大道1号") && shown.contains("2025010312000102")
                && shown.contains("待收货") && shown.contains("余额￥28.0+在线支付￥100.00"));
    }

    @Test
    public void oldGroupOrderListOpensTheOrder() {
        login("13800000001");
        TuanOrderListActivity a = Robolectric.buildActivity(TuanOrderListActivity.class).setup().get();
        ViewGroup list = a.findViewById(R.id.tuanOrderList_llContent);
        waitFor(() -> list.getChildCount() > 0);
        // Exactly one group order, still in progress, is expected for this user.
        assertEquals(1, list.getChildCount());
        assertTrue(texts(list).contains("蓝牙降噪耳机") && texts(list).contains("拼单中"));
        list.getChildAt(0).performClick();
        TuanOrderActivity d = next(a, TuanOrderActivity.class);
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("2025010512000104"));
        assertTrue(texts(d.getWindow().getDecorView()).contains("颜色:黑色") && texts(d.getWindow().getDecorView()).contains("蓝牙降噪耳机"));
        assertTrue(texts(d.getWindow().getDecorView()).contains("小羊") && texts(d.getWindow().getDecorView()).contains("拼单中"));
    }

    @Test
    public void oldAuditScreenShowsTheVoucherCodesOfTheOrderItIsGiven() {
        login("13800000001");
        OrderAuditActivity a = Robolectric.buildActivity(OrderAuditActivity.class, new Intent().putExtra("order_id", "191")).setup().get();
        ViewGroup codes = a.findViewById(R.id.serviceOrderAudit_llContent);
        waitFor(() -> codes.getChildCount() == 2);
        assertTrue(texts(codes).contains("202501081200019102") && texts(codes).contains("麻辣火锅4人餐"));
        // A second screen for another order id must show other vouchers, which shows the screen
        // uses the order_id extra.
        OrderAuditActivity other = Robolectric.buildActivity(OrderAuditActivity.class, new Intent().putExtra("order_id", "2")).setup().get();
        ViewGroup otherCodes = other.findViewById(R.id.serviceOrderAudit_llContent);
        waitFor(() -> otherCodes.getChildCount() > 0);
        assertTrue(texts(otherCodes).contains("川味小炒单人餐") && !texts(otherCodes).contains("麻辣火锅4人餐"));
    }
}
