/*
 * Sends form posts to the API on a background thread and hands each reply to a Handler as a
 * Message. post and postV2 build the request, run it off the main thread, and pass the raw reply
 * to initMessage. initMessage turns the JSON state field into a what code (1 success, 2 failure, 5
 * noaddress) and puts the msg field in obj. Network and parse failures become what 2 with a text
 * from getExceptionString. ofThisLoad and loadGeneration let a subclass drop replies to requests
 * sent before a list restarted, and openProgress and hideProgress manage a progress dialog.
 */
package com.valtavex.user.fragment;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.valtavex.user.dialog.DialogProgress;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BaseFragment extends Fragment {

    /**
     * Set by openProgress and cleared by hideProgress; null means no dialog is held.
     */
    protected DialogProgress progress;
    /**
     * Page counter for paged lists; GoodFavFragment declares its own private page, which hides
     * this one.
     */
    int page = 1;

    /**
     * Turns a request failure into the text shown to the user. Timeouts, unknown hosts and
     * connection failures each get a fixed message, and any other exception gets a generic prefix
     * followed by its toString. The stack trace is printed first.
     */
    private String getExceptionString(Exception e) {
        e.printStackTrace();
        String msg = "";
        if (e instanceof SocketTimeoutException) {
            msg = "请求超时";
        } else if (e instanceof UnknownHostException) {
            msg = "没有网络";
        } else if (e instanceof ConnectException) {
            msg = "网络连接";
        } else {
            msg = "未知异常" + e.toString();
        }
        return msg;
    }

    /**
     * The reply must carry both state and msg, or what becomes 2 with a fixed server-error text.
     * Example: {"state":"success","msg":"[...]"} gives what 1 with obj set to the msg text, which
     * the handlers then parse as their payload list.
     */
    private Message initMessage(Message message, String serverReturn) {
        Map resultMap = JsonUtil.Json2Map(serverReturn);
        if (resultMap.containsKey("state") && resultMap.containsKey("msg")) {
            String state = resultMap.get("state").toString();
            switch (state) {
                case "success":
                    message.what = 1;
                    break;
                case "noaddress":
                    message.what = 5;
                    break;
                case "nologin":
                    // A nologin reply wipes the stored login data of the host activity before it
                    // is reported as a failure.
                    DataUtil.clearData(getActivity());
                    message.what = 2;
                    message.obj = "请先登录!";
                    break;
                default:
                    message.what = 2;
                    break;
            }
            // Runs for every reply that has both keys, so obj ends up as the server's msg text and
            // replaces any text set in the switch.
            String msg = resultMap.get("msg").toString();
            message.obj = msg;
        } else {
            message.what = 2;
            message.obj = "服务器异常";
        }
        return message;
    }

    // walks a long response in chunks of 4000 characters
    private void printResult(String str, String serverReturn) {
        if (serverReturn.length() > 4000) {
            for (int i = 0; i < serverReturn.length(); i += 4000) {
                if (i + 4000 < serverReturn.length())
                    serverReturn.substring(i, i + 4000);
                else
                    serverReturn.substring(i, serverReturn.length());
            }
        }
    }

    protected void hideProgress() {

        // Clearing the field makes a second call do nothing.
        if (this.progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    protected void openProgress() {
        // Needs an attached context.
        progress = new DialogProgress(getContext());
        progress.show();
    }

    /** Raised when a list starts again from page 1; replies to the requests sent before are then dropped. */
    protected int loadGeneration = 0;

    /** The handler, passing on only the replies of requests sent in the current load generation. */
    protected Handler ofThisLoad(final Handler handler) {
        // The generation is captured when the wrapper is made. Example: a reply wrapped while
        // loadGeneration is 0 is dropped if a restart has since raised the field to 1.
        final int generation = loadGeneration;
        // Created without a Looper argument, so it must be built on a thread that has a Looper,
        // normally the main thread, and it dispatches on that thread.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (generation == loadGeneration) {
                    // Calls handleMessage directly, so the wrapped handler must override
                    // handleMessage; a Handler.Callback set on it is never reached.
                    handler.handleMessage(msg);
                }
            }
        };
    }

    protected void post(String data, Handler handler) {
        // When the fragment is not attached, no request is sent and the handler gets no message.
        if (getActivity() == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUtil.getApiUrl(getContext());
                String encryptData = Des.encrypt(data);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder build = new FormBody.Builder();
                // The whole query string is encrypted and sent in a single form field named
                // params.
                build.add("params", encryptData);
                FormBody formBody = build.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                // Obtaining the message from handler makes handler its target, so sendMessage
                // delivers it on handler's thread.
                Message message = handler.obtainMessage();

                // If the fragment detached while the request was being built, the thread ends
                // without sending a message.
                if (getActivity() == null) {
                    return;
                }
                String serverReturn = "";
                try {
                    // execute() blocks this thread until the server answers. A failure here,
                    // including one thrown while initMessage parses the reply, goes to the catch
                    // block.
                    serverReturn = client.newCall(request).execute().body().string();
                    printResult(data, serverReturn);
                    message = initMessage(message, serverReturn);
                } catch (Exception ex) {
                    // A failure is reported as what 2 with a readable text, and the exception is
                    // sent to the crash-reporting library.
                    message.what = 2;
                    message.obj = getExceptionString(ex);
                    printResult(data, serverReturn);
                    CrashReport.postCatchedException(ex);
                } finally {
                    // Handlers call msg.obj.toString(), so obj is given a fixed text when null.
                    // The finally block sends exactly one message for each request that reached
                    // the try.
                    if (message.obj == null)
                        message.obj = "数据为null";
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Follows the same path as post but also sends a route field.
     */
    protected void postV2(String data, String route, Handler handler) {
        if (getActivity() == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ApiUtil.getApiUrl(getContext());
                String encryptData = Des.encrypt(data);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder build = new FormBody.Builder();
                build.add("params", encryptData);
                // route is sent as plain text next to the encrypted params.
                build.add("route", route);

                FormBody formBody = build.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Message message = handler.obtainMessage();

                if (getActivity() == null) {
                    return;
                }
                String serverReturn = "";
                try {
                    serverReturn = client.newCall(request).execute().body().string();
                    // On success the reply is passed to printResult only in debug builds; the
                    // catch below calls it in every build.
                    if (ApiUtil.isApkInDebug(getContext())) {
                        printResult(data, serverReturn);
                    }
                    message = initMessage(message, serverReturn);
                } catch (Exception ex) {
                    message.what = 2;
                    message.obj = getExceptionString(ex);
                    printResult(data, serverReturn);
                    CrashReport.postCatchedException(ex);
                } finally {
                    if (message.obj == null)
                        message.obj = "数据为null";
                    handler.sendMessage(message);
                }
            }
        }).start();
    }


}
