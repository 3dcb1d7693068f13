/*
 * Tests the bank card screens against the stub server's seed data: listing and deleting user 1's
 * card, and adding a card that needs an SMS code. form fills the add screen, picks an area and
 * asks for a code. The two add tests differ only in whether the code typed matches the one the
 * server recorded. Each test checks the outcome on screen and in the server's bank_cards rows.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.PioneerData;

public class BankTest extends AppTest {

    @Test
    public void listAndDeleteMyCard() {
        login("13800000001");
        BankListActivity a = Robolectric.buildActivity(BankListActivity.class).setup().get();
        ViewGroup list = a.findViewById(R.id.bankList_llList);
        // The seed holds exactly one card for this user, so waiting for one row also waits out the
        // asynchronous load.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("6217001234567890123"));
        assertTrue(texts(list).contains("中国建设银行"));
        list.getChildAt(0).findViewById(R.id.bankItem_imgDel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names the card by its last four digits.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("尾数0123"));
        confirm.findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // The deletion is checked in the stub server's rows, not only through the toast.
        assertEquals(0, PioneerData.rows("bank_cards", "user_id", "1").size());
    }

    static void fill(BankAddActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The add-card form filled in, with an area picked and a code sent to 13800000009. */
    static BankAddActivity form() {
        login("13800000001");
        BankAddActivity a = Robolectric.buildActivity(BankAddActivity.class).setup().get();
        fill(a, R.id.bankAdd_etUser, "林小羊");
        fill(a, R.id.bankAdd_etBankNumber, "6222020000001234");
        fill(a, R.id.bankAdd_etBank, "中国工商银行");
        fill(a, R.id.bankAdd_etBankSub, "佛山顺德支行");
        fill(a, R.id.bankAdd_etIdentityCard, "441900199001010011");
        fill(a, R.id.bankAdd_etPhone, "13800000009");
        a.findViewById(R.id.bankAdd_tvArea).performClick();
        // The area picker dialog opens asynchronously. Accepting it without choosing keeps its
        // initial area, which is asserted to begin with 广东.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        PkgOrderTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(((TextView) a.findViewById(R.id.bankAdd_tvArea)).getText().toString().startsWith("广东"));
        a.findViewById(R.id.bankAdd_tvSend).performClick();
        // The server keeps the code it sent, keyed by purpose and phone number, so a non-null code
        // means the send request was handled.
        waitFor(() -> PioneerData.code("createBankInfo", "13800000009") != null);
        return a;
    }

    @Test
    public void addACardWithAnSmsCode() {
        BankAddActivity a = form();
        fill(a, R.id.bankAdd_etCheckCode, PioneerData.code("createBankInfo", "13800000009"));
        a.findViewById(R.id.bankAdd_tvSubmit).performClick();
        waitFor(a::isFinishing);
        // Index 1 is used because the seeded card is row 0 and the added card follows it.
        Map<String, Object> card = PioneerData.rows("bank_cards", "user_id", "1").get(1);
        assertEquals("6222020000001234", card.get("bank_card"));
        // The screen shows the area with no separators while the row stores it comma-separated, so
        // the commas are removed before comparing.
        assertEquals(((TextView) a.findViewById(R.id.bankAdd_tvArea)).getText().toString(),
                card.get("card_location").toString().replace(",", ""));
    }

    @Test
    public void aWrongCodeAddsNoCard() {
        BankAddActivity a = form();
        String code = PioneerData.code("createBankInfo", "13800000009");
        // Chooses a code that surely differs from the real one: 000000, or 111111 if the real code
        // is 000000.
        fill(a, R.id.bankAdd_etCheckCode, "000000".equals(code) ? "111111" : "000000");
        a.findViewById(R.id.bankAdd_tvSubmit).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Only the seeded card remains.
        assertEquals(1, PioneerData.rows("bank_cards", "user_id", "1").size());
    }
}
