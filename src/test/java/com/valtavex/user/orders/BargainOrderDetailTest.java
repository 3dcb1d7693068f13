/*
 * Drives the bargain order detail screen under Robolectric against the stub server. One test
 * reaches the screen from the bargain share screen. One confirms receipt and checks the stored
 * shipping status. One opens the order as another user and expects a not-found alert. Each test
 * logs in first and builds its activity with a bargain_id extra. It then polls with waitFor,
 * because the screen fills in only after its server reply arrives.
 */
package com.valtavex.user.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.valtavex.user.AppTest;
import com.valtavex.user.BargainShareActivity;
import com.valtavex.user.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BargainData;

public class BargainOrderDetailTest extends AppTest {

    /**
     * Gathers the text of every view under the window, so one contains call can search the whole
     * screen.
     */
    private static String shown(BargainOrderDetailActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void aWonBargainShowsItsOrder() {
        login("13800000001");
        BargainShareActivity share = Robolectric.buildActivity(BargainShareActivity.class,
                new Intent().putExtra("bargain_id", "1")).setup().get();
        // The order link stays hidden until the bargain has loaded, so clicking it any earlier
        // would hit a view that is not shown.
        waitFor(() -> share.findViewById(R.id.bargainDetail_tvBargainOrder).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.bargainDetail_tvBargainOrder).performClick();
        BargainOrderDetailActivity order = next(share, BargainOrderDetailActivity.class);
        // Waits for the status text before the rest of the screen is read in one pass.
        waitFor(() -> shown(order).contains("待确认"));
        String s = shown(order);
        // Passing s as the message prints the whole screen when any one of the expected fields is
        // missing.
        assertTrue(s, s.contains("小羊") && s.contains("广东东莞常平镇常平大道1号") && s.contains("蓝牙降噪耳机")
                && s.contains("\"黑色\"") && s.contains("订单编号：B17357312001"));
    }

    @Test
    public void confirmsReceiptOfAShippedOrder() {
        login("13800000001");
        BargainOrderDetailActivity a = Robolectric.buildActivity(BargainOrderDetailActivity.class,
                new Intent().putExtra("bargain_id", "1")).setup().get();
        waitFor(() -> a.findViewById(R.id.bargainOrderDetail_btConfirm).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.bargainOrderDetail_btConfirm).performClick();
        // The confirm button only opens a confirmation dialog; the receipt is sent when that
        // dialog's sure button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        // The review button becoming visible marks that the server's reply has been applied to the
        // screen.
        waitFor(() -> a.findViewById(R.id.bargainOrderDetail_btEvaluate).getVisibility() == View.VISIBLE);
        assertTrue(shown(a).contains("待晒单"));
        // Checks the server side as well: the stub's bargain row now holds shipping status "2".
        assertEquals("2", BargainData.bargain("1").get("shipping_status"));
    }

    @Test
    public void anOrderOfAnotherUserIsNotFound() {
        // This user does not own bargain 1, so the server answers that the order does not exist.
        login("13800000002");
        BargainOrderDetailActivity a = Robolectric.buildActivity(BargainOrderDetailActivity.class,
                new Intent().putExtra("bargain_id", "1")).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("订单不存在"));
        // Pressing the alert's positive button should close the screen, which waitFor confirms
        // through isFinishing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }
}
