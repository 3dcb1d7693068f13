/*
 * Covers a service shop's page and its two list screens, all comments and all services, along with
 * the favourite, call and map-navigation actions. open builds the shop activity from a shopId and
 * waits for the loading view to go. comments gathers the comments on every goods of a shop from
 * ShopsState, and two tests derive the expected counts and average score from it instead of using
 * fixed numbers. Permissions, the GPS provider and whether an intent can be resolved are set
 * through Robolectric shadows in the tests that need them.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ShopsState;

/** §12 A service shop's page: its services, comments, nearby services, favourite, call and navigation. */
public class ServiceIndexTest extends AppTest {

    static ServiceIndexActivity open(String shopId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceIndexActivity.class).putExtra("shopId", shopId);
        ServiceIndexActivity a = Robolectric.buildActivity(ServiceIndexActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        return a;
    }

    /** The comments on a shop's goods, as the store holds them. */
    static List<Map<String, Object>> comments(String shopId) {
        // The shop's goods are walked in stored order and each one's comments appended, so a shop
        // with no goods gives an empty list.
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : ShopsState.rows("goods", "shop_id", shopId)) {
            l.addAll(ShopsState.rows("comments", "goods_id", g.get("goods_id").toString()));
        }
        return l;
    }

    @Test
    public void shopPageShowsServicesCommentsAndNearby() {
        ServiceIndexActivity a = open("3");
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("蜀香川味小馆") && shown.contains("人均¥112.30") && shown.contains("东莞市东城区东纵路18号"));
        assertEquals("服务项目（3）", ((TextView) a.findViewById(R.id.serviceIndex_tvServiceItemQty)).getText().toString());
        // The single-person service must be listed before the pair set in the service items.
        assertTrue(shown, shown.indexOf("川味小炒单人餐") < shown.indexOf("招牌水煮鱼双人套餐"));
        // the comments on the shop's goods, their average score, the two latest shown
        List<Map<String, Object>> said = comments("3");
        // Sums comment_rank over the shop's comments; the screen must show the mean to one
        // decimal, e.g. ranks 5 and 4 give 9 / 2 = 4.5 and the text "4.5分".
        double ranks = 0;
        for (Map<String, Object> c : said) {
            ranks += Double.parseDouble(c.get("comment_rank").toString());
        }
        assertEquals("用户评价（" + said.size() + "）", ((TextView) a.findViewById(R.id.serviceIndex_tvUserCommentQty)).getText().toString());
        assertEquals(String.format("%.1f分", ranks / said.size()), ((TextView) a.findViewById(R.id.serviceindex_tvCommentScore)).getText().toString());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.serviceindex_llComment)).getChildCount());
        assertTrue(shown, shown.contains("周末人多，要等位。") && !shown.contains("鱼片嫩滑"));
        // nearby: the nearest other shop's service first
        LinearLayout nearby = a.findViewById(R.id.serviceindex_llNearby);
        // The nearby list holds three services, the one from the nearest other shop first.
        assertEquals(3, nearby.getChildCount());
        assertTrue(texts(nearby.getChildAt(0)).contains("牛油火锅双人餐"));

        // A nearby row opens the service detail for goods 600, and the first of the shop's own
        // items opens goods 11.
        nearby.getChildAt(0).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600", detail.getStringExtra("goods_id"));
        ((LinearLayout) a.findViewById(R.id.serviceIndex_llItems)).getChildAt(0).performClick();
        assertEquals("11", shadowOf(a).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void favouriteTheShopNeedsLoginThenTogglesOnTheServer() {
        ServiceIndexActivity a = open("3");
        // With no login, the favourite tap starts the login screen instead of toggling anything.
        a.findViewById(R.id.serviceIndex_imgFav).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        login("13800000001");   // follows shop 3 in the seed
        ServiceIndexActivity b = open("3");
        View fav = b.findViewById(R.id.serviceIndex_imgFav);
        // The filled icon shows that the seeded follow was loaded for this user.
        assertEquals(R.drawable.common_icon_faved2, shadowOf(((android.widget.ImageView) fav).getDrawable()).getCreatedFromResId());
        fav.performClick();
        // Each tap toggles the shop's collect_shops rows between one and none, and the icon
        // changes only after the stored state has.
        waitFor(() -> ShopsState.count("collect_shops", "shop_id", "3") == 0);
        waitFor(() -> shadowOf(((android.widget.ImageView) fav).getDrawable()).getCreatedFromResId() == R.drawable.service_index_icon_fav);
        fav.performClick();
        waitFor(() -> ShopsState.count("collect_shops", "shop_id", "3") == 1);
    }

    @Test
    public void allCommentsOfTheShop() {
        ServiceIndexActivity a = open("3");
        a.findViewById(R.id.serviceIndex_llAllComment).performClick();
        ServiceIndexAllCommentActivity all = next(a, ServiceIndexAllCommentActivity.class);
        LinearLayout list = all.findViewById(R.id.serviceallcomment_llContent);
        // The full list is complete once its row count equals the stored comment count for the
        // shop.
        waitFor(() -> list.getChildCount() == comments("3").size());
        int i = 0;
        // The test searches for the row with this comment rather than relying on its position in
        // the list.
        while (!texts(list.getChildAt(i)).contains("鱼片嫩滑，分量足。")) {
            i++;
        }
        View row = list.getChildAt(i);
        String said = texts(row);
        assertTrue(said, said.contains("小羊") && said.contains("谢谢光临，欢迎再来！"));
        // This comment is shown with five star views.
        assertEquals(5, ((LinearLayout) row.findViewById(R.id.goodcommentItem_llStar)).getChildCount());

        // Tapping the row's picture opens the preview with the shop's picture list and a start
        // index.
        row.findViewById(R.id.goodcommentItem_imgCommentPic).performClick();
        Intent preview = shadowOf(all).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("infostr").contains("images/comment/600.jpg"));
        // the preview opens on its picture, after those of the rows above
        int above = 0;
        for (int j = 0; j < i; j++) {
            above += list.getChildAt(j).findViewById(R.id.goodcommentItem_imgCommentPic).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(String.valueOf(above), preview.getStringExtra("index"));
    }

    @Test
    public void aShopWithoutCommentsSaysSo() {
        // Shop 5 has no comments, so the all-comments screen only shows its empty toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceIndexAllCommentActivity.class).putExtra("shopId", "5");
        Robolectric.buildActivity(ServiceIndexAllCommentActivity.class, intent).setup();
        waitFor(() -> "暂无相关信息!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void allServicesOfTheShop() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceIndexAllGoodsActivity.class).putExtra("shopId", "3");
        ServiceIndexAllGoodsActivity all = Robolectric.buildActivity(ServiceIndexAllGoodsActivity.class, intent).setup().get();
        LinearLayout list = all.findViewById(R.id.serviceallgoods_llContent);
        waitFor(() -> list.getChildCount() == 3);
        String first = texts(list.getChildAt(0));
        // The first row shows the service name, its price and the seeded figure 410.
        assertTrue(first, first.contains("川味小炒单人餐") && first.contains("¥39.90") && first.contains("410"));
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(all).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the second row must open the detail for goods 9.
        assertEquals("9", detail.getStringExtra("goods_id"));
    }

    @Test
    public void callTheShopAsksForThePhonePermissionThenDials() {
        ServiceIndexActivity a = open("3");
        a.findViewById(R.id.serviceIndex_imgCall).performClick();
        // Without the permission, the first tap only requests CALL_PHONE. After the grant, the
        // same tap dials the shop's number directly with ACTION_CALL.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.serviceIndex_imgCall).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0769-80000003", call.getDataString());
    }

    @Test
    public void navigateWithAMapAppOrInApp() {
        ServiceIndexActivity a = open("3");
        a.findViewById(R.id.serviceIndex_tvAddress).performClick();
        Dialog maps = ShadowDialog.getLatestDialog();
        // The address opens a map-choice dialog. The first map app's button must target that app's
        // package with a route URI carrying the shop's coordinates, and the dialog must close.
        maps.findViewById(R.id.map_btnAMap).performClick();
        Intent amap = shadowOf(a).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        assertTrue(amap.getDataString(), amap.getDataString().startsWith("amapuri://route/plan/?dlat=23.0301&dlon=113.7602"));
        assertTrue(!maps.isShowing());

        // no such app on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.serviceIndex_tvAddress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.map_btnTencent).performClick();
        assertEquals("请先安装腾讯地图", ShadowToast.getTextOfLatestToast());

        // in-app route with GPS off: the location settings open
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Location is granted but the GPS provider is off, so the in-app route shows the GPS toast
        // and opens the system location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.findViewById(R.id.serviceIndex_tvAddress).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.map_btnInnerApp).performClick();
        assertEquals("系统检测到未开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
