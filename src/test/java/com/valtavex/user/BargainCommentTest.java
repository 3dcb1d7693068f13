/*
 * Tests reviewing a bargain order. One test goes from the detail of received bargain 2, through
 * the review screen with stars, text and a picture, and back to the detail. It then checks the
 * stored comment and the order's new shipping_status. The other test checks that empty text is
 * refused before any request, and that the server refuses bargain 1, which is not yet received.
 */
package com.valtavex.user;

import static com.valtavex.user.ProfileTest.pickPictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valtavex.user.orders.BargainOrderDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.BargainData;

public class BargainCommentTest extends AppTest {

    @Test
    public void reviewsAReceivedBargainWithStarsTextAndAPicture() throws Exception {
        login("13800000001");
        BargainOrderDetailActivity order = Robolectric.buildActivity(BargainOrderDetailActivity.class,
                new Intent().putExtra("bargain_id", "2")).setup().get();
        // The review button becomes visible only after the order details have loaded and allow a
        // review.
        waitFor(() -> order.findViewById(R.id.bargainOrderDetail_btEvaluate).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.bargainOrderDetail_btEvaluate).performClick();
        BargainCommentActivity a = next(order, BargainCommentActivity.class);
        // Tapping star 3 is expected to store comment_rank 4 in the comment row.
        a.findViewById(R.id.bargainComment_imgStar3).performClick();
        ((EditText) a.findViewById(R.id.bargainComment_etContent)).setText("坚果新鲜 & 好吃");
        // One picture is added through the add tile, using ProfileTest's helper. It is stored
        // under the bargain id with index 0, as the img path asserted below shows.
        pickPictures(a, R.id.flexBox_rlAdd, 1);
        a.findViewById(R.id.bargainComment_btSubmit).performClick();
        waitFor(a::isFinishing);
        // The detail screen refreshes after the review screen finishes, so its text is polled
        // until the reviewed label appears.
        waitFor(() -> texts(order.getWindow().getDecorView()).contains("已晒单"));
        Map<String, Object> c = BargainData.row("comments", "bargain_id", "2");
        assertEquals("4", c.get("comment_rank"));
        assertEquals("坚果新鲜 & 好吃", c.get("content"));
        assertEquals("data/images/comment/b2_0.jpg", c.get("img"));
        // A stored review moves the bargain's shipping_status to 7.
        assertEquals("7", BargainData.bargain("2").get("shipping_status"));
    }

    @Test
    public void aReviewNeedsTextAndAReceivedOrder() {
        login("13800000001");
        BargainCommentActivity a = Robolectric.buildActivity(BargainCommentActivity.class,
                new Intent().putExtra("bargain_id", "1")).setup().get();
        a.findViewById(R.id.bargainComment_btSubmit).performClick();
        // Empty text is rejected on the client, so the toast is already there without waiting.
        assertEquals("评价内容不能留空", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.bargainComment_etContent)).setText("还没收到");
        a.findViewById(R.id.bargainComment_btSubmit).performClick();
        // This refusal needs the server's reply, hence the wait. The screen stays open afterwards.
        waitFor(() -> "该订单不能晒单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!a.isFinishing());
    }
}
