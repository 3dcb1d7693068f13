/*
 * Phone-number and password login screen. initView fills the inputs from the Des-encrypted
 * "userName" and "password" saved in "userinfo"; a "mobile" intent extra overrides the saved
 * number, so onCreate reads it before initView runs. doLogin validates the inputs and hands a
 * plain parameter string to post along with loginHandler. On success loginHandler saves token,
 * encrypted user id and marketer flag to Global and the preferences, broadcasts "login_success"
 * and finishes.
 */
package com.valtavex.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;

import java.util.Map;
import java.util.regex.Pattern;

public class LoginByMobileActivity extends BaseActivity implements View.OnClickListener{
    private TextView tvFogetLoginPwd;//忘记密码
    private TextView tvRegister;//注册

    private EditText etMobile; //手机
    private EditText etAccountPwd; //密码
    private Button btnLogin; //登录按钮

    private ImageView imgBack; //返回

    /**
     * Number passed in through the "mobile" extra; an empty string means none was given.
     */
    private String mobile = "";

    private void initListener() {
        tvFogetLoginPwd.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        imgBack.setOnClickListener(this);
    }

    private void initView() {
        tvFogetLoginPwd = (TextView) findViewById(R.id.login_tvFogetLoginPwd);
        tvRegister = (TextView) findViewById(R.id.logiMobile_tvRegister);
        btnLogin = (Button) findViewById(R.id.login_btnLogin); //登录按钮


        etMobile = (EditText) findViewById(R.id.login_etMobile); //手机
        etAccountPwd = (EditText) findViewById(R.id.login_etAccountPwd); //密码

        imgBack = (ImageView) findViewById(R.id.login_imgBack); //返回


        // 开始加载注册的账户密码
        SharedPreferences sp = getSharedPreferences("userinfo", 0);
        String account = sp.getString("userName", "");
        String pwd = sp.getString("password", "");
        // An empty string means nothing is saved; stored values are Des-encrypted and are
        // decrypted for display.
        if (!account.equals("")) {
            etMobile.setText(Des.decrypt(account));
        }

        // Applied after the saved account, so a number passed by the caller wins over the saved
        // one.
        if(!mobile.equals("")){
            etMobile.setText(mobile);
        }

        if (!pwd.equals("")) {
            etAccountPwd.setText(Des.decrypt(pwd));
        }

    }

    private void doLogin() {
        String mobile = etMobile.getText().toString();
        String pwd = etAccountPwd.getText().toString();
        // Length is checked first for a clearer message; the regex then requires a leading 1 and a
        // second digit 3–9, e.g. "13812345678" passes and "12812345678" fails.
        if (mobile.length() != 11) {
            etMobile.setFocusable(true);
            Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        String regex = "^1[3-9]\\d{9}$";
        if (!Pattern.matches(regex, mobile)) {
            etMobile.setFocusable(true);
            Toast.makeText(this, "不符合手机号格式规范", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty password and a short one get different messages: "12345" is rejected, "123456"
        // passes.
        if (pwd.equals("")) {
            Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
            return;
        } else if (pwd.length() < 6) {
            etAccountPwd.setFocusable(true);
            Toast.makeText(this, "密码必须6位或6位以上!", Toast.LENGTH_SHORT).show();
            return;
        }

        // E.g. mobile 13812345678 and password abc123 give
        // "user_name=13812345678&type=loginV2&pwd=abc123&deviceId=<device id>".
        String params = "user_name=" + mobile + "&type=loginV2&pwd=" + pwd +"&deviceId=" + Global.umDeviceId;
        post(params, loginHandler);
    }

    /**
     * Handler for post's result: what 1 carries a JSON string in msg.obj, what 2 an optional error
     * text.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    SharedPreferences settings = getSharedPreferences("userinfo", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    Map<String, Object> params = JsonUtil.Json2Map(msg.obj.toString());
                    if (params.containsKey("token")) {
                        // This endpoint returns the Des-encrypted token under "token", not
                        // "cryptoToken"; the decrypted value is stored.
                        Global.token = Des.decrypt(params.get("token").toString());
                        editor.putString("token", Global.token);
                    }

                    if (params.containsKey("encryptUserID")) {
                        Global.encryptUserID = params.get("encryptUserID").toString();
                        editor.putString("encryptUserID", Global.encryptUserID);
                    }

                    if(params.containsKey("isMarketer")){
                        Global.isMarketer = params.get("isMarketer").toString();
                        editor.putString("isMarketer", Global.isMarketer);
                    }

                    editor.commit();// 提交修改
                    // 登陆成功后刷新tab栏目
                    Intent intent = new Intent("login_success");
                    // Lets listeners for "login_success" refresh before this screen closes.
                    sendBroadcast(intent);
                    finish();
                    break;

                case 2: // 登录失败

                    // A failure with no text closes the progress dialog silently.
                    if (msg.obj != null) {
                        Toast.makeText(LoginByMobileActivity.this, msg.obj.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        Intent it = new Intent();
        switch (view.getId()) {
            // Forgot-password and register open over this screen; only the back image closes it.
            case R.id.login_tvFogetLoginPwd: //忘记密码
                it.setClass(this, ForgetLoginPwdActivity.class);
                startActivity(it);

                break;
            case R.id.logiMobile_tvRegister: // 跳转到注册
                it.setClass(this, RegisterActivity.class);
                startActivity(it);
                break;
            case R.id.login_btnLogin: //登陆
                doLogin();
                break;
            case R.id.login_imgBack: //回退
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_mobile);

        Intent it = getIntent();
        // Must run before initView, which reads mobile when filling the inputs.
        if(it.hasExtra("mobile")) {
            mobile = it.getStringExtra("mobile");
        }

        initView();

        initListener();
    }

}
