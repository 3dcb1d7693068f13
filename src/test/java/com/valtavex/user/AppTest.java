package com.valtavex.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.valtavex.user.util.Des;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.TestServer;

/** Base of the app's tests: the stub server with its seed state, and helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshServer() {
        TestServer.fresh();
        // A device creates the manifest's content providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valtavex.user.com.squareup.picasso");
        Global.token = "";
        Global.encryptUserID = "";
        Global.isMarketer = "";
        ActivityCollector.activities.clear();
    }

    /**
     * Ends the test as a user leaving the app does: its screens finish (which ends the countdowns
     * that watch isFinishing), answers still on their way reach them, and its windows stop, so that
     * what the other countdown threads go on posting lays nothing out in the next test.
     */
    @After
    public void leave() {
        for (Stage stage : Stage.values()) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                a.finish();
            }
        }
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
        WindowManagerGlobal.getInstance().setStoppedState(null, true);
    }

    /** Runs the main looper until the condition holds (the app answers on worker threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in as the seed user with this mobile, as LoginByMobileActivity does, and keeps the token. */
    protected static void login(String mobile) {
        try {
            String params = Des.encrypt("user_name=" + mobile + "&type=loginV2&pwd=123456&deviceId=");
            Request request = new Request.Builder().url(RuntimeEnvironment.getApplication().getString(R.string.apiUrl))
                    .post(new FormBody.Builder().add("params", params).build()).build();
            String body = new OkHttpClient().newCall(request).execute().body().string();
            java.util.Map<String, Object> msg = com.valtavex.user.util.JsonUtil.Json2Map(
                    com.valtavex.user.util.JsonUtil.Json2Map(body).get("msg").toString());
            Global.token = Des.decrypt(msg.get("token").toString());
            Global.isMarketer = msg.get("isMarketer").toString();
            RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                    .putString("token", Global.token).putString("isMarketer", Global.isMarketer).commit();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every text a view tree shows. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The activity the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        return c.setup().get();
    }
}
