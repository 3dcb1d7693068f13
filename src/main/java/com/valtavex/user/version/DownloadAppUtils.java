/*
 * Starts an APK download through the system DownloadManager into the root of external storage. It
 * records the download id and target path in public static fields, which UpdateAppReceiver reads
 * when the download completes. If building or enqueueing the request throws, the exception goes to
 * the crash reporter and the URL is opened in a browser instead. If that also throws, the user is
 * asked for storage permission and sent to the permission settings page.
 */
package com.valtavex.user.version;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.PermissionPageUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class DownloadAppUtils {
    private static final String TAG = "DownloadAppUtils";

    /**
     * -1 means nothing has been enqueued. enqueue sets it, and the receiver only acts when it is 0
     * or more.
     */
    public static long downloadUpdateApkId = -1;
    /**
     * Full path of the APK target; null until a download found external storage mounted.
     */
    public static String downloadUpdateApkFilePath = null;

    /**
     * 删除文件
     * @param filepath
     * @return 成功为true
     */
    private static boolean deleteFile(String filepath){
        // The caller ignores the result, so a file that does not exist is not an error.
        return new File(filepath).delete();
    }

    /**
     * 使用系统下载器下载
     * @param context
     * @param url 下载链接
     * @param apkName 想要保存的文件名
     * @param title 通知栏标题
     */
    public static void downloadForAutoInstall(final Context context, String url, String apkName, String title){
        if(TextUtils.isEmpty(url)){
            return;
        }
        try{
            // DownloadManager receives the URL as rewritten by ImageUtil.initUrl, while the
            // browser fallback gets the raw url.
            Uri resource = Uri.parse(ImageUtil.initUrl(url));
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(resource);

            //在下载管理界面中显示
            request.setVisibleInDownloadsUi(true);
            request.setTitle(title);
            // Without mounted external storage, the method returns with no download, no fallback
            // and no message.
            if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
                String apkFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + apkName;
                // The path is stored before enqueue, so it is already set even if enqueue then
                // throws.
                downloadUpdateApkFilePath = apkFilePath;
                deleteFile(apkFilePath);
                request.setDestinationUri(Uri.parse("file://" + apkFilePath));
            }else{
                return;
            }

            // This id is what UpdateAppReceiver later queries to find the finished download.
            downloadUpdateApkId = downloadManager.enqueue(request);
            Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            CrashReport.postCatchedException(e);
            //系统下载失败时改用浏览器下载
            try {
                // The fallback runs for any exception above, and it does not need mounted storage.
                DownloadAppUtils.downloadWithBrower(context, url);
                Toast.makeText(context, "downloadWithBrower", Toast.LENGTH_SHORT).show();
            }catch (Exception e2){
                Toast.makeText(context, "请允许权限：读写手机存储!", Toast.LENGTH_SHORT).show();
                PermissionPageUtils permissionPageUtils = new PermissionPageUtils(context);
                permissionPageUtils.jumpPermissionPage();
                CrashReport.postCatchedException(e2);
            }
        }
    }

    /**
     * 通过浏览器下载
     * @param context
     * @param url
     */
    public static void downloadWithBrower(Context context, String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
