/*
 * Sets up process-wide state when the app starts. Both callbacks read the boolean stored under key
 * "0" in the "userinfo" preferences, defaulting to true. Only when it is false do they configure
 * the image loader and run the push, crash-report and location setup. onCreate also copies the
 * saved session fields into Global, so activities can use them afterwards.
 */
package com.valtavex.user;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;

import imageconfig.ConfigProvider;
import imageconfig.ImageConfig;

import com.valtavex.user.helper.AppInitHelper;
import com.valtavex.user.helper.PushHelper;

import imageloader.ImageLoaderInit;
import downloader.HttpDownloader;

public class MyApplication extends Application {

    /**
     * Starts as true, and each callback re-reads it from preferences. A missing key keeps it true,
     * which skips the optional setup.
     */
    private boolean isFirst = true;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        isFirst = base.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("0", true);
        if(!isFirst){
            //自定义配置
            ImageLoaderInit.init(new ConfigProvider() {
                @Override
                public ImageConfig createConfig(Context context) {
                    return ImageConfig.newBuilder()
                            .setDebug(true)
                            .setDownloader(new HttpDownloader(context));
                }
            });
        }

        // MultiDex is installed after the image loader setup, at the end of attachBaseContext,
        // before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Global.urlHost = getString(R.string.httpHost);

        SharedPreferences sharedPreferences = getSharedPreferences("userinfo",  Context.MODE_PRIVATE);
        // Missing keys load as empty strings, so the Global fields start empty rather than null
        // when nothing is saved.
        Global.token = sharedPreferences.getString("token", "");
        Global.encryptUserID = sharedPreferences.getString("encryptUserID","");
        Global.phone = sharedPreferences.getString("phone","");
        Global.isMarketer = sharedPreferences.getString("isMarketer","");
        isFirst = sharedPreferences.getBoolean("0",true);

        // preInit runs every time, whatever the flag. The full initialisation below runs only when
        // the stored flag is false.
        PushHelper.preInit(getApplicationContext());

        if(!isFirst){
            /**消息推送*/
            AppInitHelper.initUpush(this);
            /**异常信息上报 */
            AppInitHelper.initBugly(this);
            AppInitHelper.initLocationInfo(this);
        }
    }
}
