/*
 * Checks the marketer order list, which starts from a stamp extra and splits its orders over
 * fragments keyed by a qType argument. The rows helper finds the fragment for one qType and waits
 * until its list holds an exact count. Each test then reads earnings text from the rows it
 * returns, switching tabs by clicking the nav views.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderListSKActivityTest extends AppTest {

    /** The rows of the page that lists qType, once it holds count. */
    static ViewGroup rows(OrderListSKActivity a, String qType, int count) {
        // A one-element array lets the lambda hand back the list, since a lambda can only capture
        // effectively final locals. The fragment lookup is redone each time the condition is
        // checked because its view may not exist yet.
        ViewGroup[] list = new ViewGroup[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (qType.equals(f.getArguments().getString("qType")) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.orderList_llList);
                }
            }
            // Waiting for an exact count means that fewer or more rows than expected both keep the
            // condition false.
            return list[0] != null && list[0].getChildCount() == count;
        });
        return list[0];
    }

    @Test
    public void myCustomersOrdersWithEarnings() {
        login("13800000001");
        OrderListSKActivity a = Robolectric.buildActivity(OrderListSKActivity.class,
                new Intent().putExtra("stamp", "1000000000")).setup().get();
        ViewGroup all = rows(a, "all", 4);
        assertTrue(texts(all.getChildAt(0)).contains("购买人 小吴"));
        assertTrue(texts(all).contains("收益： ¥1200.00"));
        assertTrue(texts(rows(a, "payed", 1)).contains("预估收益： ¥6.90"));
        a.findViewById(R.id.skOrder_tvNavAbate).performClick();
        TextView get = rows(a, "abate", 1).getChildAt(0).findViewById(R.id.skItem_tvGet);
        assertEquals("预估收益： ¥9.80", get.getText().toString());
        // A lapsed order shows its estimated earning struck through, which is tested through the
        // paint flag.
        assertTrue((get.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void ordersStartAtTheStampGiven() {
        login("13800000001");
        // A later stamp leaves two orders and the end-of-list tip, so the stamp bounds which
        // orders are listed.
        OrderListSKActivity a = Robolectric.buildActivity(OrderListSKActivity.class,
                new Intent().putExtra("stamp", "1739000000")).setup().get();
        ViewGroup all = rows(a, "all", 2);
        assertTrue(texts(all).contains("20000毫安充电宝"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("没有更多内容了"));
    }
}
