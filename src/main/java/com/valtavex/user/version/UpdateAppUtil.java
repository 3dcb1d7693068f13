/*
 * Checks the server for an app update and compares the result with the installed versionCode.
 * updateApp sends a Des-encrypted parameter string as a header from a background thread. It then
 * hands the outcome to a main-looper Handler: what 1 with the server's msg JSON, or what 2 with an
 * error text. On the main thread the handler broadcasts hide_progress. It then posts
 * NewVersionNotify on EventBus when the server's version is higher, or toasts the error. The
 * static currentContext and fromMainActivity fields carry the caller's context and origin to the
 * handler, so each call overwrites them.
 */
package com.valtavex.user.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 自动更新app
 */
public class UpdateAppUtil {

    /**
     * Read by the Handler. updateApp sets it to the application context, and getAPPServerVersion
     * sets it to whatever context it is given.
     */
    private static Context currentContext;

    /**
     * Set by getAPPServerVersion from the server's download_address field.
     */
    private static String apkPath;

    /**
     * True when updateApp was called from a class whose simple name is MainActivity. It selects
     * which server version field the handler compares.
     */
    private static boolean fromMainActivity;

    /**
     * 获取当前服务器版本号
     * @return int 版本号
     */
    public static int getAPPServerVersion(Context context){
        // execute() runs the request synchronously, so this must be called off the main thread. On
        // the main thread, Android throws a network exception, which lands in the catch and
        // returns 0.
        currentContext = context;
        OkHttpClient okHttpClient = new OkHttpClient();
        Headers.Builder headersbuilder = new Headers.Builder();
        headersbuilder.add("client", "service");
        Headers headers = headersbuilder.build();
        Request request = new Request.Builder()
                .url(Global.apiUrl+"")
                .headers(headers)
                .build();
        try{
            Response response = okHttpClient.newCall(request).execute();
            String rInfo = response.body().string();
            // The response is nested: state must be success, and message is itself a JSON string
            // holding version and download_address. For example, a message with version 42 returns
            // 42.
            Map<String, Object> map = JsonUtil.Json2Map(rInfo);
            if(map.get("state").equals("success")){
                String msgInfo = map.get("message").toString();
                Map<String, Object> msgMap = JsonUtil.Json2Map(msgInfo);
                if(msgMap.containsKey("version")){
                    apkPath = msgMap.get("download_address").toString();
                    return Integer.parseInt(msgMap.get("version").toString());
                }
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);
        }catch (Throwable e){
        }

        // 0 covers every failure, a non-success state and a missing version field.
        return 0;
    }

    /**
     * 获得版本号
     * @param context
     * @return
     */
    public static int getAppLocalVersion(Context context){
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try{
            // If the lookup fails, the exception is reported and versionCode stays 0.
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (Exception e){
            CrashReport.postCatchedException(e);
        }
        return versionCode;
    }

    /**
     * 获得版本名称
     * @param context
     * @return
     */
    public static String getAppLocalVersionName(Context context){
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try{
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (Exception e){}
        return versionName;
    }

    //判断是否安装了某个app
    public static boolean isAvilible(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();
        // Scans the installed packages with a case-insensitive name match. On newer Android
        // versions, the list only contains packages visible to this app.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if(pn.equalsIgnoreCase(packageName)){
                return true;
            }
        }
        return false;
    }

    //检测版本是否可更新，有新版本时发送通知事件
    public static void updateApp(final Context context){
        // The application context outlives the caller, so the Handler can still toast and
        // broadcast after the activity is gone.
        currentContext = context.getApplicationContext();
        // Compares only the simple class name, so any class named MainActivity counts.
        fromMainActivity = context.getClass().getSimpleName().equals("MainActivity");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String prames = "type=androidupdata&client=customer";
                String protobuf = Des.encrypt(prames).trim();
                OkHttpClient okHttpClient = new OkHttpClient();
                Headers.Builder headersbuilder = new Headers.Builder();
                headersbuilder.add("params", protobuf);
                Headers headers = headersbuilder.build();

                final Request request = new Request.Builder()
                        .url(ApiUtil.getApiUrl(currentContext))
                        .headers(headers)
                        .build();
                // The message is obtained before the request so the finally block can send it on
                // both success and failure.
                Message msg = handler.obtainMessage();
                try{
                    Response response = okHttpClient.newCall(request).execute();
                    String rInfo = response.body().string();
                    Map<String, Object> map = JsonUtil.Json2Map(rInfo);
                    // A missing state key makes equals throw on null. The catch turns that into a
                    // what 2 message.
                    if(map.get("state").equals("success")){
                        msg.what = 1;
                        msg.obj = map.get("msg").toString();
                    }else{
                        msg.what = 2;
                        msg.obj = map.get("msg").toString();
                    }
                }catch (Exception e){
                    msg.what = 2;
                    msg.obj = e.getMessage();
                    CrashReport.postCatchedException(e);
                }finally {
                    // An exception with no message leaves obj null. The default text keeps the
                    // handler's toString call from failing.
                    if(msg.obj == null){
                        msg.obj = "数据异常";
                    }
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * Bound to the main looper, so the toast, the broadcast and the EventBus post run on the UI
     * thread whichever thread sent the message.
     */
    static Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Sent before the switch, so the progress indicator is hidden for both outcomes.
            currentContext.sendBroadcast(new Intent("hide_progress"));
            switch (msg.what){
                case 1://成功
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    int vc = UpdateAppUtil.getAppLocalVersion(currentContext);
                    // Both keys must be present even though only one is compared. If either is
                    // missing, nothing is posted and no message is shown.
                    if(map.containsKey("version") && map.containsKey("oldestversion")){
                        int mVc = 0;
                        try{
                            // From MainActivity the threshold is oldestversion, otherwise version.
                            // For example, with installed 10, oldestversion 9 and version 12,
                            // MainActivity posts nothing while other callers post
                            // NewVersionNotify.
                            if (fromMainActivity) {
                                mVc = Integer.parseInt(map.get("oldestversion").toString());
                            } else {
                                mVc = Integer.parseInt(map.get("version").toString());
                            }
                        }catch (NumberFormatException e){
                            Toast.makeText(currentContext, "版本信息有误", Toast.LENGTH_SHORT).show();
                            CrashReport.postCatchedException(e);
                            return;
                        }
                        // Only a strictly higher server value posts the event; an equal version
                        // does nothing.
                        if(mVc > vc){
                            EventBus.getDefault().post(new NewVersionNotify());
                        }
                    }
                    break;
                case 2://失败
                    Toast.makeText(currentContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
