/*
 * Tests the home tab of MainActivity, opened after a fixed city and position are set. Every test
 * starts with the first page of hot goods loaded. The tests check that the nav tiles, posters, hot
 * goods and banner start the expected screens with the expected extras. Other tests cover the
 * hot-goods pages that load on scrolling and locating through the permission or by hand after a
 * refusal. One test covers a login broadcast that reloads the page. The helpers tap, grid and
 * clickText find views by the text or position they show.
 */
package com.valtavex.user.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavex.user.AppTest;
import com.valtavex.user.CategoryActivity;
import com.valtavex.user.CategorySearchActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.MainActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceCate2Activity;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.SpecialOfferActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTest {
    /**
     * The activity built in openHome; each test gets a fresh one.
     */
    private MainActivity main;
    /**
     * Container of hot-goods pages, one child per page loaded.
     */
    private LinearLayout hot;

    @Before
    public void openHome() {
        Global.city = "南城区";
        Global.latitude = "23.027151";
        Global.longitude = "113.758409";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        hot = main.findViewById(R.id.home_llHot);
        // Waits for the first hot-goods page, so each test starts with exactly one page.
        waitFor(() -> hot.getChildCount() == 1);
    }

    /** Taps the tile with this name and gives the intent it started. */
    private Intent tap(int row, String name) {
        ViewGroup tiles = main.findViewById(row);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Matching the name followed by " |" keeps a tile from matching a longer name that
            // starts with the same words.
            if (texts(tiles.getChildAt(i)).startsWith(name + " |")) {
                tiles.getChildAt(i).performClick();
                // getNextStartedActivity removes the intent from the queue, so each tap reads only
                // its own.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no tile " + name + " in " + texts(tiles));
    }

    private static void assertOpens(Class<?> screen, String key, String value, Intent it) {
        assertEquals(screen.getName(), it.getComponent().getClassName());
        assertEquals(value, it.getStringExtra(key));
    }

    private GridView grid(int index) {
        // Each child of hot is one page holding its own grid; index 0 is the first page, with six
        // goods.
        return ((ViewGroup) hot.getChildAt(index)).findViewById(R.id.home_gvHot);
    }

    @Test
    public void homeShowsTheServersPageAndEachItemOpensItsScreen() {
        assertTrue(texts(main.findViewById(R.id.home_llNavGoods1)).startsWith("数码 | 服饰 | 食品 | 9.9包邮 |"));
        assertTrue(texts(main.findViewById(R.id.home_llNavService)).endsWith("一元服务 | 全部分类 | "));
        assertTrue(texts(main.findViewById(R.id.home_llAdlist)).startsWith("  自营   蓝牙降噪耳机 | 主"));
        assertOpens(CategoryActivity.class, "parent_id", "2", tap(R.id.home_llNavGoods1, "服饰"));
        assertOpens(SpecialOfferActivity.class, "tag", "good_19_9", tap(R.id.home_llNavGoods1, "19.9特惠"));
        // Logged out, 砍价免费拿 leads to LoginActivity instead of the bargain list.
        assertEquals(LoginActivity.class.getName(), tap(R.id.home_llNavGoods1, "砍价免费拿").getComponent().getClassName());
        assertOpens(CategorySearchActivity.class, "tag", "1", tap(R.id.home_llNavGoods1, "全部分类"));
        assertOpens(ServiceCate2Activity.class, "parent_id", "5", tap(R.id.home_llNavService, "丽人"));
        assertOpens(SpecialOfferActivity.class, "tag", "service_1", tap(R.id.home_llNavService, "一元服务"));
        assertOpens(CategorySearchActivity.class, "tag", "4", tap(R.id.home_llNavService, "全部分类"));

        ((ViewGroup) main.findViewById(R.id.home_llAdlist)).getChildAt(1).performClick();
        assertOpens(TuanGoodDetailActivity.class, "goods_id", "3", shadowOf(main).getNextStartedActivity());
        // hot goods, best selling first
        waitFor(() -> grid(0).getChildCount() == 6);
        assertTrue(texts(grid(0).getChildAt(0)).contains("纯棉圆领T恤"));
        grid(0).getChildAt(1).performClick();
        assertOpens(TuanGoodDetailActivity.class, "goods_id", "5", shadowOf(main).getNextStartedActivity());
        // the banner's listener (its pager hands the tapped page): the second slide is a service
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The listener is called directly with position 1, the second slide; the view argument is
        // passed as null.
        home.OnBannerClick(null, 1);
        assertOpens(ServiceDetailActivity.class, "goods_id", "9", shadowOf(main).getNextStartedActivity());
    }

    private void scrollToEnd() {
        ScrollView sv = main.findViewById(R.id.home_svMain);
        // Scrolling only reaches the bottom once the content is taller than the view, hence the
        // wait.
        waitFor(() -> sv.getChildAt(0).getHeight() > sv.getHeight());
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
    }

    @Test
    public void scrollingToTheEndLoadsMoreHotGoodsUntilNoneAreLeft() {
        scrollToEnd();
        waitFor(() -> hot.getChildCount() == 2);
        // The second page holds a single item, 高山乌龙茶250克.
        assertEquals(1, grid(1).getAdapter().getCount());
        assertTrue(texts(hot.getChildAt(1)).contains("高山乌龙茶250克"));
        scrollToEnd();
        waitFor(() -> "没有更多信息".equals(ShadowToast.getTextOfLatestToast()));
        // When no goods are left, the toast appears and no third page is added.
        assertEquals(2, hot.getChildCount());
    }

    @Test
    public void locatingAsksForThePermissionThenStartsTheLocationService() {
        TextView label = main.findViewById(R.id.home_tvLocation);
        assertEquals("南城区", label.getText().toString());
        main.findViewById(R.id.home_llLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // granted: MainActivity has both tabs locate again; the device's fix comes from AMap (host)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the handler directly after the permission is granted
        // on the shadow.
        main.onRequestPermissionsResult(1003, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("定位中", label.getText().toString());
        assertEquals("定位中", ((TextView) main.findViewById(R.id.nearbyStore_tvLocation)).getText().toString());
    }

    @Test
    public void afterARefusalTheAreaIsPickedByHand() {
        // With a rationale due, the tap takes the refusal path and shows the area picker instead
        // of asking again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        main.findViewById(R.id.home_llLocation).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定"));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's content view holds the wheels, and the county wheel is the third child of
        // the second group; this depends on the dialog's view layout.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        NumberPicker county = (NumberPicker) ((ViewGroup) wheels.getChildAt(1)).getChildAt(2);
        // preset on 东莞's 常平镇; the user turns to 虎门镇
        assertEquals("常平镇", county.getDisplayedValues()[county.getValue()]);
        // setValue takes an index into the displayed values, so the index of 虎门镇 is looked up
        // first.
        county.setValue(java.util.Arrays.asList(county.getDisplayedValues()).indexOf("虎门镇"));
        clickText(picker.getWindow().getDecorView(), "确定");
        assertEquals("虎门镇", ((TextView) main.findViewById(R.id.home_tvLocation)).getText().toString());
        // Confirming writes the chosen county to both the label and Global.city.
        assertEquals("虎门镇", Global.city);
    }

    /**
     * Walks the view tree depth-first and clicks every TextView whose text equals the given text,
     * not only the first.
     */
    private static void clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickText(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    @Test
    public void aLoginReloadsTheHomeWithoutRepeatingTheHotGoods() {
        login("13800000001");
        // The login_success broadcast makes the home page load again with the logged-in token.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("login_success"));
        // posters show the commission to a marketer once the page is reloaded
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.home_llAdlist)).getChildAt(0)
                .findViewById(R.id.homePoster_llEarn).getVisibility() == View.VISIBLE);
        waitFor(() -> hot.getChildCount() > 0);
        // After the reload there is still one hot-goods page, so reloading replaces the list
        // instead of appending to it.
        assertEquals(1, hot.getChildCount());
    }
}
