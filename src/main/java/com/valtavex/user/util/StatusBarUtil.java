/*
 * Turns MIUI's dark status bar mode on or off through reflection, looking up the flag constant and
 * setExtraFlags by name at run time. Any missing class, field or method ends in the catch and
 * returns false.
 */
package com.valtavex.user.util;

import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * 设置MIUI状态栏字体图标为深色(dark为true)或浅色，非MIUI系统返回false
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // The flag also serves as the mask, so passing it sets the bit and passing 0 clears
            // it.
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
