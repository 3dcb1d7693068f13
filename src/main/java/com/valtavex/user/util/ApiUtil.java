/*
 * Picks the server base address from string resources, and uses the test address whenever the
 * installed package has the debuggable flag set in its application info.
 */
package com.valtavex.user.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.valtavex.user.R;

public class ApiUtil {

    //接口地址，调试包使用测试接口
    public static String getApiUrl(Context context) {
        return context.getString(isApkInDebug(context) ? R.string.apiTestUrl : R.string.apiUrl);
    }

    //是否为调试包(debuggable)
    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
