/*
 * Image helpers built around server paths, JPEG encoding and scaling. Relative paths get the
 * global host as a prefix. Bitmaps can be written to files, fetched over HTTP, shrunk by one scale
 * factor, re-encoded at falling JPEG quality, or turned into Base64 text. Save errors go to the
 * crash reporter and come back as false, while download errors propagate as IOException.
 */
package com.valtavex.user.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.valtavex.user.Global;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

    //服务器相对路径补全为完整地址，完整地址原样返回
    public static String initUrl(String path) {
        // Null passes through unchanged, so callers must be ready for a null result.
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return Global.urlHost + path;
    }

    //保存图片为jpg文件，成功返回true
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        // Creates any missing parent folders so the stream can open; if opening still fails, the
        // catch below returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return false;
        }
    }

    //下载网络图片
    public static Bitmap urlToBitmap(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            conn.disconnect();
        }
    }

    //按比例缩小图片，长边不超过maxSide
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, float maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One factor for both sides keeps the aspect ratio. A 2000x1000 image with maxSide 500
        // gives 0.25 and a 500x250 result. An image already small enough is returned as the same
        // object.
        float scale = maxSide / Math.max(width, height);
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    //质量压缩图片到maxKb(KB)以内，recycle为true时回收原图
    public static Bitmap compressImage(Bitmap bitmap, int maxKb, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops by 10 per pass and stops at 10 even if the output is still over maxKb.
        // Size is counted in whole KB, so 103300 bytes counts as 100.
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bytes = out.toByteArray();
        // The result is a separate bitmap decoded from the final JPEG bytes, not the input bitmap.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    //图片转Base64字符串(jpg)
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
