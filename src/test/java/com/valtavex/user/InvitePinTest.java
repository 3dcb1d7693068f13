package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtavex.user.dialog.AttrBuyDialogOld;
import com.valtavex.user.dialog.PinShareResultDialog;
import com.valtavex.user.util.JsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Checkouts;
import stubserver.Reply;

/** The seed's open group on the nut box (order 301, started by 13800000002, 2 people). */
public class InvitePinTest extends AppTest {

    private static InvitePinActivity open(String mobile) {
        login(mobile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitePinActivity.class).putExtra("order_id", "301");
        InvitePinActivity pin = Robolectric.buildActivity(InvitePinActivity.class, intent).setup().get();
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
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theStarterSeesTheGroupAndTheInviteOpens() {
        InvitePinActivity pin = open("13800000002");
        assertTrue(texts(pin.getWindow().getDecorView()).contains("¥49.90"));
        assertTrue(tips(pin).startsWith("仅剩1个名额，"));
        assertEquals("邀请好友拼单", button(pin));
        assertTrue(share().isShowing());
    }

    @Test
    public void anotherUserJoinsThroughTheSpecDialog() {
        InvitePinActivity pin = open("13800000001");
        assertEquals("参与拼团", button(pin));
        pin.findViewById(R.id.invite_tvinvitebt).performClick();
        Dialog spec = ShadowDialog.getLatestDialog();
        assertTrue(spec instanceof AttrBuyDialogOld && spec.isShowing());
    }

    @Test
    public void afterSharingTheResultDialogLeadsHome() {
        InvitePinActivity pin = open("13800000002");
        share().getContentView().findViewById(R.id.invite_share_llWxChat).performClick();
        waitFor(() -> pin.isShareing);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hide_share_dialog"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinShareResultDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.shareResult_tvToHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFilledGroupShowsSuccessWithoutInvites() throws Reply {
        login("13800000001");
        String rec = JsonUtil.Json2Map(Checkouts.checkout("1", "5", "", 1, true)).get("cart_value").toString();
        Checkouts.call("token=" + Global.token + "&ru_id=2&cart_value=" + rec + "&address_id=1&pin_u=301&pin_order=2"
                + "&type=addgroupdone&free=&useBalance=1&pay_id=9");
        InvitePinActivity pin = open("13800000001");
        assertEquals("拼团成功!", tips(pin));
        assertEquals(View.GONE, pin.findViewById(R.id.invite_llinvitebt).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) pin.findViewById(R.id.invite_llpinyou)).getChildCount());
    }
}
