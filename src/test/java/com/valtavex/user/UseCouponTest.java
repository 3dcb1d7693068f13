/*
 * Opens the coupon picker and taps the radio button in the third of its ten rows. The picker must
 * then finish with result code 3 and couponId "2", the row's zero-based index.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The coupon picker, which nothing opens: ten fixed rows, a tap hands its index back. */
public class UseCouponTest extends AppTest {

    @Test
    public void aTappedRowIsHandedBack() {
        UseCouponActivity pick = Robolectric.buildActivity(UseCouponActivity.class).setup().get();
        ViewGroup rows = pick.findViewById(R.id.useCoupon_llContent);
        assertEquals(10, rows.getChildCount());
        rows.getChildAt(2).findViewById(R.id.useCoupon_radioBtnSel).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(3, shadowOf(pick).getResultCode());
        assertEquals("2", shadowOf(pick).getResultIntent().getStringExtra("couponId"));
    }
}
