/*
 * Tests the bargain goods detail screen in three cases. It shows goods 1 with its comments,
 * continues a bargain user 1 already runs on goods 5, and has user 2 start a bargain on goods 5
 * while adding a new address. open waits until a price sign appears, which marks the goods as
 * loaded. dialogShowing waits until the newest dialog is visible and holds a given text, because
 * each dialog follows a server reply.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.BargainData;

public class BargainGoodsDetailTest extends AppTest {

    private static BargainGoodsDetailActivity open(String goodsId) {
        BargainGoodsDetailActivity a = Robolectric.buildActivity(BargainGoodsDetailActivity.class,
                new Intent().putExtra("goods_id", goodsId)).setup().get();
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("¥"));
        return a;
    }

    private static Dialog dialogShowing(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheGoodsWithItsComments() {
        login("13800000001");
        BargainGoodsDetailActivity a = open("1");
        String s = texts(a.getWindow().getDecorView());
        // The name, price and seeded win count must all be on screen together.
        assertTrue(s, s.contains("蓝牙降噪耳机") && s.contains("¥199.00") && s.contains("1人"));
        assertTrue(s, s.contains("阿明") && s.contains("降噪效果很好，音质清晰。"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bargainGoods_tvFreeGet).getVisibility());
    }

    @Test
    public void continuesTheBargainRunningForTheGoods() {
        login("13800000001");
        // A running bargain is seeded for user 1 on goods 5, and its id is what the share screen
        // must receive.
        String id = BargainData.start("1", "5");
        BargainGoodsDetailActivity a = open("5");
        // A fresh bargain counts down from about 24 hours, so 23:59 shows the countdown has
        // rendered.
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("剩余时间:23:59"));
        a.findViewById(R.id.bargainGoods_llContinue).performClick();
        assertEquals(id, next(a, BargainShareActivity.class).getIntent().getStringExtra("bargain_id"));
        // After the screen finishes, the continue entry is expected to become GONE.
        a.finish();
        waitFor(() -> a.findViewById(R.id.bargainGoods_llContinue).getVisibility() == View.GONE);
    }

    @Test
    public void addsANewAddressWhileStartingABargain() {
        login("13800000002");
        BargainGoodsDetailActivity a = open("5");
        a.findViewById(R.id.bargainGoods_tvFreeGet).performClick();
        // The dialog is found through user 2's seeded address. Choosing a new address instead
        // opens the address form dialog.
        dialogShowing("鸿福路88号").findViewById(R.id.bargainAddress_rlNewAddress).performClick();
        Dialog form = dialogShowing("选择地区");
        ((EditText) form.findViewById(R.id.newAddress_etName)).setText("阿明");
        ((EditText) form.findViewById(R.id.newAddress_etPhone)).setText("13800000002");
        ((EditText) form.findViewById(R.id.newAddress_etAddress)).setText("滨江路5号");
        // The area is picked with AddressTest.pickArea. The submit button enables only after the
        // form is complete.
        form.findViewById(R.id.newAddress_rlAddressPick).performClick();
        AddressTest.pickArea(a, "浙江省", "杭州市", "滨江区");
        waitFor(() -> form.findViewById(R.id.newAddress_tvSubmit).isEnabled());
        form.findViewById(R.id.newAddress_tvSubmit).performClick();
        // The confirmation shows the full address built from the area and the street.
        dialogShowing("浙江省杭州市滨江区滨江路5号").findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(a::isFinishing);
        // The bargain id is read from the share screen's intent, so the stored bargain can be
        // checked for goods and address.
        Map<String, Object> b = BargainData.bargain(next(a, BargainShareActivity.class).getIntent().getStringExtra("bargain_id"));
        assertEquals("5", b.get("goods_id"));
        assertEquals("浙江省杭州市滨江区滨江路5号", b.get("address"));
        // The new address is saved next to the seeded one.
        assertEquals(2, BargainData.rows("addresses", "user_id", "2").size());
        // No receiver for bargain_address_result remains registered once the screen has finished.
        assertTrue(shadowOf(a.getApplication()).getReceiversForIntent(new Intent("bargain_address_result")).isEmpty());
    }
}
