package com.valtavex.user;

import static com.valtavex.user.CategoryTest.item;
import static com.valtavex.user.CategoryTest.started;
import static com.valtavex.user.CategoryTest.waitForItems;
import static com.valtavex.user.goods.TuanGoodDetailTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

public class SearchTest extends AppTest {

    static SearchResultActivity results(String term) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("perviou", term);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    @Test
    public void searchesATypedOrHotKeywordAndKeepsTheHistory() {
        SearchKeyActivity a = Robolectric.buildActivity(SearchKeyActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("耳机 | T恤 | 火锅"));
        ((EditText) a.findViewById(R.id.search_etInput)).setText("坚果");
        a.findViewById(R.id.search_imgSearch).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals("坚果", search.getStringExtra("perviou"));
        waitFor(() -> find(a.findViewById(R.id.search_flhistory), "坚果") != null);
        find(a.findViewById(R.id.search_flHot), "火锅").performClick();
        assertEquals("火锅", shadowOf(a).getNextStartedActivity().getStringExtra("perviou"));
        a.findViewById(R.id.search_imgdelcently).performClick();
        assertNull(find(a.findViewById(R.id.search_flhistory), "坚果"));
    }

    @Test
    public void showsTheResultsOfATermAndCountsIt() {
        SearchResultActivity a = results("耳机");
        GridView grid = a.findViewById(R.id.searchResult_gvShowResult);
        waitForItems(grid, 2);
        assertTrue(item(grid, 0).contains("有线入耳式耳机"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("没有更多内容了"));
        assertEquals("31", Store.find("keywords", "keyword", "耳机").get("count"));
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("TuanGoodDetailActivity 1", started(a));
        ((EditText) a.findViewById(R.id.search_result_etinput)).setText("火锅");
        a.findViewById(R.id.search_result_llsearch).performClick();
        waitFor(() -> item(grid, 0).contains("麻辣火锅4人餐"));
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("ServiceDetailActivity 10", started(a));
    }

    @Test
    public void tellsWhenNothingIsFound() {
        SearchResultActivity a = results("电视机");
        waitFor(() -> a.findViewById(R.id.search_result_llTips).getVisibility() == View.VISIBLE);
    }
}
