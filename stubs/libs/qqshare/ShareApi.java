package qqshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tencent QQ open SDK's share entry (com.tencent.tauth.Tencent, not served). Sharing
 * needs the QQ app as its host, which is not here: QQ counts as not installed and every share
 * reports to its listener, on the main thread, that it could not be done.
 */
public class ShareApi {

    public static ShareApi createInstance(String appId, Context context) {
        return new ShareApi();
    }

    public static ShareApi createInstance(String appId, Context context, String authority) {
        return new ShareApi();
    }

    /** The privacy-consent flag the app sets before a share; nothing here depends on it. */
    public static void setShareFlag(boolean granted) {
    }

    /** QQ's answer to a share comes back through onActivityResult; without QQ there is none. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, ShareListener listener) {
    }

    public boolean isQQInstalled(Context context) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, final ShareListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ShareError("QQ未安装，无法分享", "QQ app not present"));
            }
        });
    }
}
