/*
 * Converts between timestamps in seconds and "yyyy-MM-dd HH:mm:ss" text in the device's default
 * time zone. Today's and this month's midnight starts are found by zeroing Calendar fields. Each
 * call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.valtavex.user.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间戳均为秒
 */
public class TimeUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    //时间戳转日期 yyyy-MM-dd HH:mm:ss
    public static String stampToDate(String stamp) {
        // Non-numeric input throws NumberFormatException. "0" gives the epoch in local time, for
        // example "1970-01-01 08:00:00" at UTC+8.
        return new SimpleDateFormat(PATTERN).format(new Date(Long.parseLong(stamp) * 1000));
    }

    //日期 yyyy-MM-dd HH:mm:ss 转时间戳，无法解析时为""
    public static String dateToStamp(String date) {
        try {
            // Dividing by 1000 drops milliseconds. parse reads from the start of the text, so text
            // left over after the seconds is ignored.
            return String.valueOf(new SimpleDateFormat(PATTERN).parse(date).getTime() / 1000);
        } catch (ParseException e) {
            return "";
        }
    }

    //今天0点的时间戳
    public static String getDayFirstTimeStamp() {
        return firstStamp(Calendar.getInstance());
    }

    //本月1日0点的时间戳
    public static String getMonthFirstTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return firstStamp(calendar);
    }

    //所在日0点的时间戳
    private static String firstStamp(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }
}
