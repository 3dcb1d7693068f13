/*
 * Shows the registration agreement: onCreate binds the WebView and posts a registertype request,
 * and handler renders the content field of a successful reply as HTML or toasts the error text.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class RegistrationAgreementActivity extends BaseActivity {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_registration_agreement);
        super.onCreate(savedInstanceState);
        initView();
        loadData();

    }

    private void initView() {
        webview = (WebView) findViewById(R.id.registAgreement_webview);
    }

    private void loadData() {
        String postData = "type=registertype";
        post(postData, handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            // msg.what 1 carries the JSON reply and 2 an error message; other values are ignored
            // after the progress indicator is hidden.
            switch (msg.what) {
                case 1:
                    Map<String, Object> data = JsonUtil.Json2Map(msg.obj
                            .toString());
                    // A successful reply without a content key leaves the WebView blank.
                    if (data.containsKey("content")) {
                        // The content is loaded as HTML. It is loaded with a null base URL,
                        // and the charset is given separately.
                        webview.loadDataWithBaseURL(null, data.get("content").toString(), "text/html", "UTF-8", null);
                    }
                    break;
                case 2:
                    Toast.makeText(RegistrationAgreementActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
