/*
 * Tests face-to-face payment to shop 3 and the list of such payments, checking rows in ShopsState.
 * fromShopPage() opens the shop page, taps its face-pay entry and takes the started
 * FacePayActivity. pay() types an amount and taps confirm. The payment method is set by taps:
 * WeChat by default, the Alipay row instead, and the balance toggle on top. The cases are a
 * payment wholly from the balance, WeChat not installed, Alipay leaving the order unpaid, the
 * rules of the amount field, an amount above the balance, and the list showing the new order ahead
 * of the seeded one.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopsState;

/** §13 Paying a shop face to face, §12 the list of my face-to-face payments. */
public class FacePayTest extends AppTest {

    /** The pay screen as the shop page opens it for the logged-in user. */
    static FacePayActivity fromShopPage() {
        ServiceIndexActivity shop = ServiceIndexTest.open("3");
        shop.findViewById(R.id.serviceIndex_tvFacePay).performClick();
        return next(shop, FacePayActivity.class);
    }

    static void pay(FacePayActivity a, String amount) {
        ((EditText) a.findViewById(R.id.facePay_etMoney)).setText(amount);
        a.findViewById(R.id.facePay_llConfirm).performClick();
    }

    @Test
    public void payFromBalance() {
        login("13800000001");
        FacePayActivity a = fromShopPage();
        assertEquals("蜀香川味小馆", ((TextView) a.findViewById(R.id.facePay_tvShopName)).getText().toString());
        assertEquals("当前余额￥120.5", ((TextView) a.findViewById(R.id.facePay_tvBalance)).getText().toString());
        a.findViewById(R.id.facePay_rlAlipay).performClick();
        // Alipay is chosen first and then the balance is added; 86.5 is below the 120.5 balance,
        // so the whole amount comes from the balance.
        a.findViewById(R.id.facePay_imgBalance).performClick();
        pay(a, "86.5");
        waitFor(a::isFinishing);
        assertEquals("支付成功!", ShadowToast.getTextOfLatestToast());
        // 120.50 - 86.50 = 34.00; the order is found by its two-decimal amount, and pay_status 2
        // is the paid state, against 0 for unpaid further down.
        assertEquals("34.00", ShopsState.get("users", "user_id", "1", "balance"));
        assertEquals("2", ShopsState.get("face_orders", "money_paid", "86.50", "pay_status"));
    }

    @Test
    public void payByAlipayOrWeChatStaysUnpaid() {
        login("13800000002");
        FacePayActivity a = fromShopPage();
        // User 2 gets no balance row, so only the two external methods are left.
        assertEquals(View.GONE, a.findViewById(R.id.facePay_rlBalancepay).getVisibility());
        pay(a, "20");   // WeChat, the default, is not on this device
        assertEquals("您没有安装微信，不能使用微信支付!", ShadowToast.getTextOfLatestToast());
        // The WeChat check runs before any order is created, so user 2 still has no face orders.
        assertEquals(0, ShopsState.count("face_orders", "user_id", "2"));

        a.findViewById(R.id.facePay_rlAlipay).performClick();
        pay(a, "20");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付服务未接入"));
        // The order is created before the payment service reports that it is not connected, so a
        // row exists with pay_status 0 and the screen stays open.
        assertEquals("0", ShopsState.get("face_orders", "user_id", "2", "pay_status"));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void amountRulesAndLogin() {
        ServiceIndexActivity shop = ServiceIndexTest.open("3");
        shop.findViewById(R.id.serviceIndex_tvFacePay).performClick();
        // Without a login, the face-pay entry opens LoginActivity instead of the pay screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        login("13800000001");
        FacePayActivity a = fromShopPage();
        a.findViewById(R.id.facePay_llConfirm).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        EditText money = a.findViewById(R.id.facePay_etMoney);
        // The field rewrites its own text: a leading dot gains a 0, and a third decimal is cut, so
        // 12.345 becomes 12.34 and the display shows ¥12.34.
        money.setText(".5");
        assertEquals("0.5", money.getText().toString());
        money.setText("12.345");
        assertEquals("12.34", money.getText().toString());
        assertEquals("¥12.34", ((TextView) a.findViewById(R.id.facePay_tvMoney)).getText().toString());
        // "0." is zero in value, so it is refused as an invalid amount instead of as an empty one.
        pay(a, "0.");
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());

        // more than the balance: the order waits for Alipay, the balance stays
        a.findViewById(R.id.facePay_rlAlipay).performClick();
        a.findViewById(R.id.facePay_imgBalance).performClick();
        pay(a, "200");
        // User 1 already has one seeded face order, so a count of 2 shows that the new order was
        // written.
        waitFor(() -> ShopsState.count("face_orders", "user_id", "1") == 2);
        assertEquals("120.50", ShopsState.get("users", "user_id", "1", "balance"));
    }

    @Test
    public void listMyFaceToFacePayments() {
        login("13800000001");
        FacePayActivity a = fromShopPage();
        a.findViewById(R.id.facePay_rlAlipay).performClick();
        pay(a, "15");
        waitFor(() -> ShopsState.count("face_orders", "user_id", "1") == 2);

        // Status 5 opens the face-to-face part of the service order list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderListServiceActivity.class).putExtra("status", "5");
        OrderListServiceActivity list = Robolectric.buildActivity(OrderListServiceActivity.class, intent).setup().get();
        LinearLayout rows = list.findViewById(R.id.facePayOrder_llContent);
        waitFor(() -> rows.getChildCount() == 2);
        // Newest first: the 15.00 order just made comes before the seeded paid order of 86.00.
        String latest = texts(rows.getChildAt(0)), first = texts(rows.getChildAt(1));
        assertTrue(latest, latest.contains("未支付") && latest.contains("¥15.00") && latest.contains("蜀香川味小馆"));
        assertTrue(first, first.contains("已支付") && first.contains("订单号2025010118300012") && first.contains("¥86.00"));
        assertEquals("没有更多内容了", ((TextView) list.findViewById(R.id.facePayOrder_tvLoadTips)).getText().toString());
    }
}
