/*
 * Tests the screen that a bargain's starter and friends use. It covers progress, countdown and
 * helpers, paging of helpers, cuts that follow a share, the final cut that wins, an expired
 * bargain, the rules and the leave prompt. open waits until the goods name is filled in, which
 * marks the bargain as loaded. Share completion comes from shared's broadcast, so cut tests tap a
 * share entry first and then call shared.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BargainData;

public class BargainShareTest extends AppTest {

    private static BargainShareActivity open(String bargainId) {
        BargainShareActivity a = Robolectric.buildActivity(BargainShareActivity.class,
                new Intent().putExtra("bargain_id", bargainId)).setup().get();
        waitFor(() -> !((TextView) a.findViewById(R.id.bargainDetail_tvGoodsName)).getText().toString().isEmpty());
        return a;
    }

    private static String shown(BargainShareActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** What WXEntryActivity broadcasts when WeChat reports the share done. */
    private static void shared() {
        // setPackage limits delivery to the app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("share_success").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void followsARunningBargainWithProgressCountdownAndHelpers() {
        login("13800000001");
        String id = BargainData.start("1", "6");
        // Two friend cuts are seeded before opening, so the helper count and names are in place
        // when the screen loads.
        BargainData.friendsCut(id, 2);
        BargainShareActivity a = open(id);
        waitFor(() -> shown(a).contains("剩余时间:23:59"));
        String s = shown(a);
        assertTrue(s, s.contains("高山乌龙茶250克 | ¥128.00"));
        assertTrue(s, s.contains("已有2名好友使出绝招"));
        assertTrue(s, s.contains("好友0") && s.contains("好友1"));
        // (?s) lets . cross line breaks. The amounts vary, so only the format of the amount cut
        // and the amount left is checked.
        assertTrue(s, s.matches("(?s).*已砍\\d+\\.\\d+元，还差\\d+\\.\\d+元.*"));
        assertTrue(s, s.contains("蓝牙降噪耳机"));
        // Opening the screen adds no cut: user 1 still has exactly one.
        assertEquals(1, BargainData.cutsBy(id, "1"));
        // The invite dialog opens by itself and shows an amount in 元.
        assertTrue(dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("元"));
    }

    @Test
    public void loadsMoreHelpersPageByPage() {
        login("13800000001");
        String id = BargainData.start("1", "1");
        // With 17 helpers the list loads 15 rows first, and load more brings the other 2 and then
        // hides itself.
        BargainData.friendsCut(id, 17);
        BargainShareActivity a = open(id);
        LinearLayout friends = a.findViewById(R.id.bargainDetail_llFriend);
        waitFor(() -> friends.getChildCount() == 15);
        View more = a.findViewById(R.id.bargainDetail_tvLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(() -> friends.getChildCount() == 17);
        assertEquals(View.GONE, more.getVisibility());
        // The appended page ends with the helper named 好友0.
        assertTrue(texts(friends.getChildAt(16)).contains("好友0"));
    }

    @Test
    public void invitesFriendsThenMakesTheOwnCutAfterTheShare() {
        login("13800000001");
        String id = BargainData.start("1", "1");
        BargainShareActivity a = open(id);
        Dialog invite = dialog();
        invite.findViewById(R.id.bargainDetail_llShareLeft).performClick();
        // isShareing is set when the entry is tapped, before the broadcast, so the broadcast
        // counts as this screen's share.
        assertTrue(a.isShareing);
        shared();
        // The share yields the starter's second own cut, polled on the server.
        waitFor(() -> BargainData.cutsBy(id, "1") == 2);
        waitFor(() -> texts(invite.getWindow().getDecorView()).contains("分享给好友，让他们帮忙砍价"));
        // hosttime tracks how many cuts the current user has made on this bargain.
        assertEquals(2, a.hosttime);
        // a third own cut is neither asked for nor allowed
        invite.findViewById(R.id.bargainDetail_llShareRight).performClick();
        shared();
        assertEquals(2, BargainData.cutsBy(id, "1"));
    }

    @Test
    public void aFriendCutsOnceAndTheLastCutWinsTheGoods() {
        String id = BargainData.start("1", "6");
        // The bargain is prepared with leave(id, 80) so that one friend cut ends it, as the state
        // checks below show.
        BargainData.leave(id, 80);
        // User 2 acts as a friend on user 1's bargain.
        login("13800000002");
        BargainShareActivity a = open(id);
        Dialog invite = dialog();
        invite.findViewById(R.id.bargainDetail_llShareLeft).performClick();
        shared();
        waitFor(() -> a.hosttime == 1);
        // After the winning cut the state is 1 and shipping_status is 0.
        assertEquals("1", BargainData.state(id));
        assertEquals("0", BargainData.bargain(id).get("shipping_status"));
        // A second share by the friend finds the bargain ended and gets a toast instead of a cut.
        invite.findViewById(R.id.bargainDetail_llShareLeft).performClick();
        shared();
        waitFor(() -> "砍价已结束".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anExpiredBargainOffersMoreGoods() {
        login("13800000001");
        // Seeded bargain 4 has expired, and its share button then leads to the goods list.
        BargainShareActivity a = open("4");
        waitFor(() -> shown(a).contains("很遗憾砍价失败"));
        a.findViewById(R.id.bargainDetail_tvShare).performClick();
        assertEquals(BargainListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back finishes this screen at once, unlike on a running bargain.
        a.findViewById(R.id.title_imgBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsTheRules() {
        login("13800000001");
        BargainShareActivity a = open("1");
        a.findViewById(R.id.bargainDetail_tvRule).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("24小时内价格砍到0元"));
    }

    @Test
    public void asksBeforeLeavingARunningBargain() {
        login("13800000001");
        BargainShareActivity a = open(BargainData.start("1", "6"));
        // The back key goes straight to onKeyDown. On a running bargain it shows a leave dialog
        // and does not finish the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!a.isFinishing());
        Dialog leave = dialog();
        assertTrue(texts(leave.getWindow().getDecorView()).contains("免费的高山乌龙茶250克还在等你来拿哦~"));
        // Only the dialog's leave action finishes the screen.
        leave.findViewById(R.id.shareLeave_tvLeave).performClick();
        assertTrue(a.isFinishing());
    }
}
