/*
 * Robolectric tests of TuanGoodDetailActivity, a goods screen with buy-now, group-buy, cart,
 * favourite and share actions, run against stub-server tables in Store and open groups set up
 * through Groups. open builds the screen for a goods id and waits for its loading view to go. The
 * public static helpers find views by their shown text, wait for dialogs, toasts and started
 * activities, and read the cart rows the server wrote. Tests drive the spec dialogs by tapping
 * option texts, then check both the next screen's text and the spec list on the cart row.
 */
package com.valtavex.user.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.AppTest;
import com.valtavex.user.GoodsOrderAddActivity;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.R;
import com.valtavex.user.dialog.PreViewDialog;
import com.valtavex.user.dialog.ShowPicDialog;
import com.valtavex.user.dialog.TuanPersonsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.Groups;
import stubserver.Store;

public class TuanGoodDetailTest extends AppTest {

    static TuanGoodDetailActivity open(String id) {
        TuanGoodDetailActivity a = Robolectric.buildActivity(TuanGoodDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TuanGoodDetailActivity.class).putExtra("goods_id", id)).setup().get();
        // Callers read texts right after this returns, so the loading view turning GONE is taken
        // as the sign that the detail response has been applied.
        waitFor(() -> a.findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        return a;
    }

    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The latest dialog once it shows the text. */
    public static Dialog dialogWith(String text) {
        // Both conditions are needed: a dialog from an earlier step may still be the latest, so
        // the wait goes on until the newest dialog's views show the text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the visible text view that shows exactly this text. */
    public static void tap(View root, String text) {
        // Asserting non-null with the text as the message makes a missing option fail with that
        // option's name instead of a NullPointerException.
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
    }

    /**
     * A depth-first search that checks v itself, then each child in order, and returns the first
     * visible TextView whose whole text equals the argument, or null. Only each view's own
     * visibility is checked, so a visible child of a hidden parent can still match; for views that
     * are not groups the loop condition fails at once.
     */
    public static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // peek leaves the intent in place, so next can still take it once the wait is over.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    public static void toast(String text) {
        // Passes once the latest toast has exactly this text; a matching toast left over from an
        // earlier step would pass at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The share went to the WeChat SDK, which finds no WeChat app here. */
    public static void sentToWeChat() {
        // Passes if any captured log message starts with sendReq failed, including one from an
        // earlier share in the same test.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));
    }

    /** Pulls the list up at its end, as the finger does to load the next page. */
    public static void pullUp(PtrFrameLayout frame) {
        View content = frame.getContentView();
        // A down at y 600 followed directly by an up at y 100, both at the same time, gives a
        // 500-pixel upward swipe with no move events in between.
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** The user's cart row of this goods waiting with this rec_type (null: in the cart), or null. */
    public static Map<String, Object> cartRow(String uid, String goodsId, String recType) {
        for (Map<String, Object> c : Store.where("cart", "user_id", uid)) {
            // rec_type must match exactly, null included, because Objects.equals(null, x) is true
            // only for a null x; passing null therefore picks only rows with no rec_type. The
            // first match in Store's order wins.
            if (goodsId.equals(c.get("goods_id")) && java.util.Objects.equals(recType, c.get("rec_type"))) {
                return c;
            }
        }
        return null;
    }

    public static int number(TextView v) {
        // Throws NumberFormatException if the text is not a plain integer, for example when it is
        // empty.
        return Integer.parseInt(v.getText().toString());
    }

    @Test
    public void showsTheGoodsItsOpenGroupsCommentsAndRecommendations() {
        Groups.none();
        // Clearing first leaves exactly one open group on goods 1, which is the single group line
        // the page shows.
        Groups.join(null, "1", "2");
        TuanGoodDetailActivity a = open("1");
        String t = texts(a);
        // The comment-count label is built from the comments table, so this check follows the seed
        // data.
        String comments = "(" + Store.where("comments", "goods_id", "1").size() + ")条";
        for (String s : new String[]{"蓝牙降噪耳机", "库存：50件", "¥199.00", "¥159.00", comments, "续航很长，佩戴舒适。", "优享自营旗舰店",
                "1人在拼单，可直接参与", "阿明", "20000毫安充电宝"}) {
            assertTrue(s, t.contains(s));
        }
        // The people-still-needed text is waited for separately rather than read from the first
        // snapshot.
        waitFor(() -> texts(a).contains("还差1人拼成"));
        a.finish();
    }

    @Test
    public void favouritesAndUnfavouritesTheGoods() {
        login("13800000002");
        TuanGoodDetailActivity a = open("2");
        TextView fav = a.findViewById(R.id.tuanGoodDetail_tvFavGood);
        a.findViewById(R.id.tuanGoodDetail_llFavGood).performClick();
        // The favourite state is read from the label colour: #d81e06 after adding, #707070 after
        // removing. Each click toggles both the colour and the collect_goods row of user 2.
        waitFor(() -> fav.getCurrentTextColor() == Color.parseColor("#d81e06"));
        assertEquals(1, Store.where("collect_goods", "user_id", "2").size());
        a.findViewById(R.id.tuanGoodDetail_llFavGood).performClick();
        waitFor(() -> fav.getCurrentTextColor() == Color.parseColor("#707070"));
        assertTrue(Store.where("collect_goods", "user_id", "2").isEmpty());
    }

    @Test
    public void buyingAsksToLogInFirst() {
        // With no login, both buy-now and favourite start LoginActivity right away.
        TuanGoodDetailActivity a = open("4");
        a.findViewById(R.id.tuanGoodDetail_normal_good_buy_now).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tuanGoodDetail_llFavGood).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buysNowWithTheChosenSizeAtCheckout() {
        login("13800000001");
        TuanGoodDetailActivity a = open("4");
        a.findViewById(R.id.tuanGoodDetail_normal_good_buy_now).performClick();
        // The size dialog is recognised by one of its options; picking 41 and then the add control
        // raises the quantity to two, which the checkout shows as 共2件商品 at ¥318.00.
        Dialog d = dialogWith("41");
        tap(d.getWindow().getDecorView(), "41");
        d.findViewById(R.id.invite_dialog_tvadd).performClick();
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        GoodsOrderAddActivity c = started(a, GoodsOrderAddActivity.class);
        assertEquals("1", c.getIntent().getStringExtra("goods_type"));
        String t = texts(c);
        for (String s : new String[]{"小羊", "广东东莞常平镇常平大道1号", "轻便跑步鞋", "尺码:41", "共2件商品", "¥318.00"}) {
            assertTrue(s, t.contains(s));
        }
        // The buy-now line is stored in the cart with rec_type buy and the single spec id 402.
        assertEquals(List.of("402"), cartRow("1", "4", "buy").get("spec"));
    }

    @Test
    public void startsAGroupBuyInTheNewSpecFormatWithinStock() {
        login("13800000002");
        TuanGoodDetailActivity a = open("14");
        a.findViewById(R.id.tuanGoodDetail_llPinNow).performClick();
        // Goods 14 uses the newer spec format with two option groups; 深灰 with XL has a stock of 0,
        // so confirming is refused with a toast.
        Dialog d = dialogWith("深灰");
        View root = d.getWindow().getDecorView();
        tap(root, "深灰");
        tap(root, "XL");
        TextView stock = d.findViewById(R.id.invite_dialog_tvStock);
        assertEquals("0", stock.getText().toString());
        assertEquals("¥44.00", ((TextView) d.findViewById(R.id.invite_dialog_tvprice)).getText().toString());
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        assertEquals("库存不足,库存量0", ShadowToast.getTextOfLatestToast());
        // Changing only the colour keeps XL chosen, and the stock shown becomes 20 for 湖蓝 with XL.
        tap(root, "湖蓝");
        assertEquals("20", stock.getText().toString());
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        GoodsOrderAddActivity c = started(a, GoodsOrderAddActivity.class);
        // goods_type 3 is the group-buy checkout here, against 1 for buy now.
        assertEquals("3", c.getIntent().getStringExtra("goods_type"));
        assertTrue(texts(c).contains("颜色:湖蓝,尺码:XL"));
        assertTrue(texts(c).contains("¥44.00"));
        // The spec list holds one id for each option group, colour first and then size, matching
        // the order of the checkout label.
        assertEquals(List.of("1401", "1412"), cartRow("2", "14", "group").get("spec"));
    }

    @Test
    public void addsToTheCartAndCountsItInTheBadge() {
        login("13800000001");
        TuanGoodDetailActivity a = open("4");
        TextView badge = a.findViewById(R.id.tuanGoodDetail_ctShopCart);
        int before = number(badge);
        a.findViewById(R.id.tuanGoodDetail_llAddToCart).performClick();
        Dialog d = dialogWith("42");
        tap(d.getWindow().getDecorView(), "42");
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        toast("成功加入购物车!");
        // Exactly one item was added, so the badge must rise by exactly one.
        waitFor(() -> number(badge) == before + 1);
        // A plain cart line has no rec_type, hence the null.
        assertEquals(List.of("403"), cartRow("1", "4", null).get("spec"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSizeSoldOutMeanwhileIsRefusedAtTheServer() {
        login("13800000001");
        TuanGoodDetailActivity a = open("4");
        ((Map<String, Object>) Store.list(Store.find("goods", "goods_id", "4"), "stock").get(2)).put("product_number", "0");
        a.findViewById(R.id.tuanGoodDetail_normal_good_buy_now).performClick();
        Dialog d = dialogWith("42");
        tap(d.getWindow().getDecorView(), "42");
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        toast("库存不足");
        // After the refusal, no checkout starts and no buy line is left in the cart.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(null, cartRow("1", "4", "buy"));
    }

    /** The old spec dialog of goods 3 (two colours, three sizes), opened by single buy. */
    static Dialog oldSpecDialog() {
        login("13800000001");
        // Logs in and opens goods 3 itself, so each test using this gets a fresh screen; waiting
        // for 白色 makes sure the colour options are drawn.
        open("3").findViewById(R.id.tuanGoodDetail_llSingleBuy).performClick();
        return dialogWith("白色");
    }

    @Test
    public void theOldSpecDialogGreysSoldOutSizesAndWantsEverySpec() {
        Dialog d = oldSpecDialog();
        View root = d.getWindow().getDecorView();
        tap(root, "白色");
        // Once 白色 is chosen, XL can no longer be clicked.
        assertFalse(find(root, "XL").isClickable());
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        // Confirming with a colour but no size gives the choose-size toast.
        assertEquals("请选择尺码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOldSpecDialogWeighsASizeChosenFirstAndKeepsChoicesOnRedraw() {
        Dialog d = oldSpecDialog();
        View root = d.getWindow().getDecorView();
        tap(root, "XL");
        // Choosing a size first narrows the colours the other way: 白色 can no longer be clicked
        // once XL is picked.
        assertFalse(find(root, "白色").isClickable());
        tap(root, "藏青");
        android.widget.ExpandableListView list = d.findViewById(R.id.invite_dialog_mlvattr);
        // Collapsing group 1 removes its option views, as the wait for XL to disappear shows;
        // expanding draws them again, and XL's white text shows it is still the chosen option.
        list.collapseGroup(1);
        waitFor(() -> find(root, "XL") == null);
        list.expandGroup(1);
        waitFor(() -> find(root, "XL") != null);
        assertEquals(Color.WHITE, ((TextView) find(root, "XL")).getCurrentTextColor());
    }

    @Test
    public void listsAllOpenGroupsPageByPageAndOpensOne() {
        login("13800000001");
        Groups.none();
        // Six open groups on goods 5 alternate between two users; the dialog's first page shows
        // five, and pulling up loads the sixth.
        for (int i = 0; i < 6; i++) {
            Groups.join(null, "5", i % 2 == 0 ? "1" : "2");
        }
        TuanGoodDetailActivity a = open("5");
        a.findViewById(R.id.tuanGoodDetail_llShowPin).performClick();
        TuanPersonsDialog d = (TuanPersonsDialog) dialogWith("还差1人");
        ViewGroup list = d.findViewById(R.id.tuanPersons_llPinList);
        assertEquals(5, list.getChildCount());
        pullUp(d.findViewById(R.id.goodProperty_pcfContent));
        waitFor(() -> list.getChildCount() == 6);
        list.getChildAt(5).performClick();
        assertEquals(InvitePinActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        d.dismiss();
        a.finish();
    }

    @Test
    public void zoomsBannerAndCommentPictures() {
        TuanGoodDetailActivity a = open("1");
        View banner = a.findViewById(R.id.tuanGoodDetail_banner);
        // Banner images are added after loading, so the test waits for an ImageView to exist
        // before clicking the first one.
        waitFor(() -> firstImage(banner) != null);
        firstImage(banner).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreViewDialog);
        a.findViewById(R.id.commentItem2_imgCommentPic).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowPicDialog);
    }

    /**
     * Depth-first: returns v itself if it is an ImageView, otherwise the first ImageView found
     * among its children in order, or null; unlike find, it ignores visibility.
     */
    public static ImageView firstImage(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView f = firstImage(((ViewGroup) v).getChildAt(i));
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void goodsOffSaleOffersToLeave() {
        TuanGoodDetailActivity a = Robolectric.buildActivity(TuanGoodDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TuanGoodDetailActivity.class).putExtra("goods_id", "8")).setup().get();
        // Built directly rather than through open, because this test waits for the alert, not for
        // the loading view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button must make the activity finish.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void sharesTheLinkToWeChatAndQq() {
        TuanGoodDetailActivity a = open("3");
        a.findViewById(R.id.tuanGoodDetail_llShare).performClick();
        // Each share goes through the share-type dialog and then the link dialog, both opened
        // again for the second share; the WeChat friend share is checked through the SDK log, the
        // QQ share through the app's own download toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareType_tvShareLink).performClick();
        Dialog link = ShadowDialog.getLatestDialog();
        link.findViewById(R.id.shareLink_llfri).performClick();
        sentToWeChat();
        a.findViewById(R.id.tuanGoodDetail_llShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareType_tvShareLink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareLink_llQq).performClick();
        toast("请先下载QQ");
    }
}
