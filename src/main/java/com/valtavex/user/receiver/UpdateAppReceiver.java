/*
 * Reacts to the system download-complete broadcast by looking up the download whose id
 * DownloadAppUtils.downloadUpdateApkId holds. If DownloadManager reports that download successful
 * and a file path was stored, installation starts through InstallUtil. Any exception shows a toast
 * asking the user to install by hand and is sent to Bugly.
 */
package com.valtavex.user.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.valtavex.user.util.InstallUtil;
import com.valtavex.user.version.DownloadAppUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class UpdateAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor c = null;
        try {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = DownloadAppUtils.downloadUpdateApkId;
                // A negative id means no update download is being tracked. The method returns here
                // with c still null, so the finally block has nothing to close.
                if (downloadId < 0) return;
                //检查下载状态
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                //通过下载的id查找
                query.setFilterById(downloadId);
                c = dm.query(query);
                // Filtering by a single id yields at most one row. An empty cursor, for example
                // after the download was removed, skips installing.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (DownloadAppUtils.downloadUpdateApkFilePath != null)
                            new InstallUtil(context, DownloadAppUtils.downloadUpdateApkFilePath).install();
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "已下载成功，请手动安装", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        } finally {
            // Closing the cursor in finally releases it on both the normal path and the exception
            // path.
            if (c != null) {
                c.close();
            }
        }
    }
}
