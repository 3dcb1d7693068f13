package org.android.agoo.huawei;

import android.content.Context;

/**
 * Plain stand-in for Umeng's Huawei push channel (not served): the vendor push service is not here.
 */
public class HuaWeiRegister {

    public static void register(Context context) {
    }
}
