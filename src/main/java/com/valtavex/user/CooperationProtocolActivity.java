/*
 * Shows a cooperation agreement page loaded from a URL passed in the launch intent, with a button
 * that submits the merchant agreement to the server. onCreate closes the screen unless a "url"
 * extra is present, then initView loads it into the WebView. Tapping the button runs agree(),
 * which posts a form string through the inherited post() with agreehandle as the reply handler.
 * The handler opens CooperationActivity only when the reply's "agree" field reads "1", and shows a
 * toast in every other case.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class CooperationProtocolActivity extends BaseActivity implements View.OnClickListener {
    private WebView webContent;
    /**
     * Set in onCreate before initView runs, so initView can pass it through ImageUtil.initUrl
     * straight into the WebView.
     */
    private String loadurl;
    private LinearLayout llGo;
    private void initView() {
        llGo = (LinearLayout) findViewById(R.id.cooperationProtocol_llGo);
        webContent = (WebView) findViewById(R.id.cooperationProtocol_webContent);
        webContent.loadUrl(ImageUtil.initUrl(loadurl));
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cooperationProtocol_llGo:
                agree();
                break;
        }
    }

    /**
     * Reply codes: what 1 carries a JSON string in obj, and what 2 carries text to show as it is.
     */
    Handler agreehandle = new Handler(){
        @SuppressLint("NonConstantResourceId")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch, so the progress indicator is dismissed for every reply code,
            // including ones no case handles.
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("agree")) {
                        // Compared through toString, so only a value whose text is exactly "1"
                        // moves on; anything else shows the not-agreed toast.
                        if(map.get("agree").toString().equals("1")){
                            Intent intent=new Intent();
                            intent.setClass(CooperationProtocolActivity.this,CooperationActivity.class);
                            startActivity(intent);
                            // Closing here means Back from the cooperation form does not return to
                            // this agreement page.
                            finish();
                        }else{
                            Toast.makeText(CooperationProtocolActivity.this, "没有同意协议", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CooperationProtocolActivity.this, "缺少判断字段", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(CooperationProtocolActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private void agree(){
        // The agreement flag is always sent as 1, so it is the server's "agree" reply, not this
        // request, that decides whether the flow continues.
        String param = "type=merchants&agreement=1&token=" + Global.token;
        post(param, agreehandle);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cooperation_protocol);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the URL there is nothing to load, so the screen closes and returns before
        // initView could read a null loadurl.
        if(!intent.hasExtra("url")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadurl=intent.getStringExtra("url");
        initView();
        initListener();
    }
    private void initListener() {
        llGo.setOnClickListener(CooperationProtocolActivity.this);
    }
}
