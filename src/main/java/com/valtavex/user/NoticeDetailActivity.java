/*
 * Shows the detail of one notice item, identified by the "aID" and "type" extras, where type "0",
 * "1" and "2" select a guide, an announcement or an FAQ entry. onCreate reads the extras, sets the
 * title by type and posts one request, whose reply arrives on handler. On success, the returned
 * HTML content is rendered in a WebView with images scaled to fit. A share button opens a
 * full-width dialog at the bottom carrying the title.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.dialog.ShareLinkDialog;
import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView imgBack, imgShare;
    private WebView webview;
    /**
     * These start empty and are filled from the intent in onCreate. type picks both the title text
     * and the request that is sent.
     */
    private String aID = "";
    private String title = "";
    private String type = "";

    private void initListener() {
        imgBack.setOnClickListener(this);
        imgShare.setOnClickListener(this);
    }

    private void initView() {
        webview = (WebView) findViewById(R.id.noticeDetail_webview);
        imgBack = (ImageView) findViewById(R.id.noticeDetail_imgBack);
        tvTitle = (TextView) findViewById(R.id.noticeDetail_tvTitle);
        imgShare = (ImageView) findViewById(R.id.noticeDetail_imgShare);

        // Any type other than "0", "1" or "2" leaves the title as the layout defines it.
        if (type.equals("0")) {
            tvTitle.setText("新手指引");
        } else if (type.equals("1")) {
            tvTitle.setText("官方公告");
        } else if (type.equals("2")) {
            tvTitle.setText("常见问题");
        }

    }

    /**
     * Each type maps to its own request name and id parameter (gID, aID or fID), and only the
     * announcement request carries the login token. An unknown type sends nothing, so handler is
     * never called and the page stays empty.
     */
    private void loadData() {
        if (type.equals("0")) {
            postV2("type=officialNoviceGuideDetail&gID=" + aID, "v2/Index/controller/PioneerGift", handler);
        } else if (type.equals("1")) {
            postV2("type=officialAnnouncementDetail&token=" + Global.token + "&aID=" + aID, "v2/Index/controller/PioneerGift", handler);
        } else if (type.equals("2")) {
            postV2("type=officialFAQcont&fID=" + aID, "v2/Index/controller/PioneerGift", handler);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.noticeDetail_imgBack:
                finish();
                break;
            case R.id.noticeDetail_imgShare:
                // The share link is built from Global.urlHost alone, with no part taken from aID
                // or type.
                String str_url = Global.urlHost + "/mobile/index.php?r=site/Index/pioneerOfficeMsg&shareTp=shenme&id=4";
                ShareLinkDialog shareDialog = new ShareLinkDialog(this, this.title, this.title, str_url, "");
                shareDialog.getWindow().setGravity(Gravity.BOTTOM);

                // Setting the window width to the display width, together with bottom gravity,
                // makes the dialog span the full width of the screen along its bottom edge.
                WindowManager.LayoutParams p = shareDialog.getWindow()
                        .getAttributes(); // 获取对话框当前的参数值
                p.width = shareDialog.getWindow().getWindowManager().getDefaultDisplay()
                        .getWidth(); // 宽度设置为屏幕
                shareDialog.getWindow().setAttributes(p);

                shareDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        Intent intent = getIntent();
        // Both extras are required. Without either one, the activity closes before any view lookup
        // or request.
        if (!intent.hasExtra("aID") || !intent.hasExtra("type")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        type = intent.getStringExtra("type");
        aID = intent.getStringExtra("aID");
        title = intent.getStringExtra("title");

        initView();
        initListener();
        loadData();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            // A message with what 1 carries a JSON reply, and one with what 2 carries text shown
            // as a toast. hideProgress runs first in every case.
            switch (msg.what) {

                case 1:
                    Map mapData = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without a "content" key leaves the WebView empty.
                    if (mapData.containsKey("content")) {

                        String strHtml = mapData.get("content").toString();

                        // The prepended style rule removes paragraph margins from the returned
                        // HTML. A null base URL loads the markup as given.
                        webview.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + strHtml, "text/html", "UTF-8", null);
                        // JavaScript is enabled so that the script injected in onPageFinished can
                        // run.
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                            }

                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // After each page finishes loading, every img is limited to the
                                // view width, with its height scaled to keep the aspect ratio.
                                webview.loadUrl("javascript:(function(){" +
                                        "var objs = document.getElementsByTagName('img'); " +
                                        "for(var i=0;i<objs.length;i++)" +
                                        "{"
                                        + "var img = objs[i];" +
                                        "img.style.maxWidth = '100%'; img.style.height = 'auto';" +
                                        "}" +
                                        "})()");
                            }

                            // Returning true after loading the URL here keeps links opening inside
                            // this WebView instead of another app.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });
                    }
                    break;
                case 2:
                    Toast.makeText(NoticeDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
