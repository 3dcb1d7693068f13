package com.umeng.analytics;

import android.content.Context;

/**
 * Plain stand-in for Umeng's MobclickAgent (served, but its classes fail JVM verification): page
 * statistics go to Umeng's analytics service, which is not here, so nothing is recorded.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
