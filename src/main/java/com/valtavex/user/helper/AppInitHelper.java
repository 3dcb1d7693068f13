/*
 * Static startup helpers for the Application. One copies the last saved latitude, longitude and
 * city from the private "latlng" preferences into the shared Global fields. One starts Bugly crash
 * reporting. One hands push setup to PushHelper.init.
 */
package com.valtavex.user.helper;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.valtavex.user.Global;
import com.tencent.bugly.crashreport.CrashReport;

public class AppInitHelper
{
    public static void initLocationInfo(Application application)
    {
        // Each getString default fills in only when the "latlng" file lacks that key, so a fresh
        // install still gets coordinates and a city.
        SharedPreferences preferences= application.getSharedPreferences("latlng", Activity.MODE_PRIVATE);
        Global.latitude=preferences.getString("lat","23.027151");
        Global.longitude=preferences.getString("lng","113.758409");
        Global.city=preferences.getString("city","东莞");
    }

    public static void initBugly(Application application)
    {
        CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", false);
    }

    public static void initUpush(Application application)
    {
        PushHelper.init(application.getApplicationContext());
    }
}
