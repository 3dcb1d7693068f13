/*
 * Shows the customer-service web pages in a WebView. chattype "0" opens the unread-message list
 * and "1" opens the chat with the shop given as sender, each with the user token in the URL. Links
 * stay inside the WebView, and both the title back icon and the back key step back through its
 * history before closing the screen. The WebChromeClient copies page titles to the title bar and
 * hands file uploads to the system chooser. It keeps the page's callback in uploadMessage until
 * onActivityResult answers it.
 */
package com.valtavex.user;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.report.ReportActivity;
import com.tencent.bugly.crashreport.CrashReport;

/** 在线客服 */
public class ChatListHtmlActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack, imgReport;

	private WebView webview;
	private TextView tvTitle;
	private String chattype;
	private String sender = "";

	// 文件上传
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 2;
	/**
	 * Callback from the latest file chooser request; it is answered and cleared in
	 * onActivityResult, or when a new request replaces it.
	 */
	public ValueCallback<Uri[]> uploadMessage;
	/**
	 * Request code that ties the chooser result back to uploadMessage.
	 */
	public static final int REQUEST_SELECT_FILE = 100;

	private void initListener() {
		imgBack.setOnClickListener(this);
		imgReport.setOnClickListener(this);

	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.title_imgBack);
		webview = (WebView) findViewById(R.id.chatlist_webview);
		tvTitle = (TextView) findViewById(R.id.title_tvTitle);
		imgReport = (ImageView) findViewById(R.id.title_imgReport);

		WebSettings setting = webview.getSettings();
		setting.setAllowFileAccess(false);
		setting.setUseWideViewPort(true);// 设定支持view   
		setting.setLoadWithOverviewMode(true);   //自适应屏幕
		
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存模式
		setting.setDomStorageEnabled(true);// 开启 DOM storage API 功能
		setting.setDatabaseEnabled(true);
		setting.setAppCacheEnabled(true);
		// Applies to API 22 and up only, since the check is strictly greater than 21.
		if (Build.VERSION.SDK_INT > 21) {
			setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		setting.setBlockNetworkImage(false);
		setting.setPluginState(WebSettings.PluginState.ON);
		 
		// Every navigation is loaded in this WebView and reported as handled, so no outside
		// browser opens.
		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		setH5Camera(webview);

		// Any chattype other than 0 or 1 loads no page.
		if (chattype.equals("0")) {
			webview.loadUrl(Global.urlHost + "mobile/index.php?r=user/index/getunreadmsg&usertype=user&token="
					+ Global.token);
		} else if (chattype.equals("1")) {
			webview.loadUrl(Global.urlHost + "mobile/index.php?r=user/index/chatpage&sender=" + sender
					+ "&usertype=user&token=" + Global.token);
		}

	}

	// 上传文件后的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// parseResult gives null when the chooser was cancelled, which still answers the page.
		// Clearing the field afterwards keeps an old callback from being reused.
		if (requestCode == REQUEST_SELECT_FILE) {
			if (null == uploadMessage)
				return;
			uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			uploadMessage = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_imgBack:
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
			break;
		case R.id.title_imgReport://举报
			Intent intent = new Intent();
			intent.setClass(ChatListHtmlActivity.this, ReportActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatlist_html);

		Intent intent = getIntent();
		if (!intent.hasExtra("chattype")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			chattype = intent.getStringExtra("chattype");

			// A chat page needs a sender, so the screen closes without one.
			if (chattype.equals("1")) {
				if (!intent.hasExtra("sender")) {
					Toast.makeText(this, "未知店铺", Toast.LENGTH_SHORT).show();
					finish();
					return;
				} else {
					sender = intent.getStringExtra("sender");
				}
			}
		}

		initView();
		initListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回按钮的时候判断有没有上一页
			if (webview.canGoBack()) {
				webview.goBack(); // goBack()表示返回webView的上一页面
			} else {
				finish();
			}
			// The back key is handled here in both cases, but false is returned.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	void setH5Camera(WebView wv) {

		wv.setWebChromeClient(new WebChromeClient() {


			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				if(title.contains("www.")){
					tvTitle.setText("在线客服");
				}else{
					tvTitle.setText(title);
				}
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 FileChooserParams fileChooserParams) {
				// Any earlier unanswered callback gets null first, so that page request is not
				// left waiting.
				if (uploadMessage != null) {
					uploadMessage.onReceiveValue(null);
					uploadMessage = null;
				}

				uploadMessage = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, REQUEST_SELECT_FILE);
				} catch (ActivityNotFoundException e) {
					uploadMessage = null;
					Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					CrashReport.postCatchedException(e);
					return false;
				}
				return true;
			}
		});
	}
}
