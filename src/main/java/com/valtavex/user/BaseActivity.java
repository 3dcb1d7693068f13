/*
 * Pins the font scale to the default, wires optional title-bar views, shows a progress dialog and
 * sends DES-encrypted form posts on worker threads that report back as a Message on the caller's
 * Handler. Each post variant encrypts the params string, posts it as the form field "params" to
 * the URL from ApiUtil, and lets initMessage turn the JSON reply into message.what (1 success, 5
 * noaddress, 2 otherwise) with text in message.obj. Network failures also arrive as what 2, so
 * callers' handlers are expected to call hideProgress. Activities register with ActivityCollector
 * in onCreate and unregister in onDestroy.
 */
package com.valtavex.user;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtavex.user.dialog.DialogProgress;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BaseActivity extends FragmentActivity {
    protected DialogProgress progress;
    protected TextView tvTitle;
    protected ImageView imgBack;
    protected int page = 1;

    /**
     * Runs on every resource lookup: if the system font scale is not 1, the configuration is reset
     * to defaults, so text sizes ignore the user's font-size setting.
     */
    @Override
    public Resources getResources() {//禁止app字体大小跟随系统字体大小调节
        Resources resources = super.getResources();
        float fontSize = resources.getConfiguration().fontScale;
        if (fontSize != 1) {//非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * getResources is called here only for its side effect of resetting the font scale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Subclasses must call setContentView before super.onCreate, or both title views come back
     * null and are skipped. Title text comes from the activity's own label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this, getClass());
        tvTitle = findViewById(R.id.title_tvTitle);
        imgBack = findViewById(R.id.title_imgBack);
        if (tvTitle != null)
            tvTitle.setText(getTitle());
        if (imgBack != null)
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
    }

    /**
     * Nulls the field after dismissing, so repeated calls are no-ops and openProgress can test for
     * an active dialog.
     */
    protected void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Dismisses any current dialog first so only one is referenced. A background thread then hides
     * the dialog after 3.2 s, even if the request is still running.
     */
    protected void openProgress() {
        hideProgress();
        progress = new DialogProgress(this);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != progress) {
                                hideProgress();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                }

            }
        }).start();
    }

    /**
     * Always shows the progress dialog. params is a query-style string such as
     * "type=...&token=...", encrypted as a whole before sending.
     */
    protected void post(String params, Handler mHandler) {
        openProgress();
        new Thread(new Runnable() {
            public void run() {
                String edStr = Des.encrypt(params);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                FormBody requestBody = builder.add("params", edStr).build();
                Request request = new Request.Builder().url(ApiUtil.getApiUrl(BaseActivity.this)).post(requestBody).build();

                // obtainMessage ties the message to mHandler, so sendMessage delivers it on that
                // handler's thread.
                Message message = mHandler.obtainMessage();
                String result = "";
                try {
                    // execute() blocks this worker thread until the whole body has been read into
                    // a string.
                    result = okHttpClient.newCall(request).execute().body().string();
                    if (ApiUtil.isApkInDebug(BaseActivity.this))
                        printResult(params, result);
                    message = initMessage(params, message, result);
                } catch (Exception e) {
                    message.what = 2;
                    message.obj = getExceptionString(e);
                    printResult(params, result);
                    CrashReport.postCatchedException(e);
                } finally {
                    // Guarantees a non-null obj, because handlers call message.obj.toString()
                    // directly.
                    if (message.obj == null)
                        message.obj = "数据为null";
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }


    /**
     * Same request as post, but the progress dialog is shown only when isForm is true, allowing
     * silent background calls.
     */
    protected void post(String params, Handler mHandler, boolean isForm) {
        if (isForm) {
            openProgress();
        }
        new Thread(new Runnable() {
            public void run() {
                String edStr = Des.encrypt(params);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                FormBody requestBody = builder.add("params", edStr).build();
                Request request = new Request.Builder().url(ApiUtil.getApiUrl(BaseActivity.this)).post(requestBody).build();

                Message message = mHandler.obtainMessage();
                String result = "";
                try {
                    result = okHttpClient.newCall(request).execute().body().string();
                    if (ApiUtil.isApkInDebug(BaseActivity.this))
                        printResult(params, result);
                    message = initMessage(params, message, result);
                } catch (Exception e) {
                    message.what = 2;
                    message.obj = getExceptionString(e);
                    printResult(params, result);
                    CrashReport.postCatchedException(e);
                } finally {
                    if (message.obj == null)
                        message.obj = "数据null";
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Defaults to showing the progress dialog.
     */
    protected void postV2(String params, String route, Handler mHandler) {
        postV2(params, route, mHandler, true);
    }

    protected void postV2(String params, String route, Handler mHandler, boolean isForm) {
        if (isForm) {
            openProgress();
        }
        new Thread(new Runnable() {
            public void run() {
                String edStr = Des.encrypt(params);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                // route is sent as a separate form field in plain text; only params is encrypted.
                FormBody requestBody = builder.add("params", edStr).add("route", route).build();
                Request request = new Request.Builder().url(ApiUtil.getApiUrl(BaseActivity.this)).post(requestBody).build();

                Message message = mHandler.obtainMessage();
                String result = "";
                try {
                    result = okHttpClient.newCall(request).execute().body().string();
                    if (ApiUtil.isApkInDebug(BaseActivity.this))
                        printResult(params, result);
                    message = initMessage(params, message, result);
                } catch (Exception e) {
                    message.what = 2;
                    message.obj = getExceptionString(e);
                    printResult(params, result);
                    CrashReport.postCatchedException(e);
                } finally {
                    if (message.obj == null)
                        message.obj = "数据null";
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    protected void printResult(String params, String result) {
        int maxLen = 4000;
        if (result.length() > maxLen) {
            int start = 0;
            while (start < result.length()) {
                int end = start + maxLen;
                if (end < result.length())
                    result.substring(start, end);
                else
                    result.substring(start, result.length());
                start = end;
            }
        }

    }

    /**
     * Maps a timeout to "request timed out", an unknown host to "no network" and a refused
     * connection to "network connection error". Anything else returns "unknown error" plus the
     * exception text.
     */
    private String getExceptionString(Exception e) {
        e.printStackTrace();
        if (e instanceof SocketTimeoutException) {
            return "请求超时";
        } else if (e instanceof UnknownHostException) {
            return "没有网络";
        } else if (e instanceof ConnectException) {
            return "网络连接异常";
        } else {
            return "未知异常" + e.toString();
        }
    }

    /**
     * Needs both "state" and "msg". Example: {"state":"nologin","msg":"x"} gives what 2, clears
     * stored user data, and ends with obj "x", because the msg assignment after the switch
     * overwrites the login prompt. A reply missing either key gives what 2 and "server error", and
     * is reported with params and result joined by ";".
     */
    private Message initMessage(String params, Message message, String result) {
        Map<String, Object> map = JsonUtil.Json2Map(result);
        if (map.containsKey("state") && map.containsKey("msg")) {
            switch (map.get("state").toString()) {
                case "success":
                    message.what = 1;
                    break;
                case "nologin":
                    message.what = 2;
                    message.obj = "请先登录!";
                    DataUtil.clearData(BaseActivity.this);
                    break;
                case "noaddress":
                    message.what = 5;
                    break;
                default:
                    message.what = 2;
                    break;
            }
            message.obj = map.get("msg").toString();
        } else {
            message.what = 2;
            message.obj = "服务器异常";
            printResult(params, result);
            CrashReport.postCatchedException(new Throwable(params + ";" + result));
        }
        return message;
    }

    /**
     * Umeng analytics needs the resume and pause calls paired in every activity to track page
     * time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The dialog is dismissed before super.onDestroy so it is not left attached to the destroyed
     * window.
     */
    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

}
