/*
 * Opens a category search page only when the launching intent carries a "tag" extra. Otherwise it
 * finishes at once. The status bar is made transparent before super.onCreate, and from Android M
 * on its icons are switched to the light-status-bar style.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class CategorySearchActivity extends BaseActivity {

    public String tag="1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from these window calls is caught and ignored, so the activity still
        // starts.
        try{
            int version = Build.VERSION.SDK_INT;
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            if(version >= Build.VERSION_CODES.M){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }catch (Exception e){
        }
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if(!intent.hasExtra("tag")){
            finish();
            return;
        }
        // Replaces the default "1" with the caller's tag before the layout is set.
        tag=intent.getStringExtra("tag");
        setContentView(R.layout.activity_category_search);

    }
}
