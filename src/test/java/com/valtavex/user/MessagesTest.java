/*
 * Drives the article, notice and chat screens under Robolectric against a stub server. Each test
 * checks what a list shows, what opening an item loads, and what is recorded afterwards, read back
 * through AccountData. The static helpers are shared across the tests: get fetches a URL over
 * OkHttp so a test can read the page a WebView was pointed at, loaded reads the last URL given to
 * a WebView, and row picks a list child by its text. Most tests call login first, while the rest
 * check the logged-out and expired-token paths.
 */
package com.valtavex.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.AccountData;

/** Platform articles, the 创客 guides / announcements / FAQs, and the chat pages. */
public class MessagesTest extends AppTest {

    /**
     * Performs a blocking GET with a fresh client and returns the body as a string. OkHttp does
     * not throw on a non-2xx status, so that body is returned too, while an I/O failure propagates
     * as IOException and fails the test.
     */
    static String get(String url) throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /**
     * Reads the URL recorded by the shadow WebView rather than any rendered content, so the tests
     * fetch that URL themselves with get to inspect the page.
     */
    static String loaded(Activity a, int webview) {
        return shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
    }

    /** The row of a list whose texts contain text. */
    static View row(ViewGroup list, String text) {
        // Returns the first matching child, so when texts repeat the earlier row wins. A miss
        // fails the test with the texts of the whole list rather than returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    @Test
    public void readPlatformArticles() throws IOException {
        login("13800000001");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        news.findViewById(R.id.news_tvPlatform).performClick();
        // The platform tab's fragment is picked by its state argument "1". Any fragment without
        // arguments would make getString throw here.
        Fragment platform = news.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "1".equals(f.getArguments().getString("state"))).findFirst().get();
        ViewGroup list = platform.getView().findViewById(R.id.newsList_llContent);
        // Two articles are expected for this user; the first row is checked by position and the
        // second by its text.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("会员积分规则调整"));
        View row = row(list, "新年拼团节开启");
        // The unread marker is still visible before the row is clicked.
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgItem_vRead).getVisibility());
        row.performClick();
        WebviewActivity web = next(news, WebviewActivity.class);
        assertTrue(get(loaded(web, R.id.mainwebview2)).contains("全场拼团商品低至9.9元"));
        // This is checked after both the click and the page fetch, so either step can be the one
        // that records article 100 as read.
        assertTrue(AccountData.row("users", "user_id", "1").get("read_articles").toString().contains("100"));
    }

    @Test
    public void oldArticleListMarksWhatIsRead() throws IOException {
        login("13800000002");
        MsgListActivity msgs = Robolectric.buildActivity(MsgListActivity.class).setup().get();
        ViewGroup list = msgs.findViewById(R.id.msgLst_llContent);
        waitFor(() -> list.getChildCount() == 2);
        View row = row(list, "会员积分规则调整");
        row.performClick();
        // The unread dot hides as soon as the row is clicked, before the article page is fetched.
        assertEquals(View.GONE, row.findViewById(R.id.msgLstItem_viweNotRead).getVisibility());
        get(next(msgs, WebviewActivity.class).getIntent().getStringExtra("url"));
        // A second activity loads the list afresh, so the hidden dot on the first article has to
        // come from stored state, while the untouched second article stays marked unread.
        MsgListActivity again = Robolectric.buildActivity(MsgListActivity.class).setup().get();
        ViewGroup list2 = again.findViewById(R.id.msgLst_llContent);
        waitFor(() -> list2.getChildCount() == 2);
        assertEquals(View.GONE, row(list2, "会员积分规则调整").findViewById(R.id.msgLstItem_viweNotRead).getVisibility());
        assertEquals(View.VISIBLE, row(list2, "新年拼团节开启").findViewById(R.id.msgLstItem_viweNotRead).getVisibility());
    }

    static NoticeListActivity notices(String type) {
        // Opens the notice list for a type code (0, 1 and 2 are used below) and returns once the
        // loading view is gone.
        NoticeListActivity l = Robolectric.buildActivity(NoticeListActivity.class, new Intent().putExtra("type", type)).setup().get();
        waitFor(() -> l.findViewById(R.id.layout_vLoad).getVisibility() == View.GONE);
        return l;
    }

    @Test
    public void listGuidesAnnouncementsAndFaqs() {
        login("13800000001");
        String guides = texts(notices("0").findViewById(R.id.notice_llContent));
        // Each type must list its own items and none of another type's, which catches a list that
        // ignores the type extra.
        assertTrue(guides, guides.contains("新手指引：如何分享商品赚佣金") && !guides.contains("平台公告"));
        String faqs = texts(notices("2").findViewById(R.id.notice_llContent));
        assertTrue(faqs, faqs.contains("常见问题：佣金什么时候结算") && !faqs.contains("新手指引"));
        NoticeListActivity l = notices("1");
        row(l.findViewById(R.id.notice_llContent), "平台公告：春节期间发货安排").performClick();
        // Clicking an announcement sends the platform_notice_read broadcast, found among the
        // intents broadcast through the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "platform_notice_read".equals(i.getAction())));
        // The detail screen receives the type and the article id as string extras; the clicked
        // announcement has id 2.
        NoticeDetailActivity d = next(l, NoticeDetailActivity.class);
        assertEquals("1", d.getIntent().getStringExtra("type"));
        assertEquals("2", d.getIntent().getStringExtra("aID"));
    }

    @Test
    public void readAnAnnouncement() {
        login("13800000001");
        // The detail is started directly with the extras the list would pass, so it is tested
        // without going through the list.
        NoticeDetailActivity d = Robolectric.buildActivity(NoticeDetailActivity.class, new Intent()
                .putExtra("type", "1").putExtra("aID", "2").putExtra("title", "平台公告：春节期间发货安排")).setup().get();
        WebView web = d.findViewById(R.id.noticeDetail_webview);
        // The body arrives as HTML data with a base URL, not as a URL, so the test reads the data
        // field of that call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("春节期间订单将于初六起陆续发货"));
        // For type 1 the title view shows a fixed label, not the title extra given.
        assertEquals("官方公告", ((TextView) d.findViewById(R.id.noticeDetail_tvTitle)).getText().toString());
        assertTrue(AccountData.row("users", "user_id", "1").get("read_notices").toString().contains("2"));
    }

    @Test
    public void aNoticeOfAnotherKindIsNotFound() {
        // Type 2 is the FAQ type and id 2 is an announcement, so this pair finds nothing and the
        // app shows a not-found toast; the test runs without logging in.
        Robolectric.buildActivity(NoticeDetailActivity.class, new Intent().putExtra("type", "2").putExtra("aID", "2")).setup();
        waitFor(() -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void announcementsWithAnExpiredLogin() {
        // An unknown token makes the list show the expired-login tip, and Global.token is cleared
        // to the empty string.
        Global.token = "stale";
        NoticeListActivity l = Robolectric.buildActivity(NoticeListActivity.class, new Intent().putExtra("type", "1")).setup().get();
        TextView tips = l.findViewById(R.id.error_tvTips);
        waitFor(() -> "登录失效，请重新登录~".equals(tips.getText().toString()));
        assertEquals("", Global.token);
    }

    @Test
    public void openMyMessageList() throws IOException {
        login("13800000001");
        // chattype 0 opens the user's conversation list. Its URL carries the current token, and
        // the fetched page must show the shop, its unread count and the last message.
        ChatListHtmlActivity chat = Robolectric.buildActivity(ChatListHtmlActivity.class,
                new Intent().putExtra("chattype", "0")).setup().get();
        String url = loaded(chat, R.id.chatlist_webview);
        assertTrue(url, url.contains("r=user/index/getunreadmsg&usertype=user&token=" + Global.token));
        String page = get(url);
        assertTrue(page, page.contains("蜀香川味小馆") && page.contains("1条未读") && page.contains("周末也可以使用"));
    }

    @Test
    public void chatWithAShopAndSendAPicture() throws IOException {
        login("13800000001");
        // chattype 1 with a sender opens the single conversation with that shop.
        ChatListHtmlActivity chat = Robolectric.buildActivity(ChatListHtmlActivity.class,
                new Intent().putExtra("chattype", "1").putExtra("sender", "3")).setup().get();
        String url = loaded(chat, R.id.chatlist_webview);
        assertTrue(get(url).contains("周末也可以使用，欢迎光临！"));
        // The picture bytes are arbitrary; the stored file is later compared with them byte for
        // byte.
        byte[] img = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // what the page's script posts: the text, and the picked file as a data URL
        String sent = new OkHttpClient().newCall(new Request.Builder().url(url).post(new FormBody.Builder()
                .add("content", "几点营业？").add("img", "data:image/png;base64," + Base64.getEncoder().encodeToString(img))
                .build()).build()).execute().body().string();
        // The post goes to the same URL as the page, and a JSON state of success means the message
        // was accepted.
        assertTrue(sent, sent.contains("\"state\":\"success\""));
        String page = get(url);
        assertTrue(page, page.contains("几点营业？"));
        // The greedy leading .* backtracks to the last img whose src starts with a slash, keeping
        // only that path, and (?s) lets the dots span newlines. If no img matches, the whole page
        // is left unchanged and passed to the file lookup.
        String src = page.replaceAll("(?s).*<img src=\"/([^\"]+)\".*", "$1");
        assertArrayEquals(img, AccountData.file(src));
        // Swapping chatpage for getunreadmsg in the URL reads the list view, where no unread count
        // remains once the conversation has been opened.
        assertFalse(get(url.replace("chatpage", "getunreadmsg")).contains("未读"));
    }

    @Test
    public void chatPagesAskForLogin() throws IOException {
        ChatListHtmlActivity chat = Robolectric.buildActivity(ChatListHtmlActivity.class,
                new Intent().putExtra("chattype", "1").putExtra("sender", "3")).setup().get();
        // Without a login, the fetched chat page itself carries the login prompt.
        assertTrue(get(loaded(chat, R.id.chatlist_webview)).contains("请先登录"));
    }
}
