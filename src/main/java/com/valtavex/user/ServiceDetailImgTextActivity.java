/*
 * Shows the HTML string passed as the html extra in a WebView, and closes with a toast when the
 * extra is missing.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 服务的图文详情：显示"html"参数
 */
public class ServiceDetailImgTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_service_detail_img_text);
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("html")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WebView webView = (WebView) findViewById(R.id.serviceDetailImgText_webView);
        // Uses a null base URL and a null history URL; the string is rendered as UTF-8 text/html.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }
}
