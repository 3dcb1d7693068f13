/*
 * Drives the cart checkout screen with the data the stub server's addtoflow answer gives. Each
 * test picks a payment way and submits. It then reads the stub's tables: the newest union order of
 * user 1, its orders, the balance and the cart. open logs in first, because the addtoflow call
 * carries Global.token.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtavex.user.orders.UnionOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Checkouts;

/** The cart checkout of 13800000001 (balance 120.50), with the data the cart's addtoflow answers. */
public class UnionOrderAddTest extends AppTest {

    private UnionOrderAddActivity open(String recIds) {
        login("13800000001");
        // The checkout data comes straight from the stub for the given cart rec_ids,
        // comma-separated for several rows, and reaches the screen in the data extra.
        String data = Checkouts.call("token=" + Global.token + "&type=addtoflow&cart_value=" + recIds);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnionOrderAddActivity.class)
                .putExtra("data", data).putExtra("goods_type", "1");
        return Robolectric.buildActivity(UnionOrderAddActivity.class, intent).setup().get();
    }

    private static Map<String, Object> lastUnion() {
        // The last row is taken as the newest union order; an empty list would make get(-1) throw.
        List<Map<String, Object>> l = Checkouts.rows("union_orders", "user_id", "1");
        return l.get(l.size() - 1);
    }

    @Test
    public void submitsACartOrderPaidFromTheBalance() {
        UnionOrderAddActivity add = open("1");
        assertTrue(texts(add.getWindow().getDecorView()).contains("纯棉圆领T恤"));
        assertTrue(texts(add.getWindow().getDecorView()).contains("¥39.80"));
        assertTrue(texts(add.getWindow().getDecorView()).contains("广东东莞常平镇常平大道1号"));
        add.findViewById(R.id.orderAdd_imgBalance).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent detail = shadowOf(add).getNextStartedActivity();
        assertEquals(UnionOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        Map<String, Object> union = lastUnion();
        assertEquals(union.get("order_sn"), detail.getStringExtra("order_sn"));
        assertEquals("1", union.get("is_paid"));
        // Paying from the balance takes the shown ¥39.80: 120.50 - 39.80 = 80.70.
        assertEquals("80.70", Checkouts.row("users", "user_id", "1").get("balance"));
        assertEquals("toship", Checkouts.row("orders", "union_sn", union.get("order_sn").toString()).get("status"));
        // The paid cart row, rec_id 1, is gone once the order is placed.
        assertNull(Checkouts.row("cart", "rec_id", "1"));
    }

    @Test
    public void alipayLeavesTheNewCartOrderUnpaid() {
        UnionOrderAddActivity add = open("1,301");
        add.findViewById(R.id.orderAddService_rlAliPay).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("仍为待支付"));
        assertEquals("0", lastUnion().get("is_paid"));
        assertEquals("238.80", lastUnion().get("order_amount"));
        // Two cart rows give two orders under one union order, whose amount is 238.80.
        assertEquals(2, Checkouts.rows("orders", "union_sn", lastUnion().get("order_sn").toString()).size());
    }

    @Test
    public void aBalanceShortOfTheTotalPaysNothing() {
        UnionOrderAddActivity add = open("301");
        add.findViewById(R.id.orderAdd_imgBalance).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("没有安装微信"));
        assertEquals("0", lastUnion().get("is_paid"));
        // With the balance ticked but short, the balance stays at 120.50, nothing is deducted, and
        // the flow ends at the WeChat toast.
        assertEquals("120.50", Checkouts.row("users", "user_id", "1").get("balance"));
    }
}
