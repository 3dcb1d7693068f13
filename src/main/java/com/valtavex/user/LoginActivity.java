/*
 * Offers the login entry screen: it opens phone login or registration, or sends a WeChat
 * authorization request through the IWXAPI client. When a "wx_empower_success" broadcast with a
 * "posturl" extra arrives, onLogin adds the device id, encrypts the whole string with Des and
 * posts it to the login endpoint on a worker thread. The answer comes back as a Message to
 * onLoginHandler on the main thread. On success the handler saves token, encrypted user id and
 * marketer flag to Global and to the "userinfo" preferences, broadcasts "login_success" and closes
 * the screen.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;

    private Button btnLoginByMobile; // 手机登录
    private TextView tvRegist; // 注册

    private LinearLayout llBack; // 返回
    private LinearLayout llWxLogin; // 微信登陆


    /**
     * Every view shares this activity as its listener and onClick tells them apart by id, so
     * initView must have run first or these calls hit null fields.
     */
    private void initListener() {
        btnLoginByMobile.setOnClickListener(this);
        tvRegist.setOnClickListener(this);
        llWxLogin.setOnClickListener(this);

        llBack.setOnClickListener(this);
    }

    private void initView() {
        btnLoginByMobile = (Button) findViewById(R.id.login_btnLoginByMobile);
        tvRegist = (TextView) findViewById(R.id.login_tvRegist);

        llBack = (LinearLayout) findViewById(R.id.loginTitle_llBack);
        llWxLogin = (LinearLayout) findViewById(R.id.login_llWxLogin);
    }

    /**
     * Registered in onCreate for the "wx_empower_success" action; intents without a "posturl"
     * extra are ignored.
     */
    BroadcastReceiver onLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取url链接
            if(intent.hasExtra("posturl")) {
                String postUrl = intent.getStringExtra("posturl");
                // The device id is joined with "&", so the posted string stays one parameter list,
                // e.g. "code=abc" becomes "code=abc&equipmentID=<device id>".
                onLogin(postUrl + "&equipmentID=" + Global.umDeviceId);
            }
        }
    };

    /**
     * Created on the main thread, so messages sent from the onLogin worker are handled there; what
     * 1 means success, 2 failure.
     */
    Handler onLoginHandler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // The progress dialog is closed before the switch, so it also goes away for a what
            // value outside 1 and 2.
            hideProgress();
            switch (msg.what) {
                case 1: //登陆成功
                    SharedPreferences settings = getSharedPreferences("userinfo", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // On success msg.obj holds the server's "msg" field, which is parsed again as
                    // JSON; keys it lacks leave the matching Global value and preference
                    // unchanged.
                    Map<String,Object> params = JsonUtil.Json2Map(msg.obj.toString());
                    /** token **/
                    if(params.containsKey("cryptoToken")){
                        // The token arrives Des-encrypted under "cryptoToken"; the decrypted value
                        // is what Global and the preferences keep.
                        Global.token = Des.decrypt(params.get("cryptoToken").toString());
                        editor.putString("token",Global.token);
                    }

                    /** 加密的uid **/
                    if(params.containsKey("encryptUserID")){
                        Global.encryptUserID = params.get("encryptUserID").toString();
                        editor.putString("encryptUserID", Global.encryptUserID);
                    }

                    if(params.containsKey("isMarketer")){
                        Global.isMarketer = params.get("isMarketer").toString();
                        editor.putString("isMarketer", Global.isMarketer);
                    }

                    // commit writes synchronously, so the new values are stored before the
                    // "login_success" broadcast goes out.
                    editor.commit();
                    // 登陆成功后,更新界面
                    Intent sendIntent = new Intent("login_success");
                    sendBroadcast(sendIntent);

                    finish();
                    break;

                case 2: //登陆异常
                    // The text is the server message, an exception message, or the "数据异常" fallback
                    // set in onLogin.
                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The progress dialog opened here is closed by onLoginHandler, which receives the one message
     * sent from the finally block below.
     */
    private void onLogin(final String url) {
        openProgress(); //提示正在登录中

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The full url string, device id included, is encrypted and sent as the single
                // form field "params".
                String params = Des.encrypt(url);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder formbody = new FormBody.Builder();
                formbody.add("params",params);

                FormBody post = formbody.build();

                Request request = new Request.Builder()
                        .url(getString(R.string.httpHost) +"mobile/index.php?r=oauth/appindex/AppLogin")
                        .post(post)
                        .build();


                Message msg = onLoginHandler.obtainMessage();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    Map<String,Object> result = JsonUtil.Json2Map(response.body().string());
                    // Any state other than "success" is a failure; if "state" is missing the call
                    // throws and the catch branch reports a failure instead.
                    if(result.get("state").equals("success")){
                        //登陆成功
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }

                    // The "msg" field is passed on for both outcomes; for success it is the JSON
                    // the handler reads.
                    msg.obj = result.get("msg").toString();
                    if(msg.obj == null)
                        msg.obj = "数据异常";

                } catch (Exception e) {
                    msg.what = 2;
                    msg.obj = e.getMessage();
                    // The exception is reported through CrashReport, and the user sees its
                    // message.
                    CrashReport.postCatchedException(e);
                } finally {
                    // Covers an exception whose getMessage() is null, so the handler's toString()
                    // has a value.
                    if(msg.obj == null)
                        msg.obj = "数据异常";
                    onLoginHandler.sendMessage(msg);
                }
            }
        }).start();
    }



    /**
     * Phone login finishes this screen, so going back from it does not come here; registration
     * leaves this screen on the stack.
     */
    @Override
    public void onClick(View view) {
        Intent it = new Intent();
        switch (view.getId()) {
            case R.id.login_btnLoginByMobile: //手机登录
                it.setClass(LoginActivity.this, LoginByMobileActivity.class);
                startActivity(it);
                finish();
                break;
            case R.id.login_tvRegist: //注册
                it.setClass(this, RegisterActivity.class);
                startActivity(it);
                break;
            case R.id.login_llWxLogin: //微信登陆
                // Without the app installed only a toast is shown; the login continues only when a
                // "wx_empower_success" broadcast reaches onLoginReceiver.
                if(api.isWXAppInstalled()){
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                }else{
                    Toast.makeText(this,"该功能需要安装微信才能使用!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.loginTitle_llBack: //回退
                // Calls the inherited back handling directly through the qualified super.
                LoginActivity.super.onBackPressed();
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();

        if (api == null){
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(this, onLoginReceiver, new IntentFilter("wx_empower_success"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        initListener();
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions are ignored so that unregistering cannot crash the teardown.
            unregisterReceiver(onLoginReceiver);
        }catch (Exception e){}
    }

}
