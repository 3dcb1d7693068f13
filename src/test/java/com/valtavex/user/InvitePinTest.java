/*
 * Exercises the invite screen of group order 301 from both sides. open logs in and waits for the
 * goods name and countdown tip. The starter sees the open place, the invite button and the share
 * popup. Another user joins through the spec dialog into the checkout, which later tests submit,
 * race against a group that fills meanwhile, or open on goods in the new spec form. Sharing and an
 * already filled group come last.
 */
package com.valtavex.user;

import static com.valtavex.user.goods.TuanGoodDetailTest.started;
import static com.valtavex.user.goods.TuanGoodDetailTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavex.user.dialog.AttrBuyDialog;
import com.valtavex.user.dialog.AttrBuyDialogOld;
import com.valtavex.user.dialog.PinShareResultDialog;
import com.valtavex.user.orders.GoodsOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Groups;
import stubserver.Store;

/** The seed's open group on the nut box (order 301, started by 13800000002, 2 people). */
public class InvitePinTest extends AppTest {

    private static InvitePinActivity open(String mobile) {
        login(mobile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitePinActivity.class).putExtra("order_id", "301");
        InvitePinActivity pin = Robolectric.buildActivity(InvitePinActivity.class, intent).setup().get();
        // The wait covers both the goods name and a non-empty tip, so tests can read the tip right
        // away.
        waitFor(() -> texts(pin.getWindow().getDecorView()).contains("每日坚果礼盒30袋") && !tips(pin).isEmpty());
        return pin;
    }

    private static String tips(InvitePinActivity pin) {
        return ((TextView) pin.findViewById(R.id.invite_tvTimeTips)).getText().toString();
    }

    private static String button(InvitePinActivity pin) {
        return ((TextView) pin.findViewById(R.id.invite_tvinvitebt)).getText().toString();
    }

    private static PopupWindow share() {
        // The share choices come up as a PopupWindow, found through the application's shadow
        // rather than the activity's.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theStarterSeesTheGroupAndTheInviteOpens() {
        InvitePinActivity pin = open("13800000002");
        assertTrue(texts(pin.getWindow().getDecorView()).contains("¥49.90"));
        // The group needs 2 people and the starter is in, so one place is left.
        assertTrue(tips(pin).startsWith("仅剩1个名额，"));
        assertEquals("邀请好友拼单", button(pin));
        assertTrue(share().isShowing());
    }

    /** 13800000001 joins: the join button, the spec dialog's confirm, and the checkout that opens. */
    private static GoodsOrderAddActivity join() {
        InvitePinActivity pin = open("13800000001");
        assertEquals("参与拼团", button(pin));
        pin.findViewById(R.id.invite_tvinvitebt).performClick();
        Dialog spec = ShadowDialog.getLatestDialog();
        // Goods in the old spec form open AttrBuyDialogOld; setting g_version to 1 on goods 5, as
        // a later test does, opens AttrBuyDialog instead.
        assertTrue(spec instanceof AttrBuyDialogOld && spec.isShowing());
        spec.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        return started(pin, GoodsOrderAddActivity.class);
    }

    @Test
    public void anotherUserJoinsThroughTheSpecDialog() {
        GoodsOrderAddActivity add = join();
        assertTrue(texts(add.getWindow().getDecorView()).contains("每日坚果礼盒30袋"));
        add.findViewById(R.id.orderAdd_imgBalance).performClick();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        started(add, GoodsOrderDetailActivity.class);
        java.util.List<java.util.Map<String, Object>> mine = Store.where("orders", "user_id", "1");
        // Paying the join from the balance fills the group, so both the joiner's new order
        // (group_id 301) and the starter's order 301 read toship.
        assertEquals("301 toship", mine.get(mine.size() - 1).get("group_id") + " " + mine.get(mine.size() - 1).get("status"));
        assertEquals("toship", Store.find("orders", "order_id", "301").get("status"));
    }

    @Test
    public void goodsOfTheNewSpecFormOpenTheNewSpecDialog() {
        Store.find("goods", "goods_id", "5").put("g_version", "1");
        InvitePinActivity pin = open("13800000001");
        pin.findViewById(R.id.invite_tvinvitebt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttrBuyDialog);
    }

    @Test
    public void aGroupFilledMeanwhileRefusesTheLateJoiner() {
        GoodsOrderAddActivity add = join();
        // Another user fills the group after the checkout is open, so the submit is refused with a
        // toast and the user's order count does not change.
        Groups.join("301", "5", "11");
        int orders = Store.where("orders", "user_id", "1").size();
        add.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        toast("该拼团已结束");
        assertEquals(orders, Store.where("orders", "user_id", "1").size());
    }

    @Test
    public void afterSharingTheResultDialogLeadsHome() {
        InvitePinActivity pin = open("13800000002");
        share().getContentView().findViewById(R.id.invite_share_llWxChat).performClick();
        // isShareing turns true once sharing starts; the hide_share_dialog broadcast then brings
        // up the result dialog, whose home link starts MainActivity.
        waitFor(() -> pin.isShareing);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hide_share_dialog"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinShareResultDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.shareResult_tvToHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFilledGroupShowsSuccessWithoutInvites() {
        // User 1 is put into the group before the screen opens, so the screen shows the success
        // tip, hides the invite button and lists one entry in the partner row.
        Groups.join("301", "5", "1");
        InvitePinActivity pin = open("13800000001");
        assertEquals("拼团成功!", tips(pin));
        assertEquals(View.GONE, pin.findViewById(R.id.invite_llinvitebt).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) pin.findViewById(R.id.invite_llpinyou)).getChildCount());
    }
}
