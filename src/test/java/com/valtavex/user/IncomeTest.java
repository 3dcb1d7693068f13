/*
 * Checks the income screens against the seed data for 13800000001: the summary's income, balance
 * and forecast, and the detail screen's settled and returned pages for a month picked in a date
 * dialog. Pages are found by the status argument of their fragments, so a total can be polled
 * before its page exists.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class IncomeTest extends AppTest {

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myIncomeSummary() {
        login("13800000001");
        MyIncomeActivity a = Robolectric.buildActivity(MyIncomeActivity.class).setup().get();
        // The summary loads asynchronously; waiting on the income total lets the other fields be
        // read from the same load.
        waitFor(() -> text(a, R.id.myIncome_tvMyIncome).equals("¥1222.80"));
        assertEquals("账户余额(元):¥1115.90", text(a, R.id.myIncome_tvBalance));
        assertEquals("¥0.00", text(a, R.id.myIncome_tvTodayForecast));
    }

    /** The total and rows of the settled ("0") or returned ("1") page. */
    static View page(IncomeDetailActivity a, String status) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Each page fragment carries its status in its arguments; a fragment without arguments
            // would throw here.
            if (status.equals(f.getArguments().getString("status"))) {
                return f.getView();
            }
        }
        return null;
    }

    static String total(IncomeDetailActivity a, String status) {
        View v = page(a, status);
        // An empty string stands for a page that is not yet attached, so a wait keeps polling
        // instead of failing on null.
        return v == null ? "" : ((TextView) v.findViewById(R.id.incomeDetail_tvMoneyAll)).getText().toString();
    }

    @Test
    public void incomeDetailsOfAPickedMonth() {
        login("13800000001");
        IncomeDetailActivity a = Robolectric.buildActivity(IncomeDetailActivity.class).setup().get();
        waitFor(() -> total(a, "0").equals("0.00") && total(a, "1").equals("0.00"));
        a.findViewById(R.id.incomeDetail_imgDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first child of the dialog's content is the wheel container; its second child is the
        // row whose first two children are the year and month NumberPickers.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) wheels.getChildAt(1);
        ((NumberPicker) row.getChildAt(0)).setValue(2025);
        ((NumberPicker) row.getChildAt(1)).setValue(2);
        PkgOrderTest.withText(picker.getWindow().getDecorView(), "确定").performClick();
        // For the picked month only the returned page has an entry, one row totalling 9.80, while
        // the settled page stays at 0.00 with no rows.
        waitFor(() -> total(a, "1").equals("9.80"));
        ViewGroup settled = page(a, "0").findViewById(R.id.incomeDetail_llList);
        assertEquals(0, settled.getChildCount());
        assertEquals("0.00", total(a, "0"));
        ViewGroup returned = page(a, "1").findViewById(R.id.incomeDetail_llList);
        assertEquals(1, returned.getChildCount());
        assertEquals("高山乌龙茶250克", ((TextView) returned.getChildAt(0).findViewById(R.id.incomeItem_tvGoods)).getText().toString());
    }
}
