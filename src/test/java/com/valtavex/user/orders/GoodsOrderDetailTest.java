/*
 * Exercises the goods order detail screen against the stub store. Each test logs in, opens an
 * order by id through open, acts on one of its buttons, then checks both the screen and the order
 * row in Store. The helpers open, shown and status are package-level, so other tests in the
 * package can reuse them. Confirmation dialogs are answered through the latest shadow dialog, and
 * every slow server reply is awaited with waitFor.
 */
package com.valtavex.user.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valtavex.user.AppTest;
import com.valtavex.user.OrderCommentActivity;
import com.valtavex.user.R;
import com.valtavex.user.payment.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** A goods order's detail: what it shows, cancel, receipt, pay, review; the group block. */
public class GoodsOrderDetailTest extends AppTest {

    /**
     * Builds and starts the screen for orderId and returns only once the given text appears.
     * Callers can therefore assert at once. Passing a goods name of the order turns the wait into
     * a check that the right order loaded.
     */
    static GoodsOrderDetailActivity open(String orderId, String shows) {
        GoodsOrderDetailActivity d = Robolectric.buildActivity(GoodsOrderDetailActivity.class,
                new Intent().putExtra("order_id", orderId)).setup().get();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains(shows));
        return d;
    }

    static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Reads the status straight from the stub's orders table. toString throws a
     * NullPointerException if the row or its status is absent.
     */
    static String status(String orderId) {
        return Store.find("orders", "order_id", orderId).get("status").toString();
    }

    @Test
    public void cancelClosesTheUnpaidOrder() {
        login("13800000001");
        GoodsOrderDetailActivity d = open("101", "20000毫安充电宝");
        assertTrue(shown(d).contains("未付款"));
        // Order 101 is unpaid, so it offers cancel, which asks for confirmation before acting.
        d.findViewById(R.id.order_btCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(d::isFinishing);
        assertEquals("成功取消订单", ShadowToast.getTextOfLatestToast());
        // The stored row must also change to cancelled, not just the screen.
        assertEquals("cancelled", status("101"));
    }

    @Test
    public void confirmReceiptClosesTheShippedOrder() {
        login("13800000001");
        GoodsOrderDetailActivity d = open("102", "高山乌龙茶250克");
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_btConfirm).getVisibility());
        d.findViewById(R.id.order_btConfirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(d::isFinishing);
        // Confirming receipt moves the order on to the review step, stored as tocomment.
        assertEquals("tocomment", status("102"));
    }

    @Test
    public void payAnUnpaidOrderStaysUnpaid() {
        login("13800000001");
        GoodsOrderDetailActivity d = open("101", "20000毫安充电宝");
        // Counts the pay_success receivers before paying, so the last line can tell whether the
        // pay screen leaves one registered after it is destroyed.
        int listening = shadowOf(d.getApplication()).getReceiversForIntent(new Intent("pay_success")).size();
        d.findViewById(R.id.order_btPay).performClick();
        // Builds the pay screen from the intent the detail screen started, keeping its controller
        // so the test can destroy it later.
        ActivityController<PayActivity> c = Robolectric.buildActivity(PayActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        PayActivity pay = c.get();
        assertTrue(shown(pay), shown(pay).contains("确认支付 ¥89.0") && shown(pay).contains("优享自营旗舰店"));
        pay.findViewById(R.id.pay_btnPay).performClick();
        // The first press uses WeChat, which is not installed under Robolectric, so it only shows
        // this toast; the test then switches to Alipay.
        assertEquals("您没有安装微信，不能使用微信支付!", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.pay_chkAliPay).performClick();
        pay.findViewById(R.id.pay_btnPay).performClick();
        // String.valueOf turns a null toast text into "null", so the wait keeps polling instead of
        // throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("仍为待支付"));
        // The outside payment does not complete here, so the row stays unpaid.
        assertEquals("unpaid", status("101"));
        c.destroy();
        // After destroy, the receiver count must be back where it started.
        assertEquals(listening, shadowOf(d.getApplication()).getReceiversForIntent(new Intent("pay_success")).size());
    }

    @Test
    public void reviewButtonOpensTheReviewOfItsGoods() {
        login("13800000001");
        GoodsOrderDetailActivity d = open("103", "每日坚果礼盒30袋");
        d.findViewById(R.id.order_btEvaluate).performClick();
        OrderCommentActivity c = next(d, OrderCommentActivity.class);
        // The review screen receives the goods id and goods type taken from the order, here goods
        // 5 of type 1.
        assertEquals("5", c.getIntent().getStringExtra("goods_id"));
        assertEquals("1", c.getIntent().getStringExtra("goodstype"));
    }

    @Test
    public void groupOrderShowsWhoIsMissing() {
        login("13800000001");
        // Sets the group end one hour ahead, in epoch seconds, so the group is still open and a
        // countdown is shown.
        Store.find("orders", "order_id", "104").put("group_end", Long.toString(System.currentTimeMillis() / 1000 + 3600));
        GoodsOrderDetailActivity d = open("104", "蓝牙降噪耳机");
        // while time remains the group is open: the hint says so, beside the countdown
        waitFor(() -> shown(d).contains("拼单中，还差1人，剩余") && shown(d).contains("等待好友参团"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_llpinhide).getVisibility());
    }

    @Test
    public void someoneElsesOrderIsRefused() {
        // The second user does not own order 101.
        login("13800000002");
        GoodsOrderDetailActivity d = Robolectric.buildActivity(GoodsOrderDetailActivity.class,
                new Intent().putExtra("order_id", "101")).setup().get();
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the error block is shown in place of the order.
        assertEquals(View.VISIBLE, d.findViewById(R.id.error_llLoad).getVisibility());
    }
}
