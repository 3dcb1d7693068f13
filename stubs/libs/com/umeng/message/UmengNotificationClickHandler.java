package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Plain stand-in for Umeng push's notification click handler (served, but its classes fail JVM
 * verification). No push notification is shown here, so none is clicked and the defaults do nothing.
 */
public class UmengNotificationClickHandler {

    public void launchApp(Context context, UMessage msg) {
    }

    public void openUrl(Context context, UMessage msg) {
    }

    public void openActivity(Context context, UMessage msg) {
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
    }

    public void dismissNotification(Context context, UMessage msg) {
    }
}
