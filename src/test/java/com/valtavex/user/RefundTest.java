/*
 * Checks after-sales requests end to end against the stub Store. A test opens an order detail with
 * open, goes to the request form, confirms options in dialogs with pick and submits. It then
 * compares the newest row of the returns table and the detail buttons. Progress tests open
 * RefundProgressActivity from a line's state button and read its texts.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.orders.ServiceOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Store;

/** Returns and refunds: asking for one on a goods line or on service vouchers, following it, withdrawing it. */
public class RefundTest extends AppTest {

    /**
     * Starts the screen with the order_id extra and returns it once the window's texts contain
     * shows, which marks the order as loaded.
     */
    static <T extends BaseActivity> T open(Class<T> type, String orderId, String shows) {
        T d = Robolectric.buildActivity(type, new Intent().putExtra("order_id", orderId)).setup().get();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains(shows));
        return d;
    }

    /** Taps 确定 on the picker that is showing. */
    static void pick() {
        // Works on the dialog shown last, so it must be called right after the tap that opens the
        // picker.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tapText(root, "确定");
    }

    static boolean tapText(View v, String text) {
        // Searches depth-first for a TextView whose text equals text exactly. performClick returns
        // false for a view without a click listener, so such a match does not end the search.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Map<String, Object> lastReturn() {
        List<Map<String, Object>> l = Store.table("returns");
        // Rows are in insertion order, so the last one is the request just submitted; on an empty
        // table get(-1) throws.
        return l.get(l.size() - 1);
    }

    @Test
    public void returnAGoodsLine() {
        login("13800000001");
        GoodsOrderDetailActivity d = open(GoodsOrderDetailActivity.class, "102", "高山乌龙茶250克");
        d.findViewById(R.id.order_btRefund).performClick();
        GoodsApplyRefundActivity form = next(d, GoodsApplyRefundActivity.class);
        waitFor(() -> texts(form.getWindow().getDecorView()).contains("高山乌龙茶250克"));
        assertEquals("小羊", ((TextView) form.findViewById(R.id.applyRefund_etUserName)).getText().toString());
        form.findViewById(R.id.applyRefund_etHandleType).performClick();
        // Both pickers are confirmed on the entry they start on.
        pick();
        form.findViewById(R.id.applyRefund_etReason).performClick();
        pick();
        assertEquals("商品质量问题", ((TextView) form.findViewById(R.id.applyRefund_etReason)).getText().toString());
        form.findViewById(R.id.applyRefund_btSubmit).performClick();
        waitFor(form::isFinishing);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> ret = lastReturn();
        assertEquals("102", ret.get("order_id"));
        // The stored request carries the reason picked above as cause 11, the line's amount of
        // 128.00 and the region as three fields.
        assertEquals("11", ret.get("cause_id"));
        assertEquals("128.00", ret.get("actual_return"));
        assertEquals("广东 东莞 常平镇", ret.get("province") + " " + ret.get("city") + " " + ret.get("district"));
        // The detail screen refreshes and shows the line's progress button.
        waitFor(() -> d.findViewById(R.id.order_btRefundState).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refundServiceVouchersAndFollowIt() {
        login("13800000001");
        ServiceOrderDetailActivity d = open(ServiceOrderDetailActivity.class, "191", "麻辣火锅4人餐");
        d.findViewById(R.id.serviceOrderDetail_btRefund).performClick();
        ServiceApplyRefundActivity form = next(d, ServiceApplyRefundActivity.class);
        waitFor(() -> texts(form.getWindow().getDecorView()).contains("¥238.00"));
        form.findViewById(R.id.serviceRefund_tvadd).performClick();
        // One tap adds a second voucher, and 2 × 238.00 gives 476.00; a further tap is refused
        // with a toast, so the amount stays 476.00.
        assertEquals("¥476.00", ((TextView) form.findViewById(R.id.serviceRefund_tvRefundMoney)).getText().toString());
        form.findViewById(R.id.serviceRefund_tvadd).performClick();
        assertEquals("不能超过购买数量", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.serviceRefund_etRegion).performClick();
        pick();
        form.findViewById(R.id.serviceRefund_btSubmit).performClick();
        waitFor(form::isFinishing);
        assertEquals("476.00", lastReturn().get("actual_return"));
        waitFor(() -> d.findViewById(R.id.serviceOrderDetail_btRefundState).getVisibility() == View.VISIBLE);
        // Once a request is open the apply button hides and the progress button shows instead.
        assertEquals(View.GONE, d.findViewById(R.id.serviceOrderDetail_btRefund).getVisibility());
        d.findViewById(R.id.serviceOrderDetail_btRefundState).performClick();
        RefundProgressActivity progress = next(d, RefundProgressActivity.class);
        // The progress screen shows the stored reason and amount.
        waitFor(() -> texts(progress.getWindow().getDecorView()).contains("计划有变，没时间消费"));
        assertTrue(texts(progress.getWindow().getDecorView()).contains("¥476.00"));
    }

    @Test
    public void followAReturnAndWithdrawIt() {
        login("13800000001");
        GoodsOrderDetailActivity d = open(GoodsOrderDetailActivity.class, "105", "20000毫安充电宝");
        ViewGroup lines = d.findViewById(R.id.goodOrderDetail_llGoodContent);
        // The order's second line already has a request in progress, so its state button opens the
        // progress screen.
        lines.getChildAt(1).findViewById(R.id.order_btRefundState).performClick();
        RefundProgressActivity progress = next(d, RefundProgressActivity.class);
        waitFor(() -> texts(progress.getWindow().getDecorView()).contains("商家缺货"));
        String shown = texts(progress.getWindow().getDecorView());
        assertTrue(shown, shown.contains("¥89.00") && shown.contains("已收到您的申请，正在核实库存") && shown.contains("2025010612000105"));
        progress.findViewById(R.id.refundProgress_btCancelApply).performClick();
        // Withdrawing first asks for confirmation in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(progress::isFinishing);
        // The stub marks return 1 as revoked, and the line offers a new request again.
        assertEquals("1", Store.find("returns", "ret_id", "1").get("revoked"));
        waitFor(() -> lines.getChildAt(1).findViewById(R.id.order_btRefund).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUnpaidOrderHasNoReturn() {
        login("13800000001");
        GoodsApplyRefundActivity form = Robolectric.buildActivity(GoodsApplyRefundActivity.class, new Intent()
                .putExtra("order_id", "101").putExtra("rec_id", "10101").putExtra("order_sn", "2025010212000101")).setup().get();
        // Order 101 is refused on load, so the handling types never load and tapping their field
        // only gives another toast.
        waitFor(() -> "该订单不能申请售后".equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.applyRefund_etHandleType).performClick();
        assertEquals("操作类型加载不成功", ShadowToast.getTextOfLatestToast());
    }
}
