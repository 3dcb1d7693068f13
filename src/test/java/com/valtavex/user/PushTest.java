/*
 * Checks Umeng push handling without the push service. initUpush installs the handlers on the
 * PushAgent singleton before each test, and receive passes a payload to its notification handler.
 * The tests then read the home badge, the stored pushes and the push list on the news screen.
 * Payloads are JSON strings in the custom field, and their handleType, ids and goods_type decide
 * which screen a tap opens.
 */
package com.valtavex.user;

import static com.valtavex.user.MessagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.helper.AppInitHelper;
import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.receiver.MfrMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Umeng push: the service never delivers here, so each test hands a payload to the entry point the
 * SDK would call (the handlers PushHelper installs, PushActivity/MfrMessageActivity.onMessage).
 */
public class PushTest extends AppTest {
    /**
     * A goods push with goods_type 1, which opens TuanGoodDetailActivity for goods 1 when tapped.
     */
    static final String GOODS = "{\"title\":\"拼团成功\",\"desc\":\"您的拼团已成团\",\"handleType\":\"goods\",\"goods_id\":\"1\",\"goods_type\":\"1\"}";

    Application app;

    @Before
    public void initPush() {
        app = RuntimeEnvironment.getApplication();
        AppInitHelper.initUpush(app); // as the app does at start once the consent is given
    }

    /**
     * The payload goes in custom; title and text are the same for every message.
     */
    static UMessage message(String custom) {
        UMessage m = new UMessage();
        m.custom = custom;
        m.title = "优享商城";
        m.text = "您有一条新消息";
        return m;
    }

    void receive(String custom) {
        PushAgent.getInstance(app).getMessageHandler().dealWithNotificationMessage(app, message(custom));
    }

    /**
     * Waits for some activity to be started from the given one, then consumes that start, so a
     * later call checks the next one; the screen class and one string extra must match.
     */
    static void opened(Activity from, Class<?> screen, String key, String value) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getStringExtra(key));
    }

    /**
     * The push tab is the fragment whose state argument is "0"; with none, get() throws
     * NoSuchElementException, and a fragment without arguments makes the filter throw
     * NullPointerException.
     */
    static ViewGroup pushList(NewsActivity news) {
        Fragment push = news.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "0".equals(f.getArguments().getString("state"))).findFirst().get();
        return push.getView().findViewById(R.id.newsList_llContent);
    }

    @Test
    public void receiveAPush() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.home_tvNoticeTips);
        // A plain-text payload and then a goods payload arrive, and the badge is expected to read
        // 1 once it shows.
        receive("欢迎回来");
        receive(GOODS);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // Stored pushes are kept as unread, with isRead "0", in the pushdata preferences.
        assertTrue(app.getSharedPreferences("pushdata", 0).getString("data", "").contains("\"isRead\":\"0\""));
        // A custom message, as opposed to a notification, shows its text as a toast.
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, message("欢迎回来"));
        waitFor(() -> "欢迎回来".equals(ShadowToast.getTextOfLatestToast()));
        UMessage styled = message(GOODS);
        // With builder_id 1 the handler builds the notification with its own content view.
        styled.builder_id = 1;
        assertNotNull(PushAgent.getInstance(app).getMessageHandler().getNotification(app, styled).contentView);
    }

    @Test
    public void readStoredPushesAndOpenOne() {
        login("13800000001");
        // This push arrives before the home screen exists, so the list must come from storage.
        receive(GOODS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_rlNotice).performClick();
        NewsActivity news = next(main, NewsActivity.class);
        ViewGroup list = pushList(news);
        View row = row(list, "拼团成功");
        assertTrue(texts(row).contains("您的拼团已成团"));
        receive("{\"title\":\"订单已发货\",\"desc\":\"快递已揽收\",\"handleType\":\"orderInfo\",\"order_id\":\"1\",\"goods_type\":\"1\"}");
        // A push arriving while the list shows is added to it at once, at the top.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("订单已发货"));
        row(list, "拼团成功").performClick();
        opened(news, TuanGoodDetailActivity.class, "goods_id", "1");
    }

    @Test
    public void pushesWithoutWhatTheyOpenSaySo() {
        // No login here: one goods push lacks goods_type and another has goods_type 9, which no
        // branch handles, and each answers a tap with a toast.
        receive("{\"title\":\"缺少类型\",\"handleType\":\"goods\",\"goods_id\":\"1\"}");
        receive("{\"title\":\"未知类型\",\"handleType\":\"goods\",\"goods_id\":\"1\",\"goods_type\":\"9\"}");
        ViewGroup list = pushList(Robolectric.buildActivity(NewsActivity.class).setup().get());
        row(list, "缺少类型").performClick();
        assertEquals("参数不全,无法跳转", ShadowToast.getTextOfLatestToast());
        row(list, "未知类型").performClick();
        assertEquals("未知类型:9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openAPushToItsGoodsOrOrder() {
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        // The body nests the payload as an escaped JSON string in body.custom; goods_type 4 opens
        // ServiceDetailActivity for goods 9.
        String body = "{\"display_type\":\"notification\",\"body\":{\"title\":\"到店服务\",\"custom\":"
                + "\"{\\\"handleType\\\":\\\"goods\\\",\\\"goods_id\\\":\\\"9\\\",\\\"goods_type\\\":\\\"4\\\"}\"}}";
        push.onMessage(new Intent().putExtra("body", body));
        waitFor(push::isFinishing);
        // PushActivity finishes after starting the home screen, which then opens the service page.
        MainActivity main = next(push, MainActivity.class);
        opened(main, ServiceDetailActivity.class, "goods_id", "9");
        // a click on a notification while the app runs
        PushAgent.getInstance(app).getNotificationClickHandler().openActivity(app,
                message("{\"handleType\":\"orderInfo\",\"order_id\":\"1\",\"goods_type\":\"1\"}"));
        // The click handler opens the order detail for an orderInfo payload.
        opened(main, GoodsOrderDetailActivity.class, "order_id", "1");
    }

    @Test
    public void seeAVendorChannelPushText() {
        MfrMessageActivity mfr = Robolectric.buildActivity(MfrMessageActivity.class).setup().get();
        mfr.onMessage(new Intent().putExtra("body", "您的订单已发货"));
        // A body from a vendor channel is shown as plain text, without parsing.
        assertEquals("您的订单已发货", ((TextView) mfr.findViewById(R.id.push_tvMsg)).getText().toString());
    }
}
