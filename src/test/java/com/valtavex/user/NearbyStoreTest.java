/*
 * Opens the nearby-stores service list without a login and waits for six rows, nearest first, each
 * showing store, service, sales and distance, with the end-of-list tip below. Clicking a row
 * starts the service detail with that item's goods_id.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** §4 The old list of nearby stores' services (nothing opens it). */
public class NearbyStoreTest extends AppTest {

    @Test
    public void nearestStoresServicesFirst() {
        NearbyStoreActivity a = Robolectric.buildActivity(NearbyStoreActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.nearbyStore_llContent);
        waitFor(() -> list.getChildCount() == 6);
        String first = texts(list.getChildAt(0)), fourth = texts(list.getChildAt(3));
        // The first store is near enough to show metres and the fourth shows kilometres, so both
        // distance formats are covered.
        assertTrue(first, first.contains("蜀香川味小馆") && first.contains("川味小炒单人餐") && first.contains("已售：410") && first.contains("m"));
        assertTrue(fourth, fourth.contains("渝味老火锅") && fourth.contains("1.4km") && fourth.contains("发起拼团128.00"));
        assertEquals("没有更多内容了", ((TextView) a.findViewById(R.id.category_tvLoadTips)).getText().toString());

        list.getChildAt(3).performClick();
        // getNextStartedActivity removes the intent it returns, so it is read once and kept.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600", detail.getStringExtra("goods_id"));
    }
}
