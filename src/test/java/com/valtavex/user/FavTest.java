package com.valtavex.user;

import static com.valtavex.user.CategoryTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class FavTest extends AppTest {

    /** The favourites of the seed marketer, on the given tab (0 shops, 1 services, 2 goods), once it shows n rows. */
    static ViewGroup tab(FavActivity a, int id, int list, int n) {
        a.findViewById(id).performClick();
        ViewGroup rows = a.findViewById(list);
        waitFor(() -> rows != null && rows.getChildCount() == n);
        return rows;
    }

    static FavActivity open() {
        login("13800000001");
        return Robolectric.buildActivity(FavActivity.class).setup().get();
    }

    /** Taps delete on the row and confirms. */
    static void remove(ViewGroup row, int button) {
        row.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
    }

    @Test
    public void listsFavouriteShopsAndOpensAServiceShop() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvSellerFav, R.id.storeFav_llContent, 1);
        String t = texts(rows);
        assertTrue(t, t.contains("蜀香川味小馆") && t.contains("川菜 火锅 | 东城区") && t.contains("人均¥112.30"));
        rows.getChildAt(0).performClick();
        assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("shopId"));
    }

    @Test
    public void removesAFavouriteShop() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvSellerFav, R.id.storeFav_llContent, 1);
        remove((ViewGroup) rows.getChildAt(0), R.id.favItem_btnDel);
        waitFor(() -> rows.getChildCount() == 0);
        assertTrue(Store.where("collect_shops", "user_id", "1").isEmpty());
    }

    @Test
    public void listsFavouriteServicesAndOpensOne() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvServiceFav, R.id.serviceFav_llContent, 1);
        String t = texts(rows);
        assertTrue(t, t.contains("招牌水煮鱼双人套餐") && t.contains("¥128.00") && t.contains("拼团价:99.00"));
        rows.getChildAt(0).performClick();
        assertEquals("ServiceDetailActivity 9", started(a));
    }

    @Test
    public void removesAFavouriteService() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvServiceFav, R.id.serviceFav_llContent, 1);
        remove((ViewGroup) rows.getChildAt(0), R.id.favGoodItem_btnDel);
        waitFor(() -> Store.where("collect_goods", "goods_id", "9").isEmpty());
        assertEquals("1", Store.where("collect_goods", "user_id", "1").get(0).get("goods_id"));
    }

    @Test
    public void listsFavouriteGoodsAndOpensOne() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvGoodFav, R.id.goodFav_llContent, 1);
        assertTrue(texts(rows).contains("蓝牙降噪耳机"));
        rows.getChildAt(0).performClick();
        assertEquals("TuanGoodDetailActivity 1", started(a));
    }

    @Test
    public void removesAFavouriteGoods() {
        FavActivity a = open();
        ViewGroup rows = tab(a, R.id.fav_tvGoodFav, R.id.goodFav_llContent, 1);
        remove((ViewGroup) rows.getChildAt(0), R.id.favGoodItem_btnDel);
        waitFor(() -> rows.getChildCount() == 0);
        assertEquals("9", Store.where("collect_goods", "user_id", "1").get(0).get("goods_id"));
    }

    @Test
    public void favouritesNeedALogin() {
        FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLapsedLoginLeadsToTheLoginScreen() {
        Global.token = "lapsed";
        FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
        waitFor(() -> Global.token.isEmpty());
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
