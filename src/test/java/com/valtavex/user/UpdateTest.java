/*
 * Exercises the app update against the stub account data. newVersion raises the stub's app record
 * to 2.7.0, after which MainActivity, AboutActivity and SettingActivity each offer an AppUpDialog.
 * Confirming the dialog queues a DownloadManager request, and a download-complete broadcast for
 * that request starts the package installer. Without newVersion, the installed 2.6.9 is reported
 * as current.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.valtavex.user.dialog.AppUpDialog;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.version.DownloadAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.AccountData;

/** The update checks: at start, on demand, and the download and install of the new APK. */
public class UpdateTest extends AppTest {

    @Before
    public void apiUrl() {
        // MainActivity sets it at start; the update checks read it
        Global.apiUrl = ApiUtil.getApiUrl(RuntimeEnvironment.getApplication());
    }

    /**
     * Tests that need an update call this before building a screen, so the first check already
     * sees version code 270.
     */
    static void newVersion() {
        Map<String, Object> app = AccountData.obj("app");
        app.put("version", "270");
        app.put("version_name", "2.7.0");
        app.put("content", "修复已知问题");
        app.put("download_address", "apk/valtavex-2.7.0.apk");
    }

    static AppUpDialog offered() {
        // The dialog is shown only after the check answers, so the latest dialog is polled until
        // it is an AppUpDialog before the cast.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppUpDialog);
        return (AppUpDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startOffersANewVersion() {
        newVersion();
        Robolectric.buildActivity(MainActivity.class).setup();
        String shown = texts(offered().getWindow().getDecorView());
        assertTrue(shown, shown.contains("更新 2.7.0") && shown.contains("修复已知问题"));
    }

    @Test
    public void checkOnDemandAndDownload() {
        newVersion();
        // External storage is marked mounted before the download is confirmed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.about_tvVersion);
        waitFor(() -> "有更新".equals(version.getText().toString()));
        about.findViewById(R.id.about_llVersion).performClick();
        offered().findViewById(R.id.upApp_tvConfirm).performClick();
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found by the id kept in DownloadAppUtils.downloadUpdateApkId, which the
        // confirm click must have set.
        DownloadManager.Request request = shadowOf(dm).getRequest(DownloadAppUtils.downloadUpdateApkId);
        // The download URI is Global.urlHost followed by the download_address set in newVersion.
        assertEquals(Global.urlHost + "apk/valtavex-2.7.0.apk", shadowOf(request).getUri().toString());
    }

    @Test
    public void upToDateSaysSo() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView version = s.findViewById(R.id.setting_tvVersion);
        assertEquals("2.6.9", version.getText().toString());
        // The tap waits for the hide_progress broadcast, so it comes after the start-up check has
        // finished.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "hide_progress".equals(i.getAction())));
        s.findViewById(R.id.setting_rlUpdate).performClick();
        assertEquals("当前已经是最新版本！", ShadowToast.getTextOfLatestToast());
        // When the app is current, the label keeps the installed version name instead of changing
        // to 有更新.
        assertEquals("2.6.9", version.getText().toString());
    }

    @Test
    public void settingsAnnounceANewVersion() {
        newVersion();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView version = s.findViewById(R.id.setting_tvVersion);
        waitFor(() -> "有更新".equals(version.getText().toString()));
        s.findViewById(R.id.setting_rlUpdate).performClick();
        offered();
    }

    @Test
    public void aFinishedDownloadIsInstalled() {
        newVersion();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Dialog up = new AppUpDialog(app, "apk/valtavex-2.7.0.apk", "2.7.0", "");
        up.show();
        up.findViewById(R.id.upApp_tvConfirm).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is marked successful before the broadcast, so the receiver finds a finished
        // download.
        shadowOf(shadowOf(dm).getRequest(DownloadAppUtils.downloadUpdateApkId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is started with ACTION_VIEW and the APK MIME type, on the downloaded file.
        assertTrue(install.getData().toString().endsWith("com_valtavex_client.apk"));
    }
}
