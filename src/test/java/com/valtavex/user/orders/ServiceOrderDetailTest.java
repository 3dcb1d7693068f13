/*
 * Tests the service order detail screen for several seeded orders. It covers what the screen shows
 * for an order with two vouchers and which buttons each order state offers. It also covers the
 * code screens reached from a voucher or from the main code, and cancelling or paying an unpaid
 * order. Each test logs in and opens the order through open, which waits for a known text. It then
 * checks the screen, the started activity or the stub's orders row.
 */
package com.valtavex.user.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.valtavex.user.AppTest;
import com.valtavex.user.R;
import com.valtavex.user.ServiceCodeActivity;
import com.valtavex.user.payment.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Groups;
import stubserver.Store;

/** A service order's detail: its vouchers and their codes, the main code, cancel and pay. */
public class ServiceOrderDetailTest extends AppTest {

    /**
     * Starts the screen for the order and returns once the given text shows in its window, so
     * later assertions see loaded data.
     */
    static ServiceOrderDetailActivity open(String orderId, String shows) {
        ServiceOrderDetailActivity d = Robolectric.buildActivity(ServiceOrderDetailActivity.class,
                new Intent().putExtra("order_id", orderId)).setup().get();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains(shows));
        return d;
    }

    @Test
    public void showsTheOrderWithItsVouchers() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("191", "麻辣火锅4人餐");
        String shown = texts(d.getWindow().getDecorView());
        // Each voucher number is the order's main code followed by a two-digit index, here 01 and
        // 02. Both vouchers are listed as not yet used.
        assertTrue(shown, shown.contains("蜀香川味小馆") && shown.contains("2张") && shown.contains("拼单状态：待使用")
                && shown.contains("202501081200019101") && shown.contains("202501081200019102") && shown.contains("待消费"));
        // A paid order with unused vouchers offers a refund.
        assertEquals(View.VISIBLE, d.findViewById(R.id.serviceOrderDetail_btRefund).getVisibility());
    }

    @Test
    public void aPaidServiceWaitingForItsReviewOffersTheReviewAlone() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("108", "招牌水煮鱼双人套餐");
        // Waiting for the review button first means the hidden cancel and pay buttons reflect the
        // loaded state rather than the screen's starting state.
        waitFor(() -> d.findViewById(R.id.serviceOrderDetail_btEvaluate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.serviceOrderDetail_btCancelOrder).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.serviceOrderDetail_btToPay).getVisibility());
    }

    @Test
    public void anOpenGroupCountsTheFriendsWhoJoined() {
        login("13800000001");
        // With a null group, join opens a new group and returns its order id, which is also the
        // group id. The second call adds another user's order to the same group.
        String opened = Groups.join(null, "10", "1");
        Groups.join(opened, "10", "2");
        ServiceOrderDetailActivity d = open(opened, "麻辣火锅4人餐");
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("拼单中，还差1人"));
    }

    @Test
    public void voucherOpensItsCode() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("191", "202501081200019101");
        ((ViewGroup) d.findViewById(R.id.serviceOrderDetail_llAuditContent)).getChildAt(0).performClick();
        ServiceCodeActivity code = next(d, ServiceCodeActivity.class);
        String shown = texts(code.getWindow().getDecorView());
        assertTrue(shown, shown.contains("麻辣火锅4人餐") && shown.contains("202501081200019101"));
    }

    @Test
    public void mainCodeCoversTheOrder() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("191", "麻辣火锅4人餐");
        d.findViewById(R.id.serviceOrderDetail_btnAudits).performClick();
        // The main code screen is started some time after the tap, so the test polls for the
        // started intent before taking it.
        waitFor(() -> org.robolectric.Shadows.shadowOf(d).peekNextStartedActivity() != null);
        ServiceCodeActivity code = next(d, ServiceCodeActivity.class);
        // The main code is the voucher number without its two-digit index.
        assertTrue(texts(code.getWindow().getDecorView()).contains("2025010812000191"));
    }

    @Test
    public void cancelAnUnpaidService() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("107", "洗剪吹造型");
        assertEquals(View.VISIBLE, d.findViewById(R.id.serviceOrderDetail_btCancelOrder).getVisibility());
        d.findViewById(R.id.serviceOrderDetail_btCancelOrder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(d::isFinishing);
        // The stored status is compared as an Object, so it must be the String "cancelled".
        assertEquals("cancelled", Store.find("orders", "order_id", "107").get("status"));
    }

    @Test
    public void payAnUnpaidServiceStaysUnpaid() {
        login("13800000001");
        ServiceOrderDetailActivity d = open("107", "洗剪吹造型");
        d.findViewById(R.id.serviceOrderDetail_btToPay).performClick();
        PayActivity pay = next(d, PayActivity.class);
        String shown = texts(pay.getWindow().getDecorView());
        // This pay screen shows the price with two decimals, unlike the goods order's "¥89.0".
        assertTrue(shown, shown.contains("洗剪吹造型") && shown.contains("确认支付 ¥68.00") && shown.contains("丝语美发沙龙"));
        pay.findViewById(R.id.pay_chkAliPay).performClick();
        pay.findViewById(R.id.pay_btnPay).performClick();
        // Only Alipay is tried. The outside payment never completes here, so the order stays
        // unpaid.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("仍为待支付"));
        assertEquals("unpaid", Store.find("orders", "order_id", "107").get("status"));
    }
}
