/*
 * Walks one report from a chat screen to the stub server. It opens the chat, taps the report icon
 * to reach the report screen, and enters text and one picture. After submitting, it checks the
 * toast and the stored feedback row.
 */
package com.valtavex.user.report;

import static com.valtavex.user.ProfileTest.pickPictures;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.valtavex.user.AppTest;
import com.valtavex.user.ChatListHtmlActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.util.ApiUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.AccountData;

/** Report something from a chat (ChatListHtml report icon → ReportActivity). */
public class ReportActivityTest extends AppTest {

    @Test
    public void reportFromAChatWithAPicture() throws Exception {
        login("13800000002");
        ChatListHtmlActivity chat = Robolectric.buildActivity(ChatListHtmlActivity.class,
                new Intent().putExtra("chattype", "1").putExtra("sender", "3")).setup().get();
        // Sets the API address by hand, because the chat screen is built directly here and skips
        // the start-up that sets it.
        Global.apiUrl = ApiUtil.getApiUrl(chat); // as MainActivity sets it at start
        chat.findViewById(R.id.title_imgReport).performClick();
        ReportActivity report = next(chat, ReportActivity.class);
        ((EditText) report.findViewById(R.id.ideaReturn_etWord)).setText("商家发送广告");
        // Adds one picture through the add button, using the helper from ProfileTest.
        pickPictures(report, R.id.flexBox_rlAdd, 1);
        report.findViewById(R.id.ideaReturn_tvSubmit).performClick();
        waitFor(report::isFinishing);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        // Reads row 0 of feedbacks, so the table must hold no earlier feedback for this check to
        // find the report.
        Map<String, Object> f = AccountData.table("feedbacks").get(0);
        assertEquals("uclient", f.get("tp"));
        assertEquals("商家发送广告", f.get("content"));
        assertEquals(1, ((List<?>) f.get("imgs")).size());
    }
}
