/*
 * Covers the crowdfunding order tabs, the detail page of project 1, and backing it through to
 * payment. project() opens goods 1 and waits until its title text is rendered, because the page
 * fills in after a request. backAProject follows buy-now to the order form, checks the default
 * address and shop, opens the terms page and submits. It then matches the started PayActivity
 * against the last orders row in the Store. The remaining tests send a user with no address to the
 * address list and an anonymous buyer to login.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavex.user.payment.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Store;

/** The old crowdfunding screens: the order tabs, a project, backing it. */
public class CrowdFundingTest extends AppTest {

    static CrowdFundingDetailActivity project() {
        CrowdFundingDetailActivity d = Robolectric.buildActivity(CrowdFundingDetailActivity.class,
                new Intent().putExtra("goods_id", "1")).setup().get();
        waitFor(() -> texts(d.getWindow().getDecorView()).contains("智能保温杯"));
        return d;
    }

    @Test
    public void orderTabsRecolour() {
        CrowdFundingOrderActivity a = Robolectric.buildActivity(CrowdFundingOrderActivity.class).setup().get();
        TextView notPay = a.findViewById(R.id.crowdFunding_tvNotPay), all = a.findViewById(R.id.crowdFunding_tvAll);
        notPay.performClick();
        // The tapped tab takes one colour and the all tab, selected before, switches to the other.
        assertEquals(a.getResources().getColor(R.color.c46cc8b), notPay.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.c7c7c7c), all.getCurrentTextColor());
    }

    @Test
    public void projectShowsWhatItRaised() {
        String shown = texts(project().getWindow().getDecorView());
        // One backer has put in 99.00 against a 5000.00 target; 99/5000 is 1.98%, shown as 2%.
        assertTrue(shown, shown.contains("￥99.00") && shown.contains("1人") && shown.contains("2%") && shown.contains("众筹中")
                && shown.contains("￥5000.00") && shown.contains("去支付 ￥99.00"));
    }

    @Test
    public void backAProject() {
        login("13800000001");
        CrowdFundingDetailActivity d = project();
        d.findViewById(R.id.crowdDetail_btnBuyNow).performClick();
        CrowdFundingOrderAddActivity add = next(d, CrowdFundingOrderAddActivity.class);
        waitFor(() -> texts(add.getWindow().getDecorView()).contains("小羊"));
        String shown = texts(add.getWindow().getDecorView());
        assertTrue(shown, shown.contains("广东 东莞 常平镇 常平大道1号") && shown.contains("优享自营旗舰店") && shown.contains("99.00"));
        add.findViewById(R.id.crowdfundingOrderAdd_tvAgreeLegel).performClick();
        Intent legal = shadowOf(add).getNextStartedActivity();
        // Only the path and query are compared, so the host prefix is left open.
        assertTrue(legal.getStringExtra("url").endsWith("mobile/index.php?r=article/index/sellerarticle&article_id=66"));
        add.findViewById(R.id.crowdfundingOrderAdd_btnSubmit).performClick();
        // The order is created by a request, so the pay screen starts only after that request
        // returns.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent pay = shadowOf(add).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        List<Map<String, Object>> orders = Store.table("orders");
        Map<String, Object> o = orders.get(orders.size() - 1);
        // The new order is the last row appended to orders, and the pay intent's data must contain
        // its order_sn.
        assertEquals("2", o.get("goods_type"));
        assertEquals("unpaid", o.get("status"));
        assertEquals("99.00", o.get("order_amount"));
        assertTrue(pay.getStringExtra("data").contains(o.get("order_sn").toString()));
    }

    @Test
    public void backingWithoutAnAddressAsksForOne() {
        login("13800000001");
        // With every address of user 1 removed, the form shows a toast and starts the address list
        // instead of a usable form.
        Store.table("addresses").removeIf(a -> "1".equals(a.get("user_id")));
        CrowdFundingOrderAddActivity add = Robolectric.buildActivity(CrowdFundingOrderAddActivity.class,
                new Intent().putExtra("id", 1).putExtra("number", 1)).setup().get();
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals("请先添加收货地址", ShadowToast.getTextOfLatestToast());
        // Passing means a toast plus AddressListActivity as the next started screen.
        assertEquals(AddressListActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyingAsksForLogin() {
        CrowdFundingDetailActivity d = project();
        d.findViewById(R.id.crowdDetail_btnBuyNow).performClick();
        next(d, LoginByMobileActivity.class);
    }
}
