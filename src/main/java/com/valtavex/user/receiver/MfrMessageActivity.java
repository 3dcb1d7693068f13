/*
 * Screen opened by a push-notification click through the Umeng base activity. It shows its own
 * layout, and when a delivered intent carries a non-empty body extra, it writes that text into the
 * message view.
 */
package com.valtavex.user.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.valtavex.user.R;
import com.umeng.message.UmengNotifyClickActivity;

public class MfrMessageActivity extends UmengNotifyClickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mfr_message_layout);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String info = "bundle: " + bundle;
        }

        //对自定义消息的内容进行处理
        String msg = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(msg)) {
            // The text is set through runOnUiThread, so the view changes on the main thread
            // whichever thread delivers the message.
            runOnUiThread(() -> ((TextView) findViewById(R.id.push_tvMsg)).setText(msg));
        }
    }
}
