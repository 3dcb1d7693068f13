/*
 * Shows the search screen with a transparent status bar drawn over the content.
 */
package com.valtavex.user;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.tencent.bugly.crashreport.CrashReport;

/**
 *
 * 搜索页面
 */
public class SearchKeyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //透明状态栏,6.0以上使用深色状态栏图标
        try {
            int version = Build.VERSION.SDK_INT;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            // From API 23 the translucent flag is swapped for drawing the bar background, which
            // the light status bar icon flag needs; layout fullscreen lets content extend beneath
            // the bar.
            if (version >= 23) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(option);
            }
        } catch (Exception e) {
            // An exception while styling the window is reported instead of thrown, so the screen
            // still opens.
            CrashReport.postCatchedException(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_key);
    }


}
