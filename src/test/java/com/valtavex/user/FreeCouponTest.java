/*
 * Tests the free-order screen for a user with a chance and a user without one. open() logs in and
 * waits until the goods grid has laid out at least one child, because each test reads
 * getChildAt(0). With a chance, the screen shows the count, a countdown, and an item button that
 * opens the goods as a free order. Without one, a fallback panel shows, and tapping an item opens
 * the goods normally.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Free-order chances: 13800000001 has one; 13800000002 has none. Group goods best selling first: the T-shirt (goods 3). */
public class FreeCouponTest extends AppTest {

    private static FreeCouponActivity open(String mobile) {
        login(mobile);
        FreeCouponActivity free = Robolectric.buildActivity(FreeCouponActivity.class).setup().get();
        waitFor(() -> ((GridView) free.findViewById(R.id.free_gridView)).getChildCount() > 0);
        return free;
    }

    @Test
    public void showsMyChancesTheirCountdownAndTheGoodsToGetFree() {
        FreeCouponActivity free = open("13800000001");
        assertEquals("您当前拥有1次免单机会", ((TextView) free.findViewById(R.id.freeCoupon_tvFreeQty)).getText().toString());
        // The countdown reads hours, then two-digit minutes and seconds; the hours may have any
        // number of digits, and the changing value itself is not pinned.
        assertTrue(((TextView) free.findViewById(R.id.freeCoupon_tvEndTime)).getText().toString().matches("\\d+:\\d\\d:\\d\\d"));
        View first = ((GridView) free.findViewById(R.id.free_gridView)).getChildAt(0);
        assertTrue(texts(first).contains("¥19.90 | 已售1024"));
        // The item's button, not the row, opens goods 3 with free set to 1.
        first.findViewById(R.id.serviceCenter_btnQuestion).performClick();
        Intent detail = shadowOf(free).getNextStartedActivity();
        assertEquals(TuanGoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("goods_id"));
        assertEquals("1", detail.getStringExtra("free"));
    }

    @Test
    public void withoutChancesOffersGoodsToLike() {
        FreeCouponActivity free = open("13800000002");
        assertEquals(View.VISIBLE, free.findViewById(R.id.freeCoupon_llNoFreeContent).getVisibility());
        View first = ((GridView) free.findViewById(R.id.free_gridView)).getChildAt(0);
        assertTrue(texts(first).contains("纯棉圆领T恤"));
        first.performClick();
        // Without a chance, tapping the whole row opens the goods with no free extra.
        assertFalse(shadowOf(free).getNextStartedActivity().hasExtra("free"));
    }
}
