/*
 * Drives the service checkout reached from the detail screen's buy-now button. The tests cover the
 * quantity and mobile shown, paying from the balance, leaving an Alipay order unpaid, and refusing
 * an order when no mobile is bound. start opens service 11's detail, taps buy-now, confirms the
 * spec dialog and takes the checkout activity that was started; open logs the seeded user 1 in
 * first. A test that edits the user row calls login and start separately, so the edit lands before
 * the checkout loads. lastOrder reads user 1's newest order from Checkouts to compare with what
 * the screen did.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valtavex.user.goods.TuanGoodDetailTest;
import com.valtavex.user.orders.ServiceOrderDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Checkouts;

/** The service checkout as the service detail's buy-now (addservice) opens it (buy alone: ServiceDetailTest); 13800000001 has 120.50 balance. */
public class ServiceOrderAddTest extends AppTest {

    private static ServiceOrderAddActivity open() {
        login("13800000001");
        return start();
    }

    /** The checkout that the buy-now button of service 11 (no group buy) opens once the spec dialog is confirmed. */
    private static ServiceOrderAddActivity start() {
        // Service 11 has no group buy, so the buy-now button goes straight through the spec dialog
        // to the checkout.
        ServiceDetailActivity detail = ServiceDetailTest.open("11");
        detail.findViewById(R.id.serviceDetail_llPinNow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.invite_dialog_tvconfirm).performClick();
        return TuanGoodDetailTest.started(detail, ServiceOrderAddActivity.class);
    }

    private static String text(ServiceOrderAddActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> lastOrder() {
        List<Map<String, Object>> l = Checkouts.rows("orders", "user_id", "1");
        // The last row is taken as the newest order; an empty list would throw here.
        return l.get(l.size() - 1);
    }

    @Test
    public void confirmsQuantityAndMobileAndPaysFromTheBalance() {
        ServiceOrderAddActivity add = open();
        assertEquals("13800000001", text(add, R.id.orderAddService_tvMobile));
        assertTrue(texts(add.getWindow().getDecorView()).contains("川味小炒单人餐"));
        add.findViewById(R.id.orderAddService_imgBtnAdd).performClick();
        // The plus button raises the quantity to 2, so the total is 2 × 39.90 = 79.8.
        waitFor(() -> text(add, R.id.orderAddService_etGoodsNum).equals("2"));
        assertEquals("¥79.8", text(add, R.id.orderAddService_tvShouldPay));
        add.findViewById(R.id.orderAddService_imgBalance).performClick();
        // Balance is chosen as the payment before submitting.
        add.findViewById(R.id.orderAddService_btnSubmit).performClick();
        // The submit answers later, so the test waits for any started activity before reading it.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent detail = shadowOf(add).getNextStartedActivity();
        assertEquals(ServiceOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(lastOrder().get("order_id"), detail.getStringExtra("order_id"));
        // A balance payment leaves the order paid and waiting to be consumed.
        assertEquals("unconsumed", lastOrder().get("status"));
        assertEquals("2", ((Map<?, ?>) ((List<?>) lastOrder().get("goods")).get(0)).get("goods_number"));
        // 120.50 − 79.80 = 40.70 is left after paying from the balance.
        assertEquals("40.70", Checkouts.row("users", "user_id", "1").get("balance"));
    }

    @Test
    public void alipayLeavesTheServiceOrderUnpaid() {
        ServiceOrderAddActivity add = open();
        add.findViewById(R.id.orderAddService_rlAliPay).performClick();
        add.findViewById(R.id.orderAddService_btnSubmit).performClick();
        // Choosing the Alipay row leaves the order unpaid, and the toast names the order's sn.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(lastOrder().get("order_sn") + " 仍为待支付"));
        assertEquals("unpaid", lastOrder().get("status"));
    }

    @Test
    public void withoutABoundMobileTheRowOpensBindingAndTheOrderIsRefused() {
        login("13800000001");
        // The mobile is blanked in the store before start, so the checkout loads without one.
        Checkouts.row("users", "user_id", "1").put("mobile_phone", "");
        int orders = Checkouts.rows("orders", "user_id", "1").size();
        ServiceOrderAddActivity add = start();
        add.findViewById(R.id.orderAddService_llMobile).performClick();
        assertEquals(BindMobileActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        add.findViewById(R.id.orderAddService_btnSubmit).performClick();
        waitFor(() -> "请先绑定手机号".equals(ShadowToast.getTextOfLatestToast()));
        // The refused submit must not add an order.
        assertEquals(orders, Checkouts.rows("orders", "user_id", "1").size());
    }
}
