package com.umeng.message;

import android.content.Context;

import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushSettingCallback;

/**
 * Plain stand-in for Umeng push's PushAgent (com.umeng.umsdk:push is served, but its classes fail JVM
 * verification, so they cannot load under Robolectric). The push service that sends to devices is
 * not here: registering reports that no device token can be had, switching notifications on or off
 * succeeds at once, and no message ever arrives. The handlers the app sets are kept, as the SDK keeps
 * them for the messages it would hand on.
 */
public class PushAgent {

    private static PushAgent instance;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public static void setup(Context context, String appKey, String messageSecret) {
    }

    public void setResourcePackageName(String packageName) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void register(UPushRegisterCallback callback) {
        callback.onFailure("-1", "推送服务不可用");
    }

    public void onAppStart() {
    }

    public void enable(UPushSettingCallback callback) {
        callback.onSuccess();
    }

    public void disable(UPushSettingCallback callback) {
        callback.onSuccess();
    }
}
