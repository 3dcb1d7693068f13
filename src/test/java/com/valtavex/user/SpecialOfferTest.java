/*
 * Opens the special-offer list with a tag and a title and checks which goods or services its grid
 * lists and in what order. It also checks the detail screen a tap starts, which started reports as
 * the class name and id. The tags good_19_9, service_1 and brand each pick a different set.
 */
package com.valtavex.user;

import static com.valtavex.user.CategoryTest.all;
import static com.valtavex.user.CategoryTest.indexOf;
import static com.valtavex.user.CategoryTest.started;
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
        // The tag extra picks the list and the name extra is the title the first test finds on
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialOfferActivity.class).putExtra("tag", tag).putExtra("name", name);
        return Robolectric.buildActivity(SpecialOfferActivity.class, intent).setup().get();
    }

    @Test
    public void listsGoodsUpTo19Point9AndOpensOneFromTheSlides() {
        SpecialOfferActivity a = open("good_19_9", "19.9特惠");
        GridView grid = a.findViewById(R.id.specialOffer_gridview);
        // Comparing the two positions from indexOf checks the listing order.
        assertTrue(indexOf(grid, "纯棉圆领T恤") < indexOf(grid, "有线入耳式耳机"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("19.9特惠"));
        assertTrue(!all(grid).contains("20000毫安充电宝"));
        View banner = a.findViewById(R.id.specialOffer_banner);
        // The click waits until firstImage finds an image in the banner, then taps the first
        // slide.
        waitFor(() -> firstImage(banner) != null);
        firstImage(banner).performClick();
        assertEquals("TuanGoodDetailActivity 3", started(a));
    }

    @Test
    public void listsOneYuanServicesAndOpensTheServiceDetail() {
        SpecialOfferActivity a = open("service_1", "一元服务");
        GridView grid = a.findViewById(R.id.specialOffer_gridview);
        int i = indexOf(grid, "健身月卡");
        // getView builds the row at index i, and clicking that view starts the service detail
        // checked below.
        grid.getAdapter().getView(i, null, grid).performClick();
        assertTrue(!all(grid).contains("洗剪吹造型"));
        assertEquals("ServiceDetailActivity 13", started(a));
    }

    @Test
    public void listsBrandGoods() {
        SpecialOfferActivity brand = open("brand", "品牌好货");
        GridView grid = brand.findViewById(R.id.specialOffer_gridview);
        indexOf(grid, "20000毫安充电宝");
        assertTrue(!all(grid).contains("纯棉圆领T恤"));
    }
}
