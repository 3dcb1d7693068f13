/*
 * Drives the second-level service category screen and the sub-category list under Robolectric,
 * against the stub server's seeded categories, shops and goods. The open helper builds the
 * category activity with a parent_id extra and hands waitFor a check that the loading view is
 * gone, so each test reads a settled layout. Tests assert which shops and services appear, in what
 * order, and which activity and extras a tap starts. The click helper searches a view tree for a
 * labelled TextView and presses it, which the area-picker test uses on a dialog window.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** §12 A main category of local services and the services of a sub-category. */
public class ServiceCategoryTest extends AppTest {

    /**
     * Tests pass "4" as a category that has content. The activity is returned once the loading
     * view is GONE, which is the only sign of a finished first load that the helper checks.
     */
    static ServiceCate2Activity open(String parentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceCate2Activity.class).putExtra("parent_id", parentId);
        ServiceCate2Activity a = Robolectric.buildActivity(ServiceCate2Activity.class, intent).setup().get();
        // Reading the shop list before the loading view goes would see it still empty.
        waitFor(() -> a.findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void mainCategoryShowsSubCategoriesAdsAndNearestShopsFirst() {
        ServiceCate2Activity a = open("4");
        LinearLayout shops = a.findViewById(R.id.car_llContent);
        // Exactly two shop rows means the seed's shops for this category all fit on the first
        // page.
        assertEquals(2, shops.getChildCount());
        // The rows are read by position, so the asserts below check the nearest-first order as
        // well as the content.
        String first = texts(shops.getChildAt(0)), second = texts(shops.getChildAt(1));
        assertTrue(first, first.contains("蜀香川味小馆") && first.contains("招牌水煮鱼双人套餐") && first.contains("东城区  3"));
        assertTrue(second, second.contains("渝味老火锅") && second.contains("南城区  1.4km"));
        // This tip only says there are no more pages after the two rows shown.
        assertEquals("没有更多内容了", ((TextView) a.findViewById(R.id.category_tvLoadTips)).getText().toString());
        assertEquals("招牌水煮鱼双人套餐   拼团价¥99.00", ((TextView) a.findViewById(R.id.category_tvxrservicename)).getText().toString());
        assertEquals("牛油火锅双人餐   拼团价¥128.00", ((TextView) a.findViewById(R.id.category_tvcxservicename)).getText().toString());

        // The category pager's first child is cast to the GridView page that holds the
        // sub-categories. Both seeded sub-categories sit on it.
        GridView nav = (GridView) ((ViewGroup) a.findViewById(R.id.serviceCate2_viewpagerCates)).getChildAt(0);
        assertEquals(2, nav.getAdapter().getCount());
        // Position 1 is the second sub-category. Its id and name must reach the sub-category list
        // as cat_id and cat_name.
        nav.performItemClick(nav.getAdapter().getView(1, null, nav), 1, 1);
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceSubCategoryListActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("42", sub.getStringExtra("cat_id"));
        assertEquals("火锅", sub.getStringExtra("cat_name"));

        // A shop row is clickable as a whole and opens the shop page under that shop's id.
        shops.getChildAt(1).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceIndexActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("60", shop.getStringExtra("shopId"));
    }

    @Test
    public void anUnknownCategoryShowsTheErrorPanel() {
        // No category with id "1" is in the seed, so the load fails. The test waits for the error
        // panel to be VISIBLE instead of the loading view to go, which is why it builds the
        // activity itself rather than calling open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceCate2Activity.class).putExtra("parent_id", "1");
        ServiceCate2Activity a = Robolectric.buildActivity(ServiceCate2Activity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.error_llLoad).getVisibility() == View.VISIBLE);
        assertEquals("加载失败，试试刷新页面~", ((TextView) a.findViewById(R.id.error_tvTips)).getText().toString());
    }

    @Test
    public void withoutLocationTheAreaIsPickedByHand() {
        ServiceCate2Activity a = open("4");
        // Location is never granted in this test and the rationale flag is set for fine location,
        // so tapping the area row is expected to fall back to the hand picker instead of locating
        // the user.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        a.findViewById(R.id.serviceCate2_llArea).performClick();
        // the picker reads its areas on a worker, then shows
        waitFor(() -> ShadowDialog.getLatestDialog() != null && click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        // Confirming without changing the selection keeps the picker's default area, which both
        // the label and the static Global.city then hold. Global.city outlives this activity for
        // the rest of the test process.
        assertEquals("常平镇", ((TextView) a.findViewById(R.id.serviceCate2_tvArea)).getText().toString());
        assertEquals("常平镇", Global.city);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the label; Button extends
     * TextView, so buttons match too. It returns performClick's result for that view, or false if
     * none matches. Inside waitFor, the false result keeps the retry going until the dialog's
     * button exists.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search stops at the first hit, so only one view is clicked even if the label
                // repeats.
                if (click(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void subCategoryListsItsServicesNearestFirst() {
        // The sub-category screen is opened directly with the same extras the category screen
        // sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceSubCategoryListActivity.class)
                .putExtra("cat_id", "42").putExtra("cat_name", "火锅");
        ServiceSubCategoryListActivity a = Robolectric.buildActivity(ServiceSubCategoryListActivity.class, intent).setup().get();
        LinearLayout list = a.findViewById(R.id.subcategory_llContent);
        // This screen is not checked through a loading view; two rows is taken as the finished
        // state.
        waitFor(() -> list.getChildCount() == 2);
        String first = texts(list.getChildAt(0)), second = texts(list.getChildAt(1));
        // In this list the group price appears without a currency sign, unlike the category
        // screen's ads.
        assertTrue(first, first.contains("蜀香川味小馆") && first.contains("麻辣火锅4人餐") && first.contains("拼团198.00"));
        assertTrue(second, second.contains("渝味老火锅") && second.contains("南城区1.4km"));
        // Tapping the second row must open the service detail for goods 600.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600", detail.getStringExtra("goods_id"));
    }
}
