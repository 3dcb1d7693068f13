/*
 * Checks the customer-service question thread of a logged-in user. The thread lists each question
 * before its answer, asking a question appends a new entry, and pulling up past the last page
 * leaves the thread as it was. The open helper logs a seeded user in, builds the activity and
 * waits until the thread has at least one row, so every test starts from the seeded thread. The
 * ask test also reads the stub server's feedback table to confirm the question was stored.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.ShopsState;

/** §12 My questions to customer service: read the thread, ask. */
public class ServiceCenterTest extends AppTest {

    static ServiceCenterActivity open() {
        login("13800000001");
        ServiceCenterActivity a = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        // Any row is enough here; each test then checks its own exact counts.
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.questionList_llContent)).getChildCount() > 0);
        return a;
    }

    @Test
    public void threadShowsMyQuestionsWithTheAnswers() {
        ServiceCenterActivity a = open();
        String shown = texts(a.findViewById(R.id.questionList_llContent));
        // Question and answer are compared by position in the joined thread text, so the answer
        // must follow its question.
        assertTrue(shown, shown.indexOf("服务券过期了还能退款吗？") < shown.indexOf("未使用的过期服务券可在订单详情中申请退款。"));
        assertTrue(shown, shown.contains("小羊") && shown.contains("客服小优"));
    }

    @Test
    public void askAQuestion() {
        ServiceCenterActivity a = open();
        EditText input = a.findViewById(R.id.serviceCenter_etContent);
        // With the input empty the tap is refused with a toast and nothing is sent.
        a.findViewById(R.id.serviceCenter_btnQuestion).performClick();
        assertEquals("请输入您的问题!", ShadowToast.getTextOfLatestToast());

        input.setText("团购券可以转赠吗？");
        a.findViewById(R.id.serviceCenter_btnQuestion).performClick();
        LinearLayout thread = a.findViewById(R.id.questionList_llContent);
        // The seeded thread has two rows, so the new question lands as the third, at index 2.
        waitFor(() -> thread.getChildCount() == 3);
        assertTrue(texts(thread.getChildAt(2)).contains("团购券可以转赠吗？"));
        // After a send the input box is emptied.
        assertEquals("", input.getText().toString());
        // Counts user 1's stored feedback rows; two are expected once the new question is stored.
        assertEquals(2, ShopsState.count("feedback", "user_id", "1"));
    }

    @Test
    public void pullingUpPastTheLastPageKeepsTheThread() {
        ServiceCenterActivity a = open();
        View content = ((PtrFrameLayout) a.findViewById(R.id.questionList_pcfContent)).getContentView();
        long t = SystemClock.uptimeMillis();
        // A down at y 400 then an up at y 100 form an upward drag on the content view, which the
        // test expects the pull frame to take as a request for the next page.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100, 0));
        waitFor(() -> "没有更多数据了!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed page load leaves the two seeded rows alone.
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.questionList_llContent)).getChildCount());
    }
}
