/*
 * Trims trailing zeros after a decimal point; "100" has no dot and stays "100".
 */
package com.valtavex.user.util;

public class NumberUtil {

    //去掉小数末尾多余的0和小数点，如 "12.50" 为 "12.5"，"12.00" 为 "12"
    public static String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+$", "");
            s = s.replaceAll("[.]$", "");
        }
        return s;
    }
}
