/*
 * Opens a goods' full comment list and checks that each stored comment for goods 1 appears with
 * its text, date and reply. It also checks that a comment picture opens a captioned preview and
 * that a single avatar preview loads its image.
 */
package com.valtavex.user;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bm.library.PhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

public class GoodsCommentMoreTest extends AppTest {

    @Test
    public void listsAllCommentsAndSwipesTheirPictures() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsCommentMoreActivity.class).putExtra("goods_id", "1");
        GoodsCommentMoreActivity a = Robolectric.buildActivity(GoodsCommentMoreActivity.class, intent).setup().get();
        ViewGroup list = a.findViewById(R.id.goodCommentMore_llContent);
        // The list fills asynchronously, so the wait ends only once there is one row for each
        // comment the stub store holds for goods 1.
        waitFor(() -> list.getChildCount() == Store.where("comments", "goods_id", "1").size());
        String t = texts(list);
        for (String s : new String[]{"小羊", "续航很长，佩戴舒适。", "2025-01-05", "阿明", "降噪效果很好，音质清晰。", "感谢支持！"}) {
            assertTrue(s, t.contains(s));
        }
        list.getChildAt(0).findViewById(R.id.goodcommentItem_imgCommentPic).performClick();
        PreviewActivity p = com.valtavex.user.goods.TuanGoodDetailTest.started(a, PreviewActivity.class);
        String shown = texts(p.getWindow().getDecorView());
        // The preview captions the picture with the commenter and the comment after a 评价： prefix,
        // and counts 1/1 for this comment's single picture.
        assertTrue(shown, shown.contains("小羊") && shown.contains("评价：续航很长，佩戴舒适。") && shown.contains("1/1"));
    }

    @Test
    public void showsMyAvatarFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewSingleActivity.class).putExtra("url", "data/images/avatar/1.png");
        PreviewSingleActivity a = Robolectric.buildActivity(PreviewSingleActivity.class, intent).setup().get();
        PhotoView avatar = a.findViewById(R.id.previewSingle_pvUser);
        // The PhotoView gets a drawable only after the image has loaded, so visibility is checked
        // after that.
        waitFor(() -> avatar.getDrawable() != null);
        assertTrue(avatar.getVisibility() == View.VISIBLE);
    }
}
