/*
 * Tests the feedback form. Empty text is refused before sending. Text with two picked pictures is
 * stored in AccountData's feedbacks table along with the picture paths. Without a login, the
 * server's refusal code shows as the toast and nothing is stored.
 */
package com.valtavex.user;

import static com.valtavex.user.ProfileTest.pickPictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.AccountData;

/** Feedback with pictures (创客 panel → IdeaReturnActivity). */
public class FeedbackTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sendFeedbackWithPictures() throws Exception {
        login("13800000001");
        IdeaReturnActivity idea = Robolectric.buildActivity(IdeaReturnActivity.class).setup().get();
        idea.findViewById(R.id.ideaReturn_tvSubmit).performClick();
        // This toast comes straight after the click, before any text is entered.
        assertEquals("评价内容不能留空", ShadowToast.getTextOfLatestToast());
        ((EditText) idea.findViewById(R.id.ideaReturn_etWord)).setText("希望增加夜间模式");
        pickPictures(idea, R.id.flexBox_rlAdd, 2);
        // Two picked pictures plus the add tile make three children in the flex box.
        assertEquals(3, ((ViewGroup) idea.findViewById(R.id.ideaReturn_flexbox)).getChildCount());
        idea.findViewById(R.id.ideaReturn_tvSubmit).performClick();
        waitFor(idea::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> f = AccountData.table("feedbacks").get(0);
        assertEquals("1", f.get("user_id"));
        assertEquals("希望增加夜间模式", f.get("content"));
        List<Object> imgs = (List<Object>) f.get("imgs");
        assertEquals(2, imgs.size());
        // The stored path must resolve to a file uploaded to AccountData, not just be recorded.
        assertNotNull(AccountData.file(imgs.get(1).toString()));
    }

    @Test
    public void feedbackWithoutLoginIsRefused() {
        IdeaReturnActivity idea = Robolectric.buildActivity(IdeaReturnActivity.class).setup().get();
        ((EditText) idea.findViewById(R.id.ideaReturn_etWord)).setText("好用");
        idea.findViewById(R.id.ideaReturn_tvSubmit).performClick();
        // On this refusal the error code itself is the toast text, and the table stays empty.
        waitFor(() -> "40000".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AccountData.table("feedbacks").isEmpty());
    }
}
