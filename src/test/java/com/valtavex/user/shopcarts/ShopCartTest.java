/*
 * Tests the shopping cart screen for the seeded cart: listing by shop, selecting and totals,
 * opening a goods, changing a quantity, deleting, and checkout. openCart logs in and opens the
 * cart before every test, waiting until goods of both shops show. row finds a list row by its
 * text, and total reads the price label. The h1000dp qualifier makes the screen tall, giving the
 * list room for its rows, since row searches only the children the list holds.
 */
package com.valtavex.user.shopcarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavex.user.AppTest;
import com.valtavex.user.R;
import com.valtavex.user.UnionOrderAddActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Checkouts;

/** The cart of 13800000001: shop 2 with a T-shirt (rec 1) and an off-sale tea (rec 302), shop 1 with earphones (rec 301). */
@Config(qualifiers = "h1000dp")
public class ShopCartTest extends AppTest {
    /**
     * Replaced by openCart before each test.
     */
    private ShopCartActivity cart;

    @Before
    public void openCart() {
        login("13800000001");
        cart = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
        waitFor(() -> texts(list()).contains("纯棉圆领T恤") && texts(list()).contains("蓝牙降噪耳机"));
    }

    private ViewGroup list() {
        return cart.findViewById(R.id.elv_shopping_car);
    }

    /** The list row (shop or goods) showing this text. */
    private View row(String text) {
        // Scans the list's current children from the top and returns the first whose text contains
        // the given text. It throws an AssertionError when none does.
        for (int i = 0; i < list().getChildCount(); i++) {
            if (texts(list().getChildAt(i)).contains(text)) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String total() {
        return ((TextView) cart.findViewById(R.id.tv_total_price)).getText().toString();
    }

    @Test
    public void showsTheCartByShopSelectsAndTotalsAndOpensAGoods() {
        assertTrue(texts(list()).contains("东莞优选百货 | "));
        assertTrue(texts(list()).contains("颜色:藏青,尺码:L"));
        // Tapping a shop header's select area selects that shop's goods alone, giving a total of
        // ¥199.00.
        row("优享自营旗舰店").findViewById(R.id.ll).performClick();
        waitFor(() -> total().equals("¥199.00"));
        cart.findViewById(R.id.ll_select_all).performClick();
        // Selecting all adds the other shop's goods, raising the total from ¥199.00 to ¥296.80.
        waitFor(() -> total().equals("¥296.80"));
        // the total is on screen, beside 全选
        assertTrue(cart.findViewById(R.id.tv_total_price).getGlobalVisibleRect(new Rect()));
        // Tapping a goods name opens that goods' detail, here goods 3.
        row("纯棉圆领T恤").findViewById(R.id.tv_name).performClick();
        Intent detail = shadowOf(cart).getNextStartedActivity();
        assertEquals(TuanGoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("goods_id"));
    }

    @Test
    public void changesAQuantity() {
        row("纯棉圆领T恤").findViewById(R.id.iv_edit_add).performClick();
        // Waits until the stub's cart row for rec 1 holds quantity 3.
        waitFor(() -> "3".equals(Checkouts.row("cart", "rec_id", "1").get("goods_number")));
    }

    @Test
    public void deletesTheSelectedItemsAfterConfirming() {
        // The title bar's right button switches the cart into edit mode, where the delete button
        // acts on the selected rows.
        cart.findViewById(R.id.tv_titlebar_right).performClick();
        row("纯棉圆领T恤").findViewById(R.id.iv_select).performClick();
        cart.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && !texts(list()).contains("纯棉圆领T恤"));
        // The row is gone from the stub, while the other shop's goods remain listed.
        assertNull(Checkouts.row("cart", "rec_id", "1"));
        assertTrue(texts(list()).contains("蓝牙降噪耳机"));
    }

    @Test
    public void checksOutTheSelectedItems() {
        // Only shop 1 is selected, so checkout should carry rec 301 alone.
        row("优享自营旗舰店").findViewById(R.id.ll).performClick();
        cart.findViewById(R.id.btn_order).performClick();
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        Intent order = shadowOf(cart).getNextStartedActivity();
        assertEquals(UnionOrderAddActivity.class.getName(), order.getComponent().getClassName());
        // The data extra is JSON that lists the selected cart records in cart_value; the T-shirt
        // of the other shop must not appear in it.
        assertTrue(order.getStringExtra("data").contains("\"cart_value\":\"301\""));
        assertFalse(order.getStringExtra("data").contains("纯棉圆领T恤"));
    }

    @Test
    public void refusesToCheckOutAnOffSaleGoods() {
        // The off-sale tea is marked as invalid in its row.
        assertEquals(View.VISIBLE, row("碧螺春绿茶100克").findViewById(R.id.shoppingcartitem_ctvInvalid).getVisibility());
        cart.findViewById(R.id.ll_select_all).performClick();
        cart.findViewById(R.id.btn_order).performClick();
        waitFor(() -> "商品已下架".equals(ShadowToast.getTextOfLatestToast()));
        // Checkout is refused with a toast, and no screen is started.
        assertNull(shadowOf(cart).getNextStartedActivity());
    }
}
