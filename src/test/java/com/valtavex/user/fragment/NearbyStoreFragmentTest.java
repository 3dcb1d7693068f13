/*
 * Robolectric tests of the nearby tab of MainActivity, run against the stub server's shop data.
 * Before each test a fixed location is put into Global, the activity is built, the tab is opened,
 * and the test waits until the list holds one row for each shop whose seller_type is 1. The
 * after-hook puts back that same location, so a test that moves it affects no other test. Rows are
 * found by the shop name they show. Each tap is checked through the next started activity that the
 * shadow recorded.
 */
package com.valtavex.user.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavex.user.AppTest;
import com.valtavex.user.Global;
import com.valtavex.user.MainActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.ServiceIndexActivity;
import com.valtavex.user.ServiceIndexAllCommentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ShopsState;

public class NearbyStoreFragmentTest extends AppTest {
    private MainActivity main;
    /**
     * The container that shop rows are added to; it is read again and again, because rows arrive
     * asynchronously and are replaced on reload.
     */
    private ViewGroup shops;

    @Before
    public void openNearby() {
        // The coordinates must be in Global before the activity is built, since the list request
        // is sent from them; the distances asserted below depend on this point.
        at("23.027151", "113.758409");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_llNearby).performClick();
        shops = main.findViewById(R.id.nearbyStore_llContent);
        // Waiting for the exact count, not merely a non-empty list, ensures the whole page is in
        // place before any test reads the order or the end-of-list tip.
        waitFor(() -> shops.getChildCount() == ShopsState.count("shops", "seller_type", "1"));
    }

    @After
    public void home() {
        at("23.027151", "113.758409");
    }

    private static void at(String lat, String lng) {
        Global.latitude = lat;
        Global.longitude = lng;
    }

    /**
     * Reads the store-name text of row i; getChildAt gives null for an index out of range, so this
     * then throws instead of returning a name.
     */
    private String name(int i) {
        return ((TextView) shops.getChildAt(i).findViewById(R.id.sli_tvStoreName)).getText().toString();
    }

    /** The row of the shop with this name. */
    private View row(String shop) {
        // A linear scan by the shown name; throwing an AssertionError instead of returning null
        // makes a missing shop fail the test and name that shop.
        for (int i = 0; i < shops.getChildCount(); i++) {
            if (name(i).equals(shop)) {
                return shops.getChildAt(i);
            }
        }
        throw new AssertionError("no " + shop);
    }

    /**
     * Clicks, then returns the next started-activity intent, or null if the click started none;
     * each call consumes that intent, so taps are checked one at a time.
     */
    private Intent tap(View v) {
        v.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void nearbyListsServiceShopsNearestFirstAndOpensThem() {
        // every service shop, nearest first
        assertEquals("蜀香川味小馆", name(0));
        // Only the relative order is checked, so the test still holds whatever other shops lie
        // between these two.
        assertTrue(shops.indexOfChild(row("丝语美发沙龙")) < shops.indexOfChild(row("动力健身中心")));
        View first = shops.getChildAt(0);
        // The label is the area name, two spaces, then the distance in metres.
        assertEquals("东城区  376m", ((TextView) first.findViewById(R.id.sli_tvDistance)).getText().toString());
        assertEquals("丽人", ((TextView) row("丝语美发沙龙").findViewById(R.id.sli_tvServiceType)).getText().toString());
        assertEquals("没有更多内容了", ((TextView) main.findViewById(R.id.category_tvLoadTips)).getText().toString());

        Intent shop = tap(first);
        assertEquals(ServiceIndexActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("3", shop.getStringExtra("shopId"));
        // The more view inside the row opens the comment list of the same shop, id 3, not the shop
        // page itself.
        Intent more = tap(first.findViewById(R.id.sli_tvMore));
        assertEquals(ServiceIndexAllCommentActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("3", more.getStringExtra("shopId"));
        // its best selling services, two of three
        ViewGroup services = first.findViewById(R.id.sli_llService);
        assertEquals(2, services.getChildCount());
        Intent service = tap(services.getChildAt(0));
        assertEquals(ServiceDetailActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("11", service.getStringExtra("goods_id"));
    }

    @Test
    public void aLoginReloadsTheShopsWithoutRepeatingThem() {
        // somewhere else by now: the distances are the server's, from the coordinates sent
        at("22.9220", "113.8870");
        login("13800000002");
        // The login_success broadcast is what makes the fragment reload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("login_success"));
        // The wait needs a new first name as well as rows, because the old rows would already pass
        // a count check.
        waitFor(() -> shops.getChildCount() > 0 && name(0).equals("动力健身中心"));
        // An equal count after the reload shows the new page replaced the old rows rather than
        // being appended to them.
        assertEquals(ShopsState.count("shops", "seller_type", "1"), shops.getChildCount());
        // 0m means the moved coordinates were the ones sent, since the first shop lies at that
        // point.
        assertEquals("松山湖  0m", ((TextView) shops.getChildAt(0).findViewById(R.id.sli_tvDistance)).getText().toString());
    }
}
