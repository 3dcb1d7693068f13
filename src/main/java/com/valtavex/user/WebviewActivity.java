/*
 * Opens the page given by the url extra in a WebView with JavaScript and DOM storage enabled,
 * shows load progress in a bar and copies each page title into the header. Links stay inside the
 * same WebView, the back key walks through its history before leaving, and the close icon finishes
 * at once.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 网页：打开"url"参数给出的完整地址，标题取自网页
 */
public class WebviewActivity extends BaseActivity implements View.OnClickListener {
    private WebView webview;
    private ProgressBar progressBar;
    private ImageView imgClose;

    private void initView(String url) {
        tvTitle = (TextView) findViewById(R.id.webview_tvTitle);
        imgClose = (ImageView) findViewById(R.id.webview_imgClose);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        webview = (WebView) findViewById(R.id.mainwebview2);

        WebSettings setting = webview.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        // Together with overview mode, this lays the page out at its own viewport width and then
        // zooms out to fit the screen.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);

        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides only at 100 and shows again as soon as a new load reports a lower
                // value.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }
        });
        webview.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.webview_imgClose:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (!intent.hasExtra("url")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView(intent.getStringExtra("url"));
        // imgClose is found inside initView, so its listener can only be attached afterwards.
        imgClose.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webview stays null when onCreate finished early because the url extra was missing, hence
        // the null check before asking about history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview != null && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
