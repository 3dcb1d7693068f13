package com.umeng.commonsdk;

import android.content.Context;

/**
 * Plain stand-in for Umeng common's UMConfigure (com.umeng.umsdk:common is served, but its classes
 * fail JVM verification, so they cannot load under Robolectric): the analytics and push service is
 * not here, so initialising it does nothing.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
