/*
 * Checks a shop's home screen against the stub ShopsState: its goods grid and sort tabs, the
 * all-goods and new-goods pages, following, searching inside the shop, the shop profile with its
 * QR code, and sharing. Expected goods lists are built from the store rows by onSale rather than
 * written out. names reads a grid through its adapter, so both sides of each comparison follow the
 * store data.
 */
package com.valtavex.user;

import static com.valtavex.user.goods.TuanGoodDetailTest.sentToWeChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ShopsState;

/** §4 Shops: a shop's home with its three goods tabs, follow, search, profile and QR code, share. */
public class SellerIndexTest extends AppTest {

    /**
     * Builds the home screen of the shop with that id.
     */
    static SellerIndexActivity open(String sellerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerIndexActivity.class).putExtra("sellerId", sellerId);
        return Robolectric.buildActivity(SellerIndexActivity.class, intent).setup().get();
    }

    /** The goods names a grid shows, in order, once it has some. */
    static List<String> names(GridView grid) {
        // Waits for at least one item, so an empty grid has to be checked by child count instead.
        // Each name comes from a fresh item view made by the adapter, with outer spaces trimmed.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ListAdapter a = grid.getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            l.add(((TextView) a.getView(i, null, grid).findViewById(R.id.sellerGoodItem_tvGoodName)).getText().toString().trim());
        }
        return l;
    }

    @Test
    public void homeShowsTheShopAndSortsItsGoods() {
        SellerIndexActivity a = open("1");
        GridView grid = a.findViewById(R.id.sellerHome_gridViewGoods);
        // Shop 1's item names carry a prefix, and the default order is checked as a whole.
        assertEquals("[自营   有线入耳式耳机, 自营   20000毫安充电宝, 自营   蓝牙降噪耳机, 自营   高山乌龙茶250克]", names(grid).toString());
        assertEquals("优享自营旗舰店", ((TextView) a.findViewById(R.id.sellerIndex_tvSellerName)).getText().toString());
        assertEquals("0\n粉丝人数", ((TextView) a.findViewById(R.id.sellerIndex_tvFavQty)).getText().toString());

        a.findViewById(R.id.sellerHome_tvNew).performClick();
        // The new tab puts the newest goods first.
        waitFor(() -> names(grid).get(0).endsWith("高山乌龙茶250克"));
        a.findViewById(R.id.sellerHome_tvPrice).performClick();   // first tap: cheapest first
        waitFor(() -> names(grid).get(0).endsWith("有线入耳式耳机") && names(grid).get(1).endsWith("20000毫安充电宝"));
        a.findViewById(R.id.sellerHome_tvPrice).performClick();   // second tap: dearest first
        waitFor(() -> names(grid).get(0).endsWith("蓝牙降噪耳机"));
        // Sorting changes only the order, and all four goods stay.
        assertEquals(4, grid.getAdapter().getCount());

        // After the dearest-first sort the first item is goods 1.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(TuanGoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("goods_id"));

        // Taking all of shop 1's goods off sale in the store and reloading must leave the grid
        // empty, which names cannot check because it waits for items.
        ShopsState.rows("goods", "shop_id", "1").forEach(g -> g.put("is_on_sale", "0"));
        a.findViewById(R.id.sellerHome_tvNew).performClick();
        waitFor(() -> grid.getChildCount() == 0);
    }

    @Test
    public void allGoodsAndNewGoodsTabs() {
        SellerIndexActivity a = open("2");
        a.findViewById(R.id.sellerIndex_llAllGoods).performClick();
        // Shop 2's all-goods page is ordered by sales, highest first.
        assertEquals(onSale(null, "sales").toString(), names(a.findViewById(R.id.sellerGoods_gridViewGoods)).toString());
        a.findViewById(R.id.sellerIndex_llNew).performClick();
        // The new-goods page is the third page of the pager.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.sellerIndex_viewpager)).getCurrentItem());
        assertEquals(onSale("is_new", "add_time").toString(), names(a.findViewById(R.id.sellerNew_gridViewGoods)).toString());
    }

    /** The names of shop 2's goods on sale (its goods 8 is not) with the flag set (null: all), highest `by` first, as the store holds them. */
    static List<String> onSale(String flag, String by) {
        List<Map<String, Object>> goods = ShopsState.rows("goods", "shop_id", "2");
        // && binds tighter than ||, so a row is dropped when it is not on sale, or when a flag is
        // given and that flag is not "1"; with flag null only the sale check applies.
        goods.removeIf(g -> !"1".equals(g.get("is_on_sale")) || flag != null && !"1".equals(g.get(flag)));
        // Sorting on the negated number puts the highest first: sales of 5 and 12 give keys -5 and
        // -12, so 12 comes first. Equal values keep store order because List.sort is stable, and a
        // non-numeric value throws NumberFormatException.
        goods.sort(java.util.Comparator.comparingDouble(g -> -Double.parseDouble(g.get(by).toString())));
        List<String> l = new ArrayList<>();
        goods.forEach(g -> l.add(g.get("goods_name").toString()));
        return l;
    }

    @Test
    public void followAndUnfollowTheShop() {
        SellerIndexActivity a = open("1");
        a.findViewById(R.id.sellerIndex_llFav).performClick();
        // Following while logged out sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        login("13800000002");
        a = open("1");
        // a is reassigned above and is not effectively final, so the lambdas below capture these
        // two views instead.
        TextView fans = a.findViewById(R.id.sellerIndex_tvFavQty), name = a.findViewById(R.id.sellerIndex_tvSellerName);
        // The fan count is read only after the shop has loaded.
        waitFor(() -> name.getText().toString().equals("优享自营旗舰店"));
        assertTrue(fans.getText().toString().startsWith("0"));
        a.findViewById(R.id.sellerIndex_llFav).performClick();
        // Each tap toggles: after following there is one collect_shops row for shop 1, and after
        // unfollowing there is none.
        waitFor(() -> fans.getText().toString().startsWith("1"));
        assertEquals(1, ShopsState.count("collect_shops", "shop_id", "1"));
        a.findViewById(R.id.sellerIndex_llFav).performClick();
        waitFor(() -> fans.getText().toString().startsWith("0"));
        assertEquals(0, ShopsState.count("collect_shops", "shop_id", "1"));
    }

    @Test
    public void searchInsideTheShop() {
        SellerIndexActivity a = open("1");
        EditText key = a.findViewById(R.id.sellerIndex_etSearchKey);
        key.setText("耳机");
        // Sending from the keyboard's action runs the shop search.
        key.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        SellerIndexSearchResultActivity result = next(a, SellerIndexSearchResultActivity.class);
        GridView grid = result.findViewById(R.id.sellerIndexSearchResult_gridView);
        waitFor(() -> grid.getChildCount() == 2);
        // each goods with its name and price; the 赚 row is for marketers only
        String shown = texts(grid);
        assertTrue(shown, shown.contains("有线入耳式耳机") && shown.indexOf("有线入耳式耳机") < shown.indexOf("蓝牙降噪耳机") && shown.contains("¥") && !shown.contains("赚"));

        key.setText("");
        // Searching with an empty key only toasts the field's hint.
        a.findViewById(R.id.sellerIndex_imgSearch).performClick();
        assertEquals(key.getHint().toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOpensTheShopQrCode() {
        SellerIndexActivity a = open("2");
        a.findViewById(R.id.sellerIndex_tvSellerInfo).performClick();
        SellerInfoActivity info = next(a, SellerInfoActivity.class);
        waitFor(() -> texts(info.getWindow().getDecorView()).contains("东莞优选百货"));
        String shown = texts(info.getWindow().getDecorView());
        // The opening date is formatted as yyyy-MM-dd in the default time zone.
        assertTrue(shown, shown.contains("服饰与零食，本地发货。") && shown.contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(1706745600000L))));
        // The profile's three counts, for all goods, new goods and goods with group_status set,
        // must match the sizes of onSale's lists; the sort key orders a list but does not change
        // its size.
        assertEquals(onSale(null, "sales").size() + " " + onSale("is_new", "sales").size() + " " + onSale("group_status", "sales").size(),
                ((TextView) info.findViewById(R.id.sellerInfo_tvAllGoodQty)).getText() + " " + ((TextView) info.findViewById(R.id.sellerInfo_tvNewGood)).getText()
                        + " " + ((TextView) info.findViewById(R.id.sellerInfo_tvPromotGoodQty)).getText());

        info.findViewById(R.id.sellerInfo_rlCode).performClick();
        StoreCodeActivity code = next(info, StoreCodeActivity.class);
        assertEquals("东莞优选百货", ((TextView) code.findViewById(R.id.storeCode_tvStoreName)).getText().toString());
        // The QR image path is passed on in the storeCode extra.
        assertEquals("data/images/shopcode/2.png", code.getIntent().getStringExtra("storeCode"));
    }

    @Test
    public void shareWaitsForTheShopThenOffersWeChat() {
        SellerIndexActivity unknown = open("99");
        // An unknown shop leaves the share data unfilled, so tapping share only toasts.
        waitFor(() -> "店铺不存在".equals(ShadowToast.getTextOfLatestToast()));
        unknown.findViewById(R.id.sellerIndex_imgShare).performClick();
        assertEquals("店铺信息不全", ShadowToast.getTextOfLatestToast());

        SellerIndexActivity a = open("1");
        // Sharing is offered once the shop has loaded and its title is set.
        waitFor(() -> a.shareModel.getTitle().equals("优享自营旗舰店"));
        a.findViewById(R.id.sellerIndex_imgShare).performClick();
        android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.share_llWxChat).performClick();
        sentToWeChat();
        ShadowLog.clear();
        pop.getContentView().findViewById(R.id.share_llWxTimeLine).performClick();
        sentToWeChat();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hide_share_dialog"));
        waitFor(() -> !pop.isShowing());
        // The broadcast closes the popup, and afterwards no receiver for that action is still
        // registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("hide_share_dialog")).isEmpty());
    }
}
