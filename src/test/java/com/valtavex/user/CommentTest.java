/*
 * Tests reviewing order 103, goods 5, as user 1, and listing reviews, and checks the results in
 * the Store tables. open() starts the review screen with goodstype 1, write() picks a star count,
 * types text and submits, and lastComment() reads the newest comments row. The cases are a plain
 * review that moves the order to done, a review with one picture stored under data/comment/, a
 * repeat review that is refused, a missing rating caught before any request, and the list both
 * with and without entries.
 */
package com.valtavex.user;

import static com.valtavex.user.ProfileTest.pickPictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Store;

/** Reviewing an order (stars, text, a picture) and the list of my reviews. */
public class CommentTest extends AppTest {

    static OrderCommentActivity open(String orderId, String goodsId) {
        return Robolectric.buildActivity(OrderCommentActivity.class, new Intent().putExtra("order_id", orderId)
                .putExtra("goods_id", goodsId).putExtra("goodstype", "1")).setup().get();
    }

    /**
     * The star box children are in order, so child stars - 1 is tapped and stars runs from 1 to
     * the child count; submit is tapped only after the text is set.
     */
    static void write(OrderCommentActivity c, int stars, String text) {
        ((ViewGroup) c.findViewById(R.id.orderComment_llStarBox)).getChildAt(stars - 1).performClick();
        ((EditText) c.findViewById(R.id.orderComment_etContent)).setText(text);
        c.findViewById(R.id.orderComment_btSubmit).performClick();
    }

    static Map<String, Object> lastComment() {
        List<Map<String, Object>> l = Store.table("comments");
        // Rows are appended, so the last one belongs to the review just submitted; an empty table
        // would throw here.
        return l.get(l.size() - 1);
    }

    @Test
    public void reviewAnOrder() {
        login("13800000001");
        OrderCommentActivity c = open("103", "5");
        write(c, 4, "坚果很新鲜");
        waitFor(c::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals("4", lastComment().get("comment_rank"));
        assertEquals("坚果很新鲜", lastComment().get("content"));
        // A successful review moves the order from tocomment (its state in noStarsNoReview) to
        // done.
        assertEquals("done", Store.find("orders", "order_id", "103").get("status"));
    }

    @Test
    public void reviewWithAPicture() throws Exception {
        login("13800000001");
        OrderCommentActivity c = open("103", "5");
        pickPictures(c, R.id.orderComment_rlimgbox, 1);
        write(c, 5, "包装精美");
        waitFor(c::isFinishing);
        assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
        String img = lastComment().get("img").toString();
        assertTrue(img, img.startsWith("data/comment/"));
    }

    @Test
    public void anOrderIsReviewedOnce() {
        login("13800000001");
        OrderCommentActivity first = open("103", "5");
        write(first, 5, "好");
        waitFor(first::isFinishing);
        OrderCommentActivity again = open("103", "5");
        write(again, 3, "再评一次");
        // The first review took the order out of its reviewable state, so the server refuses the
        // second and the screen stays open.
        waitFor(() -> "该订单不能评价".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void noStarsNoReview() {
        login("13800000001");
        OrderCommentActivity c = open("103", "5");
        ((EditText) c.findViewById(R.id.orderComment_etContent)).setText("没打分");
        c.findViewById(R.id.orderComment_btSubmit).performClick();
        // This is checked right after the click with no wait, because the rating check runs before
        // any request and leaves the order status untouched.
        assertEquals("请打分", ShadowToast.getTextOfLatestToast());
        assertEquals("tocomment", Store.find("orders", "order_id", "103").get("status"));
    }

    @Test
    public void listMyReviews() {
        login("13800000002");
        CommentActivity a = Robolectric.buildActivity(CommentActivity.class).setup().get();
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("降噪效果很好，音质清晰。"));
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("阿明") && shown.contains("感谢支持！") && shown.contains("优享自营旗舰店"));
    }

    @Test
    public void noReviewsYet() {
        login("13800000001");
        // Removing every comment of user 1 leaves the list empty, which the screen reports by a
        // toast.
        Store.table("comments").removeIf(c -> "1".equals(c.get("user_id")));
        Robolectric.buildActivity(CommentActivity.class).setup();
        waitFor(() -> "暂无相关信息!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
