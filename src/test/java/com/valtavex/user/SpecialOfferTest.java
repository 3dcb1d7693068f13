package com.valtavex.user;

import static com.valtavex.user.CategoryTest.item;
import static com.valtavex.user.CategoryTest.started;
import static com.valtavex.user.CategoryTest.waitForItems;
import static com.valtavex.user.goods.TuanGoodDetailTest.firstImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SpecialOfferTest extends AppTest {

    static SpecialOfferActivity open(String tag, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialOfferActivity.class).putExtra("tag", tag).putExtra("name", name);
        return Robolectric.buildActivity(SpecialOfferActivity.class, intent).setup().get();
    }

    @Test
    public void listsGoodsUpTo19Point9AndOpensOneFromTheSlides() {
        SpecialOfferActivity a = open("good_19_9", "19.9特惠");
        GridView grid = a.findViewById(R.id.specialOffer_gridview);
        waitForItems(grid, 2);
        assertTrue(texts(a.getWindow().getDecorView()).contains("19.9特惠"));
        assertTrue(item(grid, 0).contains("纯棉圆领T恤"));
        assertTrue(item(grid, 1).contains("有线入耳式耳机"));
        View banner = a.findViewById(R.id.specialOffer_banner);
        waitFor(() -> firstImage(banner) != null);
        firstImage(banner).performClick();
        assertEquals("TuanGoodDetailActivity 3", started(a));
    }

    @Test
    public void listsOneYuanServicesAndOpensTheServiceDetail() {
        SpecialOfferActivity a = open("service_1", "一元服务");
        GridView grid = a.findViewById(R.id.specialOffer_gridview);
        waitForItems(grid, 1);
        assertTrue(item(grid, 0).contains("健身月卡"));
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("ServiceDetailActivity 13", started(a));
    }

    @Test
    public void listsBrandAndQualityGoods() {
        SpecialOfferActivity brand = open("brand", "品牌好货");
        GridView grid = brand.findViewById(R.id.specialOffer_gridview);
        waitForItems(grid, 4);
        SpecialOfferActivity quality = open("quality_goods", "品质优选");
        GridView best = quality.findViewById(R.id.specialOffer_gridview);
        waitForItems(best, 3);
        assertTrue(item(best, 2).contains("蓝牙降噪耳机"));
    }
}
