package org.android.agoo.xiaomi;

import android.content.Context;

/**
 * Plain stand-in for Umeng's Xiaomi push channel (not served): the vendor push service is not here.
 */
public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }
}
