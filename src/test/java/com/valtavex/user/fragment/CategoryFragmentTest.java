/*
 * Checks the category tree in two hosts: the goods tab of MainActivity, and CategorySearchActivity
 * opened with tag 4 for services. Each host shows its top categories in one row and the chosen
 * one's subcategories in a grid. openFirstSub clicks the grid's first child and returns the intent
 * the host started. For goods that intent opens CategorySecondActivity, and for services it opens
 * ServiceSubCategoryListActivity.
 */
package com.valtavex.user.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.valtavex.user.AppTest;
import com.valtavex.user.CategorySearchActivity;
import com.valtavex.user.CategorySecondActivity;
import com.valtavex.user.MainActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceSubCategoryListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryFragmentTest extends AppTest {

    private static Intent openFirstSub(Activity a) {
        // Callers wait for the grid's text first, so the grid has children when child 0 is
        // clicked.
        ViewGroup grid = a.findViewById(R.id.cateAll_gridviewSubCate);
        grid.getChildAt(0).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theCategoryTabShowsTheGoodsTreeAndOpensASubCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_llGoods).performClick();
        // The grid id gives null until the category tab has its view, so the check tests for null
        // before reading its text.
        waitFor(() -> main.findViewById(R.id.cateAll_gridviewSubCate) != null
                && texts(main.findViewById(R.id.cateAll_gridviewSubCate)).equals("耳机 | 充电宝 | "));
        ViewGroup top = main.findViewById(R.id.categoryAll_llTopCate);
        assertEquals("数码电器 | 服饰鞋包 | 休闲食品 | ", texts(top));
        // Tapping the second top category, 服饰鞋包, refills the grid with T恤 and 运动鞋, whose first
        // cell carries cat_id 21.
        top.getChildAt(1).findViewById(R.id.topCategory_tvCateName).performClick();
        waitFor(() -> texts(main.findViewById(R.id.cateAll_gridviewSubCate)).equals("T恤 | 运动鞋 | "));
        Intent it = openFirstSub(main);
        assertEquals(CategorySecondActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("21", it.getStringExtra("cat_id"));
        assertEquals("T恤", it.getStringExtra("cat_name"));
    }

    @Test
    public void allServiceCategoriesOpenAServiceList() {
        CategorySearchActivity a = Robolectric.buildActivity(CategorySearchActivity.class,
                new Intent().putExtra("tag", "4")).setup().get();
        waitFor(() -> texts(a.findViewById(R.id.cateAll_gridviewSubCate)).equals("川菜 | 火锅 | "));
        assertEquals("美食 | 丽人 | 运动健身 | ", texts(a.findViewById(R.id.categoryAll_llTopCate)));
        Intent it = openFirstSub(a);
        assertEquals(ServiceSubCategoryListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("41", it.getStringExtra("cat_id"));
    }
}
