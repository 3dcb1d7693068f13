/*
 * Exercises the service detail screen: what it shows for a service, favouriting, the group-buy and
 * buy-alone paths into the service checkout, adding to the cart, and opening the image-text page.
 * start and open build the activity with a goods_id extra and wait for the loading view to go;
 * start hands back the controller so a test can destroy the activity. Helpers imported from
 * TuanGoodDetailTest find dialogs, tap labels, read toasts and cart rows. Store and Groups reach
 * the stub server's rows directly, so asserts can compare the screen with stored data and check
 * what a tap wrote.
 */
package com.valtavex.user;

import static com.valtavex.user.goods.TuanGoodDetailTest.cartRow;
import static com.valtavex.user.goods.TuanGoodDetailTest.number;
import static com.valtavex.user.goods.TuanGoodDetailTest.dialogWith;
import static com.valtavex.user.goods.TuanGoodDetailTest.started;
import static com.valtavex.user.goods.TuanGoodDetailTest.tap;
import static com.valtavex.user.goods.TuanGoodDetailTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Groups;
import stubserver.Store;

public class ServiceDetailTest extends AppTest {

    /**
     * Returning the controller lets the caller drive the rest of the lifecycle, as the first test
     * does when it destroys the activity.
     */
    static ActivityController<ServiceDetailActivity> start(String id) {
        ActivityController<ServiceDetailActivity> c = Robolectric.buildActivity(ServiceDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServiceDetailActivity.class).putExtra("goods_id", id)).setup();
        waitFor(() -> c.get().findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        return c;
    }

    static ServiceDetailActivity open(String id) {
        return start(id).get();
    }

    @Test
    public void showsTheServiceItsShopGroupsAndComments() {
        // Group buys are reset and one is joined for service 9, so the page shows a single group
        // that can be joined.
        Groups.none();
        Groups.join(null, "9", "1");
        ActivityController<ServiceDetailActivity> c = start("9");
        ServiceDetailActivity a = c.get();
        String t = texts(a.getWindow().getDecorView());
        // The expected comment count comes from the store, not from a fixed number, so it follows
        // the seed.
        String comments = Store.where("comments", "goods_id", "9").size() + "条评论";
        for (String s : new String[]{"招牌水煮鱼双人套餐", "2-3人 免预约", "¥168.00", "蜀香川味小馆", "东莞市东城区东纵路18号", comments,
                "鱼片嫩，分量足。", "1人在拼单，可直接参与", "小羊", "麻辣火锅4人餐"}) {
            assertTrue(s, t.contains(s));
        }
        c.destroy();
    }

    @Test
    public void favouritesTheServiceAndReloadsWithoutRepeatingTheRecommendations() {
        login("13800000002");
        ServiceDetailActivity a = open("10");
        ViewGroup recommend = a.findViewById(R.id.servicedetail_llServiceContent);
        int shown = recommend.getChildCount();
        TextView fav = a.findViewById(R.id.serviceDetail_tvFavGood);
        // Service 11 is renamed in the store before the favourite tap. Seeing the new name
        // afterwards proves the recommendations were fetched again after favouriting.
        Store.find("goods", "goods_id", "11").put("goods_name", "川味小炒双人餐");
        a.findViewById(R.id.serviceDetail_llFav).performClick();
        // Red text marks the service as favourited; the grey checked later marks it as not.
        waitFor(() -> fav.getCurrentTextColor() == Color.parseColor("#d81e06"));
        assertEquals("10", Store.where("collect_goods", "user_id", "2").get(0).get("goods_id"));
        waitFor(() -> texts(recommend).contains("川味小炒双人餐"));
        // An unchanged row count shows the reload replaced the recommendation rows instead of
        // appending to them.
        assertEquals(shown, recommend.getChildCount());
        a.findViewById(R.id.serviceDetail_llFav).performClick();
        waitFor(() -> fav.getCurrentTextColor() == Color.parseColor("#707070"));
        // The second tap removes user 2's favourite row again.
        assertTrue(Store.where("collect_goods", "user_id", "2").isEmpty());
    }

    @Test
    public void startsAGroupBuyWithTheChosenStylistAtCheckout() {
        login("13800000002");
        ServiceDetailActivity a = open("12");
        a.findViewById(R.id.serviceDetail_llPinNow).performClick();
        // Group buy opens the spec dialog. dialogWith is given the stylist option's label to pick
        // out that dialog, and tapping the option sets the dialog price.
        Dialog d = dialogWith("总监");
        tap(d.getWindow().getDecorView(), "总监");
        assertEquals("¥39.90", ((TextView) d.findViewById(R.id.invite_dialog_tvprice)).getText().toString());
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        ServiceOrderAddActivity c = started(a, ServiceOrderAddActivity.class);
        // The checkout is told the order kind through goods_type2: "3" on the group path here, "1"
        // for buy alone below.
        assertEquals("3", c.getIntent().getStringExtra("goods_type2"));
        String t = texts(c.getWindow().getDecorView());
        for (String s : new String[]{"丝语美发沙龙", "洗剪吹造型", "发型师:总监", "¥39.90", "13800000002"}) {
            assertTrue(s, t.contains(s));
        }
        // The group cart row of user 2 for service 12 stores the chosen option as a one-element
        // spec list.
        assertEquals(List.of("1202"), cartRow("2", "12", "group").get("spec"));
    }

    @Test
    public void buyingAloneKeepsToTheSinglePriceAndLimit() {
        login("13800000001");
        ServiceDetailActivity a = open("13");
        a.findViewById(R.id.serviceDetail_llSingleBuy).performClick();
        Dialog d = dialogWith("¥199.00");
        // Service 13 allows one per purchase, so the plus button is refused with a toast and the
        // quantity stays at 1.
        d.findViewById(R.id.invite_dialog_tvadd).performClick();
        assertEquals("单次限量为:1", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        ServiceOrderAddActivity c = started(a, ServiceOrderAddActivity.class);
        assertEquals("1", c.getIntent().getStringExtra("goods_type2"));
        assertTrue(texts(c.getWindow().getDecorView()).contains("健身月卡"));
        assertEquals("¥199.00", ((TextView) c.findViewById(R.id.orderAddService_tvShouldPay)).getText().toString());
        // The checkout's own plus button keeps the same limit, and the stored buy row stays at one
        // unit.
        c.findViewById(R.id.orderAddService_imgBtnAdd).performClick();
        toast("单次限购1件");
        assertEquals("1", cartRow("1", "13", "buy").get("goods_number"));
    }

    @Test
    public void addsAServiceToTheCart() {
        login("13800000001");
        ServiceDetailActivity a = open("11");
        TextView badge = a.findViewById(R.id.serviceDetail_ctShopCart);
        // The badge count before the add; one tap on plus makes two units, so the badge must rise
        // by exactly 2.
        int before = number(badge);
        // For service 11 the bottom label reads add-to-cart, so the single-buy button here adds to
        // the cart instead of opening the checkout.
        assertEquals("加入购物车", ((TextView) a.findViewById(R.id.serviceDetail_tvBottomBuy1)).getText().toString());
        a.findViewById(R.id.serviceDetail_llSingleBuy).performClick();
        Dialog d = dialogWith("¥39.90");
        d.findViewById(R.id.invite_dialog_tvadd).performClick();
        d.findViewById(R.id.invite_dialog_tvconfirm).performClick();
        toast("成功加入购物车!");
        waitFor(() -> number(badge) == before + 2);
        // This cart row is looked up with a null kind, unlike the group and buy rows above.
        assertEquals("2", cartRow("1", "11", null).get("goods_number"));
    }

    @Test
    public void opensTheImageTextDetail() {
        ServiceDetailActivity a = open("11");
        a.findViewById(R.id.serviceDetail_tvDetailInfo).performClick();
        ServiceDetailImgTextActivity d = started(a, ServiceDetailImgTextActivity.class);
        // The html extra carries both the service's text and the shop address, and the image-text
        // activity must stay open with it.
        String html = d.getIntent().getStringExtra("html");
        assertTrue(html.contains("一荤一素+米饭。") && html.contains("东莞市东城区东纵路18号"));
        assertTrue(!d.isFinishing());
    }
}
