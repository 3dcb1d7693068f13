/*
 * Opens the group-buy home and waits for its goods rows. It checks the first row's name and sold
 * count and one category. It then taps the second row and reads the intent that tap started, which
 * must open TuanGoodDetailActivity with goods_id 5.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The old group-buy home, which nothing opens. */
public class TuanIndexTest extends AppTest {

    @Test
    public void listsTheGroupGoodsAndOpensOne() {
        TuanIndexActivity home = Robolectric.buildActivity(TuanIndexActivity.class).setup().get();
        ViewGroup goods = home.findViewById(R.id.tuanIndex_llGoods);
        // The goods rows arrive after setup, so the checks wait for at least one row.
        waitFor(() -> goods.getChildCount() > 0);
        assertTrue(texts(goods.getChildAt(0)).contains("纯棉圆领T恤"));
        assertTrue(texts(goods.getChildAt(0)).contains("已拼1024件"));
        assertTrue(texts(home.findViewById(R.id.tuanIndex_llCate)).contains("美食"));
        goods.getChildAt(1).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TuanGoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("goods_id"));
    }
}
