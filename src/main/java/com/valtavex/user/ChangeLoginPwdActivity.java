/*
 * Lets a logged-in user change the login password. On the button tap, doSubmit checks the three
 * fields and posts the change with the current token, and the reply goes to handler. A success
 * reply clears Global.token, opens the mobile login screen and closes this one; a failure reply
 * only shows the server's message.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ChangeLoginPwdActivity extends BaseActivity {

    private EditText etPwd, etPwdAgain,etOldPwd;
    private Button btnOk;

    /**
     * what 1 is success and what 2 is failure; both carry a text in msg.obj.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            hideProgress();

            switch (msg.what) {
                case 1:
                    Toast.makeText(ChangeLoginPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    // Clearing the token ends the session, so the user has to log in again with
                    // the new password.
                    Global.token = "";

                    Intent intent = new Intent();
                    intent.setClass(ChangeLoginPwdActivity.this, LoginByMobileActivity.class);
                    startActivity(intent);

                    finish();
                    break;
                case 2:
                    Toast.makeText(ChangeLoginPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };


    /**
     * Checks stop at the first failure, in this order: current password empty, new password empty,
     * new password under 6 characters, repeat empty, repeat different. For example, "abc12" with a
     * filled current password fails the length check.
     */
    private void doSubmit() {

        if (etOldPwd.getText().toString().equals("")) {//原密码
            Toast.makeText(this, "请输入当前密码!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPwd.getText().toString().equals("")) {
            Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (etPwd.getText().toString().length()<6) {
            Toast.makeText(this, "密码至少6位!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (etPwdAgain.getText().toString().equals("")) {
            Toast.makeText(this, "请再次输入密码!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!etPwd.getText().toString().equals(etPwdAgain.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the token, the new password and the current one; the reply reaches handler.
        post("token=" + Global.token +"&type=changeloginpwd" + "&pwd=" + etPwd.getText().toString()+"&oldpwd="+etOldPwd.getText().toString(),
                handler);
    }


    private void initView() {

        etOldPwd = (EditText) findViewById(R.id.changeLoginPwd_etOldPwd);
        etPwd = (EditText) findViewById(R.id.changeLoginPwd_etPwd);
        etPwdAgain = (EditText) findViewById(R.id.changeLoginPwd_etPwdAgain);
        btnOk = (Button) findViewById(R.id.changeLoginPwd_btnOk);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_login_pwd);
        super.onCreate(savedInstanceState);

        initView();
        initListener();
    }

    private void initListener() {
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
    }

}
