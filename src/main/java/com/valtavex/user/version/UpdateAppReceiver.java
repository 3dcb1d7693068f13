/*
 * Handles DownloadManager completion broadcasts by looking up the download whose id
 * DownloadAppUtils stored. A failed download is removed, and a successful one is opened with the
 * package installer.
 */
package com.valtavex.user.version;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 下载完毕后 自动安装apk
 */
public class UpdateAppReceiver extends BroadcastReceiver{

    /**
     * Any exception, such as a missing status column or a failed installer launch, is only logged.
     * The finally block closes the cursor whenever one was opened.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 下载完毕后 自动安装apk
        Cursor cursor = null;

        try{
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
                long downloadCompletedId = -1;
                // Queries the stored id, not an id read from the broadcast, so every completion
                // broadcast triggers a check of this download. A negative id means nothing was
                // enqueued, and the method returns.
                if(DownloadAppUtils.downloadUpdateApkId >= 0){
                    downloadCompletedId = DownloadAppUtils.downloadUpdateApkId;
                }else{
                    return;
                }

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadCompletedId);
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                cursor = downloadManager.query(query);

                // An empty cursor, for example after the download was removed, ends the method
                // without acting.
                if(cursor.moveToFirst()){
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if(status == DownloadManager.STATUS_FAILED){
                        //下载失败，移除该下载任务
                        downloadManager.remove(downloadCompletedId);
                    }else if(status == DownloadManager.STATUS_SUCCESSFUL && DownloadAppUtils.downloadUpdateApkFilePath != null){
                        // Installs from the content URI that DownloadManager returns, with read
                        // permission granted. The stored file path only has to be non-null.
                        Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = downloadManager.getUriForDownloadedFile(downloadCompletedId);
                        installAPKIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        // NEW_TASK is required because a receiver's context is not an activity.
                        installAPKIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(installAPKIntent);
                    }
                }
            }
        }catch (Exception e){
            Log.e("UpdateAppReceiver", "install apk failed", e);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

}
