/*
 * Measures and empties app storage directories. The size path adds up file lengths recursively and
 * formats the total with a binary unit. Each clean method passes one context directory to a single
 * recursive delete that keeps the directory itself.
 */
package com.valtavex.user.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存的大小统计和清除
 */
public class DataCleanManager {

    //目录大小，格式如 "1.25MB"
    public static String getCacheSize(File file) throws Exception {
        return getFormatSize(getFolderSize(file));
    }

    //清除 /data/data/包名/cache
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    //清除 外部存储/Android/data/包名/cache
    public static void cleanExternalCache(Context context) {
        deleteFilesByDirectory(context.getExternalCacheDir());
    }

    //清除 /data/data/包名/files
    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    //删除目录下的全部内容，保留目录本身
    private static void deleteFilesByDirectory(File directory) {
        // A null directory, such as an unavailable external cache, is skipped. Children are
        // emptied first because File.delete removes a directory only when it is empty; a plain
        // file does nothing here and is deleted by the caller's loop.
        if (directory != null && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                deleteFilesByDirectory(item);
                item.delete();
            }
        }
    }

    private static long getFolderSize(File file) throws Exception {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (File item : file.listFiles()) {
            size += getFolderSize(item);
        }
        return size;
    }

    private static String getFormatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches GB. For example,
        // 1310720 bytes becomes 1280 and then 1.25, giving "1.25MB"; 0 stays "0.00B".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.00").format(value) + units[unit];
    }
}
