/*
 * Drives the goods checkout as the goods detail screen opens it. open logs in, starts the detail
 * screen with the goods id and any extra pairs, taps a buy button and confirms the spec dialog.
 * Each test then picks a payment method or an invoice, submits, and checks the screen started next
 * and the rows the stub checkout store now holds. The tests cover balance payment, an unpaid
 * Alipay group start, a free-chance group order, an invoice carried into the order, and the
 * invoice notes page.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.goods.TuanGoodDetailTest;
import com.valtavex.user.orders.GoodsOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Checkouts;

/**
 * The goods checkout as the goods detail screen opens it (buy now, start a group, free order; the
 * group page's join: InvitePinTest); 13800000001 has 120.50 balance and one free-order chance.
 */
public class GoodsOrderAddTest extends AppTest {

    /** The checkout that a button of the goods detail (opened with these extras) opens once the spec dialog is confirmed. */
    private static GoodsOrderAddActivity open(String mobile, String goodsId, int button, String... extras) {
        // Login comes first, so both the detail screen and the checkout see this user.
        login(mobile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanGoodDetailActivity.class).putExtra("goods_id", goodsId);
        // extras is read as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        TuanGoodDetailActivity detail = Robolectric.buildActivity(TuanGoodDetailActivity.class, intent).setup().get();
        // The button is clicked only after the loading layer has gone, so the goods data is in
        // place.
        waitFor(() -> detail.findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        detail.findViewById(button).performClick();
        // The latest dialog is the spec dialog the button opened, and confirming it is what starts
        // the checkout.
        ShadowDialog.getLatestDialog().findViewById(R.id.invite_dialog_tvconfirm).performClick();
        return TuanGoodDetailTest.started(detail, GoodsOrderAddActivity.class);
    }

    private static Map<String, Object> lastOrder(String userId) {
        // The user's last order row is taken as the newest; a user with no rows makes get(-1)
        // throw.
        List<Map<String, Object>> l = Checkouts.rows("orders", "user_id", userId);
        return l.get(l.size() - 1);
    }

    private static Intent started(Activity a, Class<?> type) {
        // peekNextStartedActivity leaves the intent queued so the wait can poll it;
        // getNextStartedActivity then removes it, so a later call sees the next start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void buysNowPaidFromTheBalance() {
        GoodsOrderAddActivity add = open("13800000001", "2", R.id.tuanGoodDetail_llSingleBuy);
        String shown = texts(add.getWindow().getDecorView());
        assertTrue(shown.contains("20000毫安充电宝") && shown.contains("¥89.00") && shown.contains("小羊"));
        // Choosing the balance pays on submit: 120.50 minus 89.00 leaves 31.50, the order goes to
        // toship with 89.00 as surplus, and the goods stock reads 79.
        add.findViewById(R.id.orderAdd_imgBalance).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        Intent detail = started(add, GoodsOrderDetailActivity.class);
        Map<String, Object> order = lastOrder("1");
        assertEquals(order.get("order_id"), detail.getStringExtra("order_id"));
        assertEquals("toship", order.get("status"));
        assertEquals("89.00", order.get("surplus"));
        assertEquals("31.50", Checkouts.row("users", "user_id", "1").get("balance"));
        assertEquals("79", Checkouts.row("goods", "goods_id", "2").get("goods_number"));
    }

    @Test
    public void startsAGroupLeftUnpaidByAlipay() {
        GoodsOrderAddActivity add = open("13800000001", "6", R.id.tuanGoodDetail_llPinNow);
        assertTrue(texts(add.getWindow().getDecorView()).contains("¥98.00"));
        // Alipay cannot complete here, so submitting ends with a toast that the order is still
        // unpaid, and the row stays unpaid.
        add.findViewById(R.id.orderAddService_rlAliPay).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("仍为待支付"));
        Map<String, Object> order = lastOrder("1");
        assertEquals("unpaid", order.get("status"));
        // Starting a group makes the order its own group, so group_id equals order_id.
        assertEquals(order.get("order_id"), order.get("group_id"));
        assertEquals("9", order.get("pay_id"));
    }

    @Test
    public void aFreeChanceMakesTheGroupOrderFree() {
        GoodsOrderAddActivity add = open("13800000001", "7", R.id.tuanGoodDetail_tvFreeBuy, "free", "1");
        // The free extra shows the whole price as a deduction, ¥-19.90, and the order is submitted
        // without picking a payment method.
        assertTrue(texts(add.getWindow().getDecorView()).contains("¥-19.90"));
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        Intent pin = started(add, InvitePinActivity.class);
        Map<String, Object> order = lastOrder("1");
        assertEquals(order.get("order_id"), pin.getStringExtra("order_id"));
        assertEquals("grouping", order.get("status"));
        // The single free chance is used up (num 0), the 120.50 balance is untouched, and the
        // order waits in grouping on the invite screen.
        assertEquals("0", Checkouts.row("free_chances", "user_id", "1").get("num"));
        assertEquals("120.50", Checkouts.row("users", "user_id", "1").get("balance"));
    }

    @Test
    public void choosesAnInvoiceThatTheOrderKeeps() {
        GoodsOrderAddActivity add = open("13800000001", "2", R.id.tuanGoodDetail_llSingleBuy);
        add.findViewById(R.id.orderAdd_rlInvoice).performClick();
        // The picker intent is read without waiting, so it must be started synchronously by the
        // click.
        Intent pick = shadowOf(add).getNextStartedActivity();
        OrderAddInvoiceActivity invoice = Robolectric.buildActivity(OrderAddInvoiceActivity.class, pick).setup().get();
        assertTrue(texts(invoice.getWindow().getDecorView()).contains("办公用品"));
        invoice.findViewById(3).performClick();
        ((EditText) invoice.findViewById(R.id.orderAddInvoice_etInvoiceHead)).setText("东莞某公司");
        ((EditText) invoice.findViewById(R.id.orderAddInvoice_etInvoiceNo)).setText("91441900MA000000X");
        invoice.findViewById(R.id.orderAddInvoice_btnSubmit).performClick();
        assertTrue(invoice.isFinishing());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result code and intent are handed to the checkout by hand.
        shadowOf(add).receiveResult(pick, shadowOf(invoice).getResultCode(), shadowOf(invoice).getResultIntent());
        assertTrue(texts(add.getWindow().getDecorView()).contains("办公用品"));
        add.findViewById(R.id.orderAddService_rlAliPay).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("仍为待支付"));
        Map<String, Object> order = lastOrder("1");
        // The chosen content and the typed head reach the order row, and need_inv is set to 1.
        assertEquals("办公用品", order.get("inv_content"));
        assertEquals("东莞某公司", order.get("inv_head"));
        assertEquals("1", order.get("need_inv"));
    }

    @Test
    public void opensTheInvoiceNotes() throws java.io.IOException {
        // The invoice screen takes its choices as a JSON array in the data extra, and one entry is
        // enough to open it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderAddInvoiceActivity.class).putExtra("data", "[\"不开发票\"]");
        OrderAddInvoiceActivity invoice = Robolectric.buildActivity(OrderAddInvoiceActivity.class, intent).setup().get();
        invoice.findViewById(R.id.orderAddInvoice_tvNotice).performClick();
        String url = started(invoice, WebviewActivity.class).getStringExtra("url");
        // The notes URL is fetched over OkHttp, so the test checks the page that is actually
        // served, not just the URL.
        String page = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page.contains("发票须知"));
    }
}
