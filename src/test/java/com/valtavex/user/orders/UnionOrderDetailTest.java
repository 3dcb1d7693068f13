/*
 * Checks the cart order detail screen for the one seeded order number SN. It covers the layout by
 * shop with counts and total, cancelling, paying, and hiding the order from another user. open
 * logs in as the given user and starts the screen with an explicit intent carrying order_sn. Every
 * test that acts first waits for the unpaid status, so the order has loaded.
 */
package com.valtavex.user.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.valtavex.user.AppTest;
import com.valtavex.user.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Checkouts;

/** The seed's unpaid cart order of 13800000001: earphones from shop 1 and two nut boxes from shop 2, Alipay. */
public class UnionOrderDetailTest extends AppTest {
    /**
     * The seeded order number that every test opens.
     */
    private static final String SN = "202502031000000001";

    private UnionOrderDetailActivity open(String mobile) {
        login(mobile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnionOrderDetailActivity.class).putExtra("order_sn", SN);
        return Robolectric.buildActivity(UnionOrderDetailActivity.class, intent).setup().get();
    }

    private static String shown(UnionOrderDetailActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void showsTheCartOrderByShop() {
        UnionOrderDetailActivity detail = open("13800000001");
        waitFor(() -> shown(detail).contains("未支付"));
        assertTrue(shown(detail).contains("优享自营旗舰店 | "));
        assertTrue(shown(detail).contains("每日坚果礼盒30袋"));
        assertTrue(shown(detail).contains("x2"));
        assertTrue(shown(detail).contains("¥167.90"));
        // Three items in all: the earphones plus two nut boxes, shown as x2.
        assertTrue(shown(detail).contains("共 3 件商品"));
        assertTrue(shown(detail).contains("小羊"));
    }

    @Test
    public void cancelsTheUnpaidCartOrder() {
        UnionOrderDetailActivity detail = open("13800000001");
        waitFor(() -> shown(detail).contains("未支付"));
        detail.findViewById(R.id.unionsOrder_btnCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(() -> shown(detail).contains("已取消"));
        // Cancelling sets the cart order's order_state to "2" and also cancels its per-shop order
        // 305 in the stub.
        assertEquals("2", Checkouts.row("union_orders", "order_sn", SN).get("order_state"));
        assertEquals("cancelled", Checkouts.row("orders", "order_id", "305").get("status"));
        // Once the order is cancelled, the pay button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.unionOrder_btnPay).getVisibility());
    }

    @Test
    public void paysByTheOrdersMethodWhichLeavesItUnpaid() {
        UnionOrderDetailActivity detail = open("13800000001");
        waitFor(() -> shown(detail).contains("未支付"));
        // Pay goes straight through the order's stored method, with no choice of method on this
        // screen.
        detail.findViewById(R.id.unionOrder_btnPay).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(SN + " 仍为待支付"));
        // The payment does not complete, so is_paid stays "0".
        assertEquals("0", Checkouts.row("union_orders", "order_sn", SN).get("is_paid"));
    }

    @Test
    public void anotherUsersCartOrderIsNotShown() {
        UnionOrderDetailActivity detail = open("13800000002");
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Beyond the toast, none of the order's goods may reach the screen.
        assertTrue(!shown(detail).contains("每日坚果礼盒30袋"));
    }
}
