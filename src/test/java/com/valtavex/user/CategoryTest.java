/*
 * Tests the category browsing screens through grid helpers that read item texts straight from the
 * adapter rather than from laid-out children. item() binds one position, all() joins every bound
 * item into one string, ordered() compares first occurrences in that string, and indexOf() finds a
 * position once a text appears. started() takes the next started activity and formats its short
 * class name with its goods_id. The tests check that each sort tab reorders the same goods, that a
 * sub-category opens the second screen with its id and name, and that repeated taps on sales and
 * price reverse the order.
 */
package com.valtavex.user;

import static com.valtavex.user.goods.TuanGoodDetailTest.firstImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CategoryTest extends AppTest {

    /** The texts of a grid's item at this position, as its adapter binds it ("" while it has none there). */
    static String item(GridView grid, int i) {
        // getView with a null convertView binds an item even before the grid is laid out, and the
        // bounds check returns "" instead of throwing while the adapter is missing or shorter than
        // i.
        return grid.getAdapter() == null || grid.getAdapter().getCount() <= i ? "" : texts(grid.getAdapter().getView(i, null, grid));
    }

    /** The position of the first item showing the text, once there is one. */
    static int indexOf(GridView grid, String text) {
        // The scan below has no upper bound and item() returns "" past the end, so this wait
        // guarantees a match exists before the loop starts.
        waitFor(() -> all(grid).contains(text));
        int i = 0;
        while (!item(grid, i).contains(text)) {
            i++;
        }
        return i;
    }

    /** Whether the grid shows these texts in this order. */
    static boolean ordered(GridView grid, String... texts) {
        String all = all(grid);
        for (int i = 0; i < texts.length; i++) {
            // For ordered(g, "A", "B") with all = "xBxA", indexOf("A") is 3 and indexOf("B") is 1,
            // and 3 > 1 gives false; a text that is missing altogether also gives false.
            if (!all.contains(texts[i]) || i > 0 && all.indexOf(texts[i - 1]) > all.indexOf(texts[i])) {
                return false;
            }
        }
        return true;
    }

    static String all(GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            b.append(item(grid, i));
        }
        return b.toString();
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The greedy regex drops everything up to the last dot, so ".goods.TuanGoodDetailActivity"
        // becomes "TuanGoodDetailActivity" and the result reads like "TuanGoodDetailActivity 1".
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("goods_id");
    }

    @Test
    public void browsesATopCategoryByTabOpensSubCategoriesAndSlides() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("parent_id", "1");
        CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        GridView goods = a.findViewById(R.id.category_gvGoods);
        // This is the default order; the hot and special tabs below each put the same three goods
        // in a different order.
        waitFor(() -> ordered(goods, "蓝牙降噪耳机", "20000毫安充电宝", "有线入耳式耳机"));
        a.findViewById(R.id.category_tvHot).performClick();
        waitFor(() -> ordered(goods, "有线入耳式耳机", "20000毫安充电宝", "蓝牙降噪耳机"));
        a.findViewById(R.id.category_tvTe).performClick();
        waitFor(() -> ordered(goods, "有线入耳式耳机", "蓝牙降噪耳机", "20000毫安充电宝"));
        ViewPager nav = a.findViewById(R.id.categoryViewPagerCates);
        waitFor(() -> nav.getChildCount() > 0);
        GridView page = (GridView) nav.getChildAt(0);
        View charger = page.getAdapter().getView(1, null, page);
        // Position 1 on the first navigation page is the charger sub-category, so the started
        // intent must carry cat_id 12 and its name.
        page.performItemClick(charger, 1, 1);
        Intent second = shadowOf(a).getNextStartedActivity();
        assertEquals("12", second.getStringExtra("cat_id"));
        assertEquals("充电宝", second.getStringExtra("cat_name"));
        View banner = a.findViewById(R.id.category_banner);
        waitFor(() -> firstImage(banner) != null);
        firstImage(banner).performClick();
        assertEquals("TuanGoodDetailActivity 1", started(a));
    }

    @Test
    public void sortsASubCategoryBySalesAndPriceAndOpensAGoods() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategorySecondActivity.class)
                .putExtra("cat_id", "11").putExtra("cat_name", "耳机");
        CategorySecondActivity a = Robolectric.buildActivity(CategorySecondActivity.class, intent).setup().get();
        GridView goods = a.findViewById(R.id.categorySecond_gvGoodsBox);
        waitFor(() -> ordered(goods, "蓝牙降噪耳机", "有线入耳式耳机"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("耳机"));
        a.findViewById(R.id.categorySecond_tvVolume).performClick();
        waitFor(() -> ordered(goods, "有线入耳式耳机", "蓝牙降噪耳机"));
        // A second tap on the sales tab reverses the order and restores the initial one.
        a.findViewById(R.id.categorySecond_tvVolume).performClick();
        waitFor(() -> ordered(goods, "蓝牙降噪耳机", "有线入耳式耳机"));
        a.findViewById(R.id.categorySecond_llPriceSort).performClick();
        waitFor(() -> ordered(goods, "¥19.90", "¥159.00"));
        a.findViewById(R.id.categorySecond_llPriceSort).performClick();
        waitFor(() -> ordered(goods, "¥159.00", "¥19.90"));
        int i = indexOf(goods, "蓝牙降噪耳机");
        goods.getAdapter().getView(i, null, goods).performClick();
        // peekNextStartedActivity reads the component without consuming the intent, and
        // getNextStartedActivity then consumes the same intent to read goods_id.
        assertEquals(TuanGoodDetailActivity.class.getName() + " 1",
                shadowOf(a).peekNextStartedActivity().getComponent().getClassName() + " " + shadowOf(a).getNextStartedActivity().getStringExtra("goods_id"));
    }
}
