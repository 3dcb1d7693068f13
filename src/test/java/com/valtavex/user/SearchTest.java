/*
 * Checks the keyword screen and the result screen against the stub Store. The keyword screen hands
 * a term to SearchResultActivity in the perviou extra. The result screen lists matching goods in a
 * grid, loads further pages on scroll and records each search in the keywords table.
 */
package com.valtavex.user;

import static com.valtavex.user.CategoryTest.started;
import static com.valtavex.user.CategoryTest.indexOf;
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

    /**
     * Builds the result screen directly, with the term in the same extra the keyword screen uses.
     */
    static SearchResultActivity results(String term) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("perviou", term);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    @Test
    public void searchesATypedOrHotKeywordAndKeepsTheHistory() {
        SearchKeyActivity a = Robolectric.buildActivity(SearchKeyActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The hot keywords have loaded once they show in this order.
        waitFor(() -> texts(root).contains("耳机 | T恤 | 火锅"));
        ((EditText) a.findViewById(R.id.search_etInput)).setText("坚果");
        a.findViewById(R.id.search_imgSearch).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals("坚果", search.getStringExtra("perviou"));
        // A searched term joins the history, and the delete icon clears it.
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
        int wired = indexOf(grid, "有线入耳式耳机");
        assertTrue(wired < indexOf(grid, "蓝牙降噪耳机"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("没有更多内容了"));
        // The store's count for the term reads 31 once this search has run.
        assertEquals("31", Store.find("keywords", "keyword", "耳机").get("count"));
        grid.getAdapter().getView(wired, null, grid).performClick();
        // started gives the started screen's class and goods id; service goods open
        // ServiceDetailActivity instead.
        assertEquals("TuanGoodDetailActivity 7", started(a));
        ((EditText) a.findViewById(R.id.search_result_etinput)).setText("火锅");
        // Searching again from the result screen refills the same grid.
        a.findViewById(R.id.search_result_llsearch).performClick();
        int i = indexOf(grid, "麻辣火锅4人餐");
        grid.getAdapter().getView(i, null, grid).performClick();
        assertEquals("ServiceDetailActivity 10", started(a));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        // Nine copies of goods 7 that differ only in name join the existing earphones, making 11
        // matches, so a first page of 10 leaves one for the next.
        for (int i = 0; i < 9; i++) {   // 11 earphones: one more than a page
            java.util.Map<String, Object> g = new java.util.HashMap<>(Store.find("goods", "goods_id", "7"));
            g.put("goods_name", "耳机" + i);
            Store.insert("goods", "goods_id", g);
        }
        SearchResultActivity a = results("耳机");
        GridView grid = a.findViewById(R.id.searchResult_gvShowResult);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
        android.widget.ScrollView sv = a.findViewById(R.id.searchResult_svMain);
        // Scrolling to the bottom of the content asks for the next page.
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
        waitFor(() -> grid.getAdapter().getCount() == 11);
        assertTrue(texts(a.getWindow().getDecorView()).contains("没有更多内容了"));
    }

    @Test
    public void tellsWhenNothingIsFound() {
        SearchResultActivity a = results("电视机");
        // A term with no match shows the tips view instead of results.
        waitFor(() -> a.findViewById(R.id.search_result_llTips).getVisibility() == View.VISIBLE);
    }
}
