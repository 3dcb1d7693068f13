/*
 * Sets up Umeng push for the app: SDK initialisation, registration, message handling and click
 * handling. init configures the SDK, then installs the handlers through pushSetting, then
 * registers the device, and adds the vendor channels only in the main process. A custom message is
 * posted to the main looper and shown as a Toast. Builder id 1 selects a custom notification
 * layout. Each shown notification whose payload is a JSON object is prepended to a JSON array in
 * the "pushdata" preferences, and a "get_new_push" broadcast is sent. Tapping a notification that
 * opens an activity first broadcasts its payload as "push_online".
 */
package com.valtavex.user.helper;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valtavex.user.R;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class PushHelper
{
    /**
     * The handlers are installed before register is called, so messages arriving once registration
     * succeeds already go to the custom handlers.
     */
    public static void init(final Context context)
    {
        UMConfigure.init(context, APP_KEY, APP_CHANGEL,UMConfigure.DEVICE_TYPE_PHONE,APP_SECRET);

        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setResourcePackageName("com.valtavex.user");

        pushSetting(context);

        // Both registration callbacks are empty, so the device token is neither stored nor passed
        // on, and a failure is not reported.
        mPushAgent.register((new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
            }

            @Override
            public void onFailure(String code, String desc) {
            }
        }));
        if(UMUtils.isMainProgress(context)) {
            // 小米、华为、魅族通道的设备推送注册
            registerDeviceChannel(context);
        }

    }

    /**
     * Sets up the push agent and pre-initialises the SDK with the same key and channel that init
     * uses. It does not register the device.
     */
    public static void preInit(Context context)
    {
        PushAgent.setup(context, APP_KEY, APP_SECRET);

        UMConfigure.preInit(context, APP_KEY,APP_CHANGEL);
    }

    /**
     * Works on the same PushAgent singleton that init uses, replacing its message handler and its
     * notification click handler.
     */
    private static void pushSetting(final Context context)
    {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setDisplayNotificationNumber(0);//0 不显示数字


        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 自定义消息的回调方法
             * */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // Posting to the main-looper handler runs the Toast on the UI thread, whatever
                // thread delivers the message.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 对自定义消息的处理方式，点击或者忽略
                        UTrack.getInstance().trackMsgClick(msg);
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });
            }

            /**
             * 自定义通知栏样式的回调方法
             * */
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Only builder_id 1 gets the custom RemoteViews layout with title, text and both
                // icons. The small icon id is looked up twice, once for the view and once for the
                // builder.
                switch (msg.builder_id) {
                    case 1:
                        Notification.Builder builder = new Notification.Builder(context);
                        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon, getSmallIconId(context, msg));
                        builder.setContent(myNotificationView)
                                .setSmallIcon(getSmallIconId(context, msg))
                                .setTicker(msg.ticker)
                                .setAutoCancel(true);
                        return builder.getNotification();
                    default:
                        //默认为0，若填写的builder_id并不存在，也使用默认。
                        return super.getNotification(context, msg);
                }
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // The parent call shows the notification first; the lines below only record it.
                super.dealWithNotificationMessage(context,msg);
                // "pushdata" holds one JSON array string under "data", with the newest entry
                // first; "[]" stands for no history.
                SharedPreferences preferences=context.getSharedPreferences("pushdata", Activity.MODE_PRIVATE);
                String data=preferences.getString("data","[]");
                SharedPreferences.Editor editor=preferences.edit();
                // A custom payload of zero or one character is not recorded, nor is one that is not
                // a JSON object.
                if(msg.custom.length()>1) {
                    // Example: custom {"id":"5"} becomes {"id":"5","isRead":"0","time":"<now>"}.
                    String json;
                    try {
                        json = new JSONObject(msg.custom).put("isRead", "0").put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))).toString();
                    } catch (JSONException e) {
                        // A payload that does not parse as JSON leaves the stored list unchanged
                        // and sends no broadcast.
                        return;
                    }
                    // The new entry is spliced in after the opening bracket. For example, data
                    // "[]" is shorter than five characters, so no comma is added and the result is
                    // "[json]". Data "[{"id":"4"}]" gives "[json,{"id":"4"}]".
                    editor.putString("data", "[" + json + (data.length() < 5 ? "" : ",") + data.substring(1));
                    // commit writes synchronously, so the data is on disk before the broadcast
                    // prompts listeners to read it.
                    editor.commit();
                    context.sendBroadcast(new Intent("get_new_push"));
                }
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                super.openUrl(context, msg);
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                // An empty payload is not broadcast, but the default activity opening still runs.
                if(!msg.custom.equals("")) {
                    context.sendBroadcast(new Intent("push_online").putExtra("json", msg.custom));
                }
                super.openActivity(context, msg);
            }

            // Custom click actions are ignored.
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
            }
            @Override
            public void dismissNotification(Context context, UMessage msg) {
                super.dismissNotification(context, msg);
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    private static void registerDeviceChannel(Context context)
    {
        /**
         * 小米通道
         * 参数1为context,参数2为AppID,参数3为AppKey
         */
        MiPushRegistar.register(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        /**
         * 华为通道注册
         * 直接调用HuaWeiRegister.register(context);
         */
        HuaWeiRegister.register(context);
        /**
         * 魅族通道注册
         * 参数1为context,参数2为AppID,参数3为AppKey
         */
        MeizuRegister.register(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
    }


    /**
     * These key, secret and channel values are passed to both preInit and init, so the two calls
     * configure the SDK identically.
     */
    private static final String APP_KEY="YOUR_UMENG_APP_KEY";
    private static final String APP_SECRET ="YOUR_UMENG_MESSAGE_SECRET";
    private static final String APP_CHANGEL="Umeng";
    /**
     * One static main-looper Handler, created when the class loads, is shared by every
     * custom-message callback.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
}
