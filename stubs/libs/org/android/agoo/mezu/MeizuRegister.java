package org.android.agoo.mezu;

import android.content.Context;

/**
 * Plain stand-in for Umeng's Meizu push channel (not served): the vendor push service is not here.
 */
public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}
