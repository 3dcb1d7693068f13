/*
 * Tests the bargain list and its my-bargains tab. It covers the goods grid with value and win
 * counts, starting a bargain through the spec and address dialogs, and reopening a bargain that is
 * already running. It also covers the status texts and actions in my bargains, and the move to
 * login without a valid token. open waits for the four seeded goods before any tap. tapGoods,
 * clickText and dialogShowing find views by their shown text, because the grid and dialogs are
 * filled from server replies.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.BargainData;

public class BargainListTest extends AppTest {

    private BargainListActivity open() {
        BargainListActivity a = Robolectric.buildActivity(BargainListActivity.class).setup().get();
        // Four goods are seeded, and waiting for all of them keeps taps from racing the load.
        waitFor(() -> grid(a).getChildCount() == 4);
        return a;
    }

    private static GridView grid(BargainListActivity a) {
        return a.findViewById(R.id.bargainList_gvGoods);
    }

    /** Taps the grid's row of this goods name. */
    private static void tapGoods(BargainListActivity a, String name) {
        GridView gv = grid(a);
        // Only laid-out children are searched. The child index is passed as position and id, which
        // holds while the grid shows from its first item.
        for (int i = 0; i < gv.getChildCount(); i++) {
            if (texts(gv.getChildAt(i)).contains(name)) {
                gv.performItemClick(gv.getChildAt(i), i, i);
                return;
            }
        }
        // A missing name fails the test at once instead of timing out.
        throw new AssertionError(name + " not listed");
    }

    private static Dialog dialogShowing(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        // An empty text matches any showing dialog, because every string contains "".
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsBargainGoodsWithTheirValueAndWins() {
        login("13800000001");
        BargainListActivity a = open();
        String shown = texts(grid(a));
        // texts joins views with " | ", so the name, value and win count must be adjacent views in
        // this order.
        assertTrue(shown, shown.contains("蓝牙降噪耳机 | 价值199.00元 | 1人已免费拿"));
        assertTrue(shown, shown.contains("纯棉圆领T恤 | 价值19.90元 | 0人已免费拿"));
    }

    @Test
    public void startsABargainWithSpecAndAddress() {
        login("13800000001");
        BargainListActivity a = open();
        tapGoods(a, "纯棉圆领T恤");
        Dialog spec = dialogShowing("尺码");
        // Picks a colour and a size. clickText walks the whole option view and taps each TextView
        // whose whole text matches.
        for (String option : new String[]{"藏青", "L"}) {
            clickText(spec.findViewById(R.id.bargainAttr_mlvattr), option);
        }
        spec.findViewById(R.id.bargainAttr_tvconfirm).performClick();
        Dialog address = dialogShowing("常平大道1号");
        ((LinearLayout) address.findViewById(R.id.bargainAddress_llAddresslist)).getChildAt(0).performClick();
        dialogShowing("请确认您的收货地址").findViewById(R.id.dialog_confirm_sure).performClick();
        // The share screen starts only after the server has created the bargain.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        BargainShareActivity share = next(a, BargainShareActivity.class);
        Map<String, Object> b = BargainData.bargain(share.getIntent().getStringExtra("bargain_id"));
        assertEquals("3", b.get("goods_id"));
        // The chosen options are stored quoted and joined by 、.
        assertEquals("\"藏青\"、\"L\"", b.get("goods_attr"));
        // State 0 together with one cut by user 1 shows a running bargain that already holds its
        // starter's cut.
        assertEquals("0", BargainData.state(b.get("bargain_id").toString()));
        assertEquals(1, BargainData.cutsBy(b.get("bargain_id").toString(), "1"));
    }

    private static void clickText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            // Matching stops neither the search nor the recursion, so every exact match in the
            // tree is tapped.
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    @Test
    public void reopensTheBargainAlreadyRunningForAGoods() {
        login("13800000001");
        String id = BargainData.start("1", "6");
        BargainListActivity a = open();
        tapGoods(a, "高山乌龙茶");
        // A running bargain on this goods makes the tap open a dialog leading to its detail
        // instead of the spec dialog. Any showing dialog is accepted here.
        dialogShowing("").findViewById(R.id.bargainExist_tvToDetail).performClick();
        assertEquals(id, next(a, BargainShareActivity.class).getIntent().getStringExtra("bargain_id"));
    }

    @Test
    public void myBargainsShowCountdownAndContinueOrRestart() {
        login("13800000001");
        String id = BargainData.start("1", "6");
        BargainListActivity a = open();
        // The my-bargains tab is built on demand, hence the wait for its list view.
        a.findViewById(R.id.bargainList_llNavRight).performClick();
        waitFor(() -> a.findViewById(R.id.bargainMine_llMyBargain) != null);
        LinearLayout mine = a.findViewById(R.id.bargainMine_llMyBargain);
        // Four entries are expected: the bargain started here plus the seeded ones. 后结束 appears
        // once a countdown has rendered.
        waitFor(() -> mine.getChildCount() == 4 && texts(mine).contains("后结束"));
        String shown = texts(mine);
        // The bargain started in this test is listed first.
        assertTrue(shown, shown.startsWith("高山乌龙茶250克 | 已砍"));
        assertTrue(shown, shown.contains("每日坚果礼盒30袋 | 恭喜你砍价成功，点击查看 | 查看详情"));
        assertTrue(shown, shown.contains("纯棉圆领T恤 | 未在24小时内完成，砍价已过期"));
        mine.getChildAt(0).findViewById(R.id.bargainMine_tvHandle).performClick();
        assertEquals(id, next(a, BargainShareActivity.class).getIntent().getStringExtra("bargain_id"));
        // Every restart action is collected. Tapping the first one is expected to bring the goods
        // grid back.
        List<View> restart = new java.util.ArrayList<>();
        for (int i = 0; i < mine.getChildCount(); i++) {
            TextView handle = mine.getChildAt(i).findViewById(R.id.bargainMine_tvHandle);
            if (handle.getText().toString().equals("重砍一次")) {
                restart.add(handle);
            }
        }
        restart.get(0).performClick();
        waitFor(() -> grid(a) != null && grid(a).isShown());
    }

    @Test
    public void withoutLoginTheListAndMyBargainsAskForIt() {
        // Without a token the list finishes and starts login.
        BargainListActivity a = Robolectric.buildActivity(BargainListActivity.class).setup().get();
        waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        login("13800000001");
        BargainListActivity b = open();
        // An invalid token makes the tab switch, called directly through upNav, send the user to
        // login as well.
        Global.token = "expired";
        b.upNav(1);
        waitFor(b::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
