/*
 * Covers the gift-package detail and order screens: viewing a package, previewing an image from
 * its description, choosing a spec, address and invoice, paying, and the server's refusals. detail
 * and orderPage start a screen for a pkgID and return once its price text is filled. Orders
 * written by the stub server are read back through PioneerData, while toasts, dialogs and started
 * activities show the rest.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavex.user.dialog.BargainBuyAttrDialog;
import com.valtavex.user.dialog.PreViewDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

import stubserver.PioneerData;

public class PkgOrderTest extends AppTest {

    static PkgGoodsDetailActivity detail(String pkgID) {
        PkgGoodsDetailActivity d = Robolectric.buildActivity(PkgGoodsDetailActivity.class,
                new Intent().putExtra("pkgID", pkgID)).setup().get();
        TextView price = d.findViewById(R.id.pkgGoods_tvPrice);
        // An empty price text means the package data has not been shown yet.
        waitFor(() -> price.getText().length() > 0);
        return d;
    }

    static PkgOrderAddActivity orderPage(String pkgID) {
        PkgOrderAddActivity o = Robolectric.buildActivity(PkgOrderAddActivity.class,
                new Intent().putExtra("pkgID", pkgID).putExtra("attrStr", "")).setup().get();
        TextView price = o.findViewById(R.id.orderAddGood_tvShouldPay);
        // Waits until the amount due starts with the currency sign.
        waitFor(() -> price.getText().toString().startsWith("¥"));
        return o;
    }

    /** The first view under root that shows text. */
    static View withText(View root, String text) {
        // Searches depth-first in child order on exact text, so the first view found wins and a
        // partial match does not count; views that are neither TextView nor ViewGroup are skipped.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void viewAGiftPackage() {
        PkgGoodsDetailActivity d = detail("1");
        assertEquals("创客入门礼包", ((TextView) d.findViewById(R.id.pkgGoods_tvGoodsName)).getText().toString());
        assertEquals("¥199.00", ((TextView) d.findViewById(R.id.pkgGoods_tvPrice)).getText().toString());
    }

    @Test
    public void aDescriptionImageOpensItsPreviewAndLeavingStopsListening() {
        // The controller is kept so the activity can be destroyed later in the test.
        ActivityController<PkgGoodsDetailActivity> c = Robolectric.buildActivity(PkgGoodsDetailActivity.class,
                new Intent().putExtra("pkgID", "2")).setup();
        ShadowWebView web = shadowOf((WebView) c.get().findViewById(R.id.pkgGoods_webDesc));
        // The description page's script bridge is registered as imagelistener, and calling its
        // openImage opens the preview dialog.
        waitFor(() -> web.getJavascriptInterface("imagelistener") != null);
        ((PkgGoodsDetailActivity.ShowImagesInterface) web.getJavascriptInterface("imagelistener")).openImage(Global.urlHost + "images/goods/6.jpg");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreViewDialog);
        c.destroy();
        // After destroy no receiver for login_success remains registered.
        assertTrue(shadowOf(c.get().getApplication()).getReceiversForIntent(new Intent("login_success")).isEmpty());
    }

    @Test
    public void orderAPackageWithSpecAddressAndInvoice() {
        login("13800000002");
        PkgGoodsDetailActivity d = detail("1");
        d.findViewById(R.id.pkgGoods_tvBuy).performClick();
        // Buying first shows the spec dialog. Its options fill in later, so the test waits for the
        // colour option before clicking it.
        Dialog attrs = ShadowDialog.getLatestDialog();
        assertTrue(attrs instanceof BargainBuyAttrDialog);
        waitFor(() -> withText(attrs.getWindow().getDecorView(), "白色") != null);
        withText(attrs.getWindow().getDecorView(), "白色").performClick();
        attrs.findViewById(R.id.bargainAttr_tvconfirm).performClick();
        PkgOrderAddActivity o = next(d, PkgOrderAddActivity.class);
        // The chosen spec reaches the order page as a quoted string.
        assertEquals("\"白色\"", o.getIntent().getStringExtra("attrStr"));
        TextView address = o.findViewById(R.id.orderAddAddress_tvAddress);
        waitFor(() -> address.getText().toString().equals("广东东莞南城区鸿福路88号"));
        assertEquals("¥199.00", ((TextView) o.findViewById(R.id.orderAddGood_tvShouldPay)).getText().toString());

        o.findViewById(R.id.orderAdd_rlInvoice).performClick();
        // The invoice screen may start after the click returns, so the test waits until it is
        // started.
        waitFor(() -> shadowOf(o).peekNextStartedActivity() != null);
        OrderAddInvoiceActivity inv = next(o, OrderAddInvoiceActivity.class);
        assertTrue(texts(inv.getWindow().getDecorView()).contains("办公用品"));
        ((EditText) inv.findViewById(R.id.orderAddInvoice_etInvoiceHead)).setText("某某公司");
        ((EditText) inv.findViewById(R.id.orderAddInvoice_etInvoiceNo)).setText("91440000MA000000X");
        inv.findViewById(R.id.orderAddInvoice_btnSubmit).performClick();
        // Submitting sets result code 1, and the invoice screen's result intent is fed back to the
        // order page with receiveResult.
        assertEquals(1, shadowOf(inv).getResultCode());
        shadowOf(o).receiveResult(inv.getIntent(), 1, shadowOf(inv).getResultIntent());
        // The order page then shows the chosen invoice content kind.
        assertEquals("商品明细", ((TextView) o.findViewById(R.id.orderAddGood_tvInvoice)).getText().toString());
    }

    @Test
    public void payingGoesUpToWeChatOrAlipayAndStaysUnpaid() {
        login("13800000002");
        PkgOrderAddActivity o = orderPage("2");
        // The default payment needs an app that is not installed, so submitting stops at a toast.
        o.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        assertEquals("您没有安装微信，不能使用微信支付!", ShadowToast.getTextOfLatestToast());
        o.findViewById(R.id.orderAddService_rlAliPay).performClick();
        o.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        // With the other payment chosen, submitting creates a pkg_orders row for this user.
        waitFor(() -> !PioneerData.rows("pkg_orders", "user_id", "2").isEmpty());
        Map<String, Object> order = PioneerData.rows("pkg_orders", "user_id", "2").get(0);
        assertEquals("2", order.get("pkg_id"));
        assertEquals("0", order.get("is_paid"));
        // Alipay's SDK answers without a payment: the order stays unpaid and the buyer no marketer.
        assertTrue(!o.isFinishing());
        assertEquals("0", Global.isMarketer);
    }

    @Test
    public void withoutAnAddressSubmittingAsksForOne() {
        // This user has no saved address, so submitting stops with a toast and opens the address
        // list.
        login("13900000011");
        PkgOrderAddActivity o = orderPage("1");
        o.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        assertEquals("请先选择地址", ShadowToast.getTextOfLatestToast());
        assertEquals(AddressListActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownPackageIsAParameterError() {
        login("13800000002");
        Robolectric.buildActivity(PkgOrderAddActivity.class,
                new Intent().putExtra("pkgID", "99").putExtra("attrStr", "")).setup();
        // An unknown package id is rejected with a parameter-error toast when the order page
        // loads.
        waitFor(() -> "参数错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPackageIsBoughtOnceOnly() {
        login("13800000001");
        PkgOrderAddActivity o = orderPage("2");
        o.findViewById(R.id.orderAddService_rlAliPay).performClick();
        o.findViewById(R.id.orderAddGood_btnSubmit).performClick();
        waitFor(() -> "创业礼包不能多买".equals(ShadowToast.getTextOfLatestToast()));
        // This user already holds one package order, so the second is refused and the row count
        // stays at one.
        assertEquals(1, PioneerData.rows("pkg_orders", "user_id", "1").size());
    }
}
