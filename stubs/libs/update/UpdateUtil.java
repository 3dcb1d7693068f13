package update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;
import com.valtavex.user.dialog.AppUpDialog;
import com.valtavex.user.services.OKHttpUpdateHttpService;
import com.valtavex.user.version.UpdateAppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for XUpdate (not served): checkUpdate GETs the given URL through the app's own
 * OKHttpUpdateHttpService and reads the answer on the main thread. The server answers
 * {"state":"success","msg":{"version":versionCode,"version_name":..,"content":..,"download_address":apk URL}};
 * when version is above the installed versionCode the app's AppUpDialog offers it, and its 更新
 * button downloads it with the app's DownloadAppUtils. Other answers offer nothing; failures go to
 * the crash report.
 */
public class UpdateUtil {

    public static void checkUpdate(final Context context, String url) {
        new OKHttpUpdateHttpService().asyncGet(url, new HashMap<String, Object>(), new IUpdateHttpService.Callback() {
            @Override
            public void onSuccess(final String result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        JSONObject answer = new JSONObject(result);
                        if (!"success".equals(answer.getString("state"))) {
                            return;
                        }
                        JSONObject msg = answer.getJSONObject("msg");
                        if (msg.getInt("version") > UpdateAppUtil.getAppLocalVersion(context)) {
                            new AppUpDialog(context, msg.optString("download_address"),
                                    msg.optString("version_name", msg.optString("version")), msg.optString("content")).show();
                        }
                    } catch (JSONException e) {
                        onError(e);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                CrashReport.postCatchedException(error);
            }
        });
    }
}
