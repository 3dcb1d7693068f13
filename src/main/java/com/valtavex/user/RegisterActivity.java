/*
 * Registers an account by mobile number, SMS code and password. Sending a code posts a smscode
 * request to sendHandler, which toasts every reply, and starts a background thread that counts the
 * send button down once per second on the UI thread, blocking repeat sends until it resets.
 * onRegister validates the form and posts a register request to regHandler, which on success opens
 * the mobile login screen with the number filled in and closes this one. The agreement link opens
 * RegistrationAgreementActivity.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvUserRule;
    private EditText etMobile, etMobileVCode,etpassword2,etpassword;
    private Button btnRegister, btnSendVcode;
    private CheckBox chkRemember;
    //默认倒计时60s
    private int COUNT_DOWN = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }


    private void initListener(){
        btnRegister.setOnClickListener(this);
        btnSendVcode.setOnClickListener(this);
        tvUserRule.setOnClickListener(this);
    }
    private void initView(){
        tvUserRule = (TextView) findViewById(R.id.register_tvUserRule);
        etMobile = (EditText) findViewById(R.id.register_etMobile);
        etMobileVCode = (EditText) findViewById(R.id.register_etMobileVCode);
        btnRegister = (Button) findViewById(R.id.register_btnRegister);
        btnSendVcode = (Button) findViewById(R.id.register_btnSendVcode);
        etpassword2 = (EditText) findViewById(R.id.register_etpassword2);
        etpassword = (EditText) findViewById(R.id.register_etpassword);
        chkRemember = (CheckBox) findViewById(R.id.register_chkRemember);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_tvUserRule:
                Intent intent = new Intent();
                intent.setClass(this, RegistrationAgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.register_btnRegister:
                onRegister();
                break;
            case R.id.register_btnSendVcode:
                // Only emptiness is checked before sending a code; the 11-character rule is
                // applied in onRegister.
                if(etMobile.getText().toString().equals("")){
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // During the countdown the label reads 重发(n), so this stops a second request and a
                // second countdown thread; the final label 重新发送 does not contain that substring,
                // so sending works again afterwards.
                if(btnSendVcode.getText().toString().contains("重发")){
                    return;
                }

                String postData = "type=smscode&tp=register&apptp=1&newmobile=" + etMobile.getText().toString()+"&token="+Global.token;
                post(postData,sendHandler);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop reads COUNT_DOWN while the decrement happens in a posted
                        // runnable, so the thread stops only after the UI thread brings it to 0;
                        // starting at 60 this shows 重发(60) down to 重发(1), roughly one per second.
                        while (COUNT_DOWN>0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSendVcode.setEnabled(false);
                                    btnSendVcode.setText("重发(" + COUNT_DOWN + ")");
                                    btnSendVcode.setTextColor(Color.parseColor("#161616"));
                                    COUNT_DOWN--;
                                }
                            });
                            try{
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {

                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reset on the UI thread so the next send starts a full 60-second
                                // countdown, then the button is re-enabled with its light text
                                // color.
                                COUNT_DOWN=60;
                                btnSendVcode.setTextColor(Color.parseColor("#FFFFFF"));
                                btnSendVcode.setEnabled(true);
                                btnSendVcode.setText("重新发送");
                            }
                        });
                    }
                }).start();
                break;
        }
    }

    Handler sendHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Shows msg.obj for success and failure alike, without looking at msg.what.
            hideProgress();
            super.handleMessage(msg);
            Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    private void onRegister(){
        String mobile = etMobile.getText().toString();
        // This variable holds the SMS code field's text and is sent as vcode; the password itself
        // is pwd.
        String password = etMobileVCode.getText().toString();
        String pwd = etpassword.getText().toString();
        String pwd2 = etpassword2.getText().toString();
        // Checks run in this order and the first failure toasts and returns, so one tap reports at
        // most one problem.
        if(password.length()==0){
            Toast.makeText(this, "请输入短信验证码!", Toast.LENGTH_SHORT).show();
            return;
        }
        if(pwd.length()<6){
            etpassword.setFocusable(true);
            Toast.makeText(this, "密码必须6位或6位以上!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked; exactly 11 characters passes whatever they are.
        if(mobile.length()!=11){
            etMobile.setFocusable(true);
            Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!pwd2.equals(pwd)){
            etpassword2.setFocusable(true);
            Toast.makeText(this, "两次输入的密码必须一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!chkRemember.isChecked()) {
            Toast.makeText(this, "请阅读并同意小羊拼团用户协议!", Toast.LENGTH_SHORT).show();
            return;
        }
        String postData = "username="+mobile+"&type=register&agreement=true&pwd="+pwd+"&vcode="+password;
        post(postData, regHandler);
    }
    Handler regHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The mobile extra is read from the field when the reply arrives, so the login
                    // screen gets the number currently typed.
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, LoginByMobileActivity.class)
                        .putExtra("mobile", etMobile.getText().toString());
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
