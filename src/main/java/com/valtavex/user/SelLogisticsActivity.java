/*
 * Shows parcel tracking for a shipment in a WebView. onCreate needs both the invoice_no and
 * shipping_name extras; without them it toasts and closes. initView then builds an external
 * tracking URL with both values URL-encoded. initWebControl configures the WebView, loads the URL,
 * and keeps any link the page follows inside the same view.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SelLogisticsActivity extends BaseActivity {

    private String invoice_no="";
    private String shipping_name="";
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sel_logistics);
        super.onCreate(savedInstanceState);
        Intent i=getIntent();
        if(i.hasExtra("invoice_no") && i.hasExtra("shipping_name")){
            invoice_no=i.getStringExtra("invoice_no");
            shipping_name=i.getStringExtra("shipping_name");
        }else{
            Toast.makeText(SelLogisticsActivity.this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            // Returning stops initView from running after finish.
            return;
        }
        initView();
    }

    private void initView() {
        webview = (WebView) findViewById(R.id.selLogistics_webview);
        // The invoice number goes in nu and the shipping name in com; callbackurl is sent empty.
        initWebControl("https://m.kuaidi100.com/app/query/?coname=indexall&nu=" + encodeParam(invoice_no) + "&com="+ encodeParam(shipping_name) +"&callbackurl=");
    }

    /**
     * A null value becomes the text "null" before encoding. The catch returns the unencoded text.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
    private void initWebControl(String url) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        webSettings.setLoadWithOverviewMode(true);//和setUseWideViewPort(true)一起解决网页自适应问题
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Strictly greater than 21, so this applies from API 22 up.
        if (Build.VERSION.SDK_INT > 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setBlockNetworkImage(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.setWebViewClient(new WebViewClient() {   // 在当前WebView内打开跳转链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webview.loadUrl(url);
    }

}
