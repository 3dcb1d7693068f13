/*
 * Tests the three favourites tabs (shops, services, goods) for user 1 against the collect_shops
 * and collect_goods tables. open() logs in and starts the screen. tab() taps a tab and waits until
 * its list view exists and holds the wanted row, since lists fill in after a request. row() finds
 * the first child whose texts contain a string, remove() taps a row's delete button and confirms
 * the dialog, and collected() checks whether user 1 still has a favourite with that id. The tests
 * open and remove each kind, load a second page of shops, and send a missing or rejected login to
 * LoginActivity.
 */
package com.valtavex.user;

import static com.valtavex.user.CategoryTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class FavTest extends AppTest {

    static FavActivity open() {
        login("13800000001");
        return Robolectric.buildActivity(FavActivity.class).setup().get();
    }

    /** The list of a tab once it shows the row with this text. */
    static ViewGroup tab(FavActivity a, int id, int list, String text) {
        a.findViewById(id).performClick();
        // findViewById can return null until the tab's list is inflated, so that is checked before
        // row() reads its children.
        waitFor(() -> a.findViewById(list) != null && row(a.findViewById(list), text) != null);
        return a.findViewById(list);
    }

    static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        // Returns null when no row matches, so callers can use it both to find a row and to wait
        // for one to go away.
        return null;
    }

    /** Taps delete on the row and confirms. */
    static void remove(View row, int button) {
        row.findViewById(button).performClick();
        // The confirm button is taken from the latest dialog, so the delete confirmation must be
        // the most recent dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
    }

    static boolean collected(String table, String key, String id) {
        // Only user 1's rows are scanned, which is the account open() logs in.
        return Store.where(table, "user_id", "1").stream().anyMatch(c -> id.equals(c.get(key)));
    }

    @Test
    public void listsFavouriteShopsAndOpensAServiceOrAGoodsShop() {
        // Adds shop 1 for user 1, so the tab holds both shop 3, a service shop, and shop 1, a
        // goods shop; the row is wrapped in a HashMap because Map.of gives an immutable map.
        Store.insert("collect_shops", "rec_id", new java.util.HashMap<>(java.util.Map.of("user_id", "1", "shop_id", "1", "add_time", "1735689600")));
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvSellerFav, R.id.storeFav_llContent, "蜀香川味小馆");
        View shop = row(rows, "蜀香川味小馆");
        String t = texts(shop);
        assertTrue(t, t.contains("川菜 火锅 | 东城区") && t.contains("人均¥112.30"));
        shop.performClick();
        // Shop 3 opens with a shopId extra, while shop 1 opens SellerIndexActivity with sellerId,
        // so the two kinds of shop lead to different screens.
        assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("shopId"));
        row(rows, "优享自营旗舰店").performClick();
        assertEquals("1", next(a, SellerIndexActivity.class).getIntent().getStringExtra("sellerId"));
    }

    @Test
    public void pullingUpAddsTheNextPageOfShops() {
        // The ten inserted rows plus the seeded shop make eleven, one more than the first page of
        // 10 asserted below.
        for (int i = 0; i < 10; i++) {
            Store.insert("collect_shops", "rec_id", new java.util.HashMap<>(java.util.Map.of("user_id", "1", "shop_id", "1", "add_time", "1735689600")));
        }
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvSellerFav, R.id.storeFav_llContent, "优享自营旗舰店");
        assertEquals(10, rows.getChildCount());
        ((View) rows.getParent()).scrollTo(0, rows.getHeight());
        // The parent is scrolled to the end of the list before the pull-up gesture, which asks for
        // the next page.
        com.valtavex.user.goods.TuanGoodDetailTest.pullUp(a.findViewById(R.id.storeFav_pcfContent));
        waitFor(() -> rows.getChildCount() == 11);
    }

    @Test
    public void removesAFavouriteShop() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvSellerFav, R.id.storeFav_llContent, "蜀香川味小馆");
        remove(row(rows, "蜀香川味小馆"), R.id.favItem_btnDel);
        waitFor(() -> row(rows, "蜀香川味小馆") == null);
        assertTrue(!collected("collect_shops", "shop_id", "3"));
    }

    @Test
    public void listsFavouriteServicesAndOpensOne() {
        FavActivity a = open();
        View service = row(tab(a, R.id.fav_tvServiceFav, R.id.serviceFav_llContent, "招牌水煮鱼双人套餐"), "招牌水煮鱼双人套餐");
        String t = texts(service);
        assertTrue(t, t.contains("¥128.00") && t.contains("拼团价:99.00"));
        service.performClick();
        assertEquals("ServiceDetailActivity 9", started(a));
    }

    @Test
    public void removesAFavouriteService() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvServiceFav, R.id.serviceFav_llContent, "招牌水煮鱼双人套餐");
        remove(row(rows, "招牌水煮鱼双人套餐"), R.id.favGoodItem_btnDel);
        // The service and the goods share collect_goods, so removing goods 9 must leave goods 1 in
        // place.
        waitFor(() -> !collected("collect_goods", "goods_id", "9"));
        assertTrue(collected("collect_goods", "goods_id", "1"));
    }

    @Test
    public void listsFavouriteGoodsAndOpensOne() {
        FavActivity a = open();
        row(tab(a, R.id.fav_tvGoodFav, R.id.goodFav_llContent, "蓝牙降噪耳机"), "蓝牙降噪耳机").performClick();
        assertEquals("TuanGoodDetailActivity 1", started(a));
    }

    @Test
    public void removesAFavouriteGoods() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvGoodFav, R.id.goodFav_llContent, "蓝牙降噪耳机");
        remove(row(rows, "蓝牙降噪耳机"), R.id.favGoodItem_btnDel);
        waitFor(() -> row(rows, "蓝牙降噪耳机") == null);
        assertTrue(!collected("collect_goods", "goods_id", "1") && collected("collect_goods", "goods_id", "9"));
    }

    @Test
    public void favouritesNeedALogin() {
        // No token at all: the screen starts login and finishes without waiting on a request.
        FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLapsedLoginLeadsToTheLoginScreen() {
        // A token that the server rejects: the screen clears Global.token and only then starts the
        // login screen, hence the two waits.
        Global.token = "lapsed";
        FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
        waitFor(() -> Global.token.isEmpty());
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
