/*
 * Drives the withdrawal screens against seeded server data. form() logs in user 13800000001, opens
 * the withdrawal screen with 1115.90 as the money extra, waits for the card details, and requests
 * an SMS code. submit() fills in the amount and the code and taps submit. The tests check that a
 * valid request adds a third, unchecked withdrawal for user 1, that a wrong code or an amount one
 * cent too high adds nothing, and that the list and detail screens show the two existing
 * withdrawals.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.PioneerData;

public class CashTest extends AppTest {

    /** The withdrawal form as the 创客 tab opens it, with its card loaded and a code sent to the card's mobile. */
    static CashActivity form() {
        login("13800000001");
        CashActivity a = Robolectric.buildActivity(CashActivity.class, new Intent().putExtra("money", "1115.90")).setup().get();
        TextView phone = a.findViewById(R.id.cash_tvPhone);
        // The phone field filling in shows that the card data has arrived, and only then is the
        // SMS button tapped.
        waitFor(() -> phone.getText().toString().equals("13800000001"));
        a.findViewById(R.id.cash_tvSMS).performClick();
        // The sent code is read back from the seeded data under the marketerWithDraw scene, so a
        // test can submit it without a real SMS.
        waitFor(() -> PioneerData.code("marketerWithDraw", "13800000001") != null);
        return a;
    }

    static void submit(CashActivity a, String cash, String code) {
        ((EditText) a.findViewById(R.id.cash_etCash)).setText(cash);
        ((EditText) a.findViewById(R.id.cash_etCode)).setText(code);
        a.findViewById(R.id.cash_tvSubmit).performClick();
    }

    @Test
    public void withdrawToMyCardWithAnSmsCode() {
        CashActivity a = form();
        assertEquals("中国建设银行", ((TextView) a.findViewById(R.id.cash_tvBank)).getText().toString());
        submit(a, "1000", PioneerData.code("marketerWithDraw", "13800000001"));
        waitFor(a::isFinishing);
        assertEquals("提现成功申请", ShadowToast.getTextOfLatestToast());
        next(a, CashListActivity.class);
        List<Map<String, Object>> rows = PioneerData.rows("withdrawals", "user_id", "1");
        // User 1 starts with two withdrawals (the refusal test expects 2), so the new one is row
        // 2, stored as 1000.00 with is_check 0.
        assertEquals(3, rows.size());
        assertEquals("1000.00", rows.get(2).get("amount"));
        assertEquals("0", rows.get(2).get("is_check"));
    }

    @Test
    public void aWrongCodeOrMoreThanTheBalanceIsRefused() {
        CashActivity a = form();
        String code = PioneerData.code("marketerWithDraw", "13800000001");
        // Picks a code that cannot match the real one: 000000, or 111111 when the real code
        // happens to be 000000.
        submit(a, "1000", "000000".equals(code) ? "111111" : "000000");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // 1115.91 is one cent over the 1115.90 passed as money, so with a correct code only the
        // balance check can refuse it.
        submit(a, "1115.91", code);
        waitFor(() -> "提现金额大于可提现金额".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, PioneerData.rows("withdrawals", "user_id", "1").size());
    }

    @Test
    public void myWithdrawalsAndOneOfThem() {
        login("13800000001");
        CashListActivity list = Robolectric.buildActivity(CashListActivity.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.cashList_llContent);
        waitFor(() -> rows.getChildCount() == 2);
        assertTrue(texts(rows.getChildAt(0)).contains("¥50.00"));
        assertTrue(texts(rows.getChildAt(0)).contains("审核未通过"));
        assertTrue(texts(rows.getChildAt(1)).contains("提现成功"));
        // Row 0 is the refused 50.00 withdrawal, so its detail shows a return reason and hides the
        // reach section.
        rows.getChildAt(0).performClick();
        CashDetailActivity detail = next(list, CashDetailActivity.class);
        TextView reason = detail.findViewById(R.id.cashDetail_tvReturnReason);
        waitFor(() -> reason.getText().toString().equals("开户名与卡号不符"));
        assertEquals("¥50.00", ((TextView) detail.findViewById(R.id.cashDetail_tvMoney)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.cashDetail_rlReach).getVisibility());
    }
}
