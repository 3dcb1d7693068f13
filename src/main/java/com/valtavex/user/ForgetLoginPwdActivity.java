/*
 * Resets a forgotten login password in two steps. sendCode asks the server to text a verification
 * code to the entered mobile number, and doSubmit sends the number, the code and the new password
 * entered twice. Every reply is shown to the user as a toast, and only a submit reply with what 1
 * closes the screen.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ForgetLoginPwdActivity extends BaseActivity implements View.OnClickListener {
    private Button btnSendVcode,btnOk;
    private EditText etMobile,etVcode,etPwd,etPwd2;

    /**
     * Reply to the code request. It only hides the progress indicator and shows the server's
     * message, with no state change.
     */
    Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            Toast.makeText(ForgetLoginPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reply to the reset request. A what of 1 closes the screen after the toast; any other value
     * leaves the form open for another try.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            Toast.makeText(ForgetLoginPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

            if (msg.what == 1) {
                finish();
            }
        }
    };

    private void doSubmit(){
        // The number must be exactly 11 characters; only the length is checked. Then the code and
        // both passwords must be non-empty, and the two passwords must match. The first failed
        // check shows a toast and stops.
        if(etMobile.getText().toString().length()!=11){
            Toast.makeText(ForgetLoginPwdActivity.this, "请输入11位电话号码!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(etVcode.getText().toString().equals("")){
            Toast.makeText(ForgetLoginPwdActivity.this,"验证码不能为空!",Toast.LENGTH_SHORT).show();
            return;
        }

        if(etPwd.getText().toString().equals("")){
            Toast.makeText(ForgetLoginPwdActivity.this,"密码不能为空!",Toast.LENGTH_SHORT).show();
            return;
        }

        if(etPwd2.getText().toString().equals("")){
            Toast.makeText(ForgetLoginPwdActivity.this,"请再次确认密码!",Toast.LENGTH_SHORT).show();
            return;
        }

        if(!etPwd.getText().toString().equals(etPwd2.getText().toString())){
            Toast.makeText(ForgetLoginPwdActivity.this,"两次输入的密码不一致!",Toast.LENGTH_SHORT).show();
            return;
        }

        // The values are joined into the form string exactly as typed, along with the current
        // Global.token.
        String params = "token="+Global.token
                +"&type=forgetpwd"
                +"&newmobile="+etMobile.getText().toString()
                +"&mobilecode="+etVcode.getText().toString()
                +"&newspwd="+etPwd.getText().toString()
                +"&confirmpwd="+etPwd2.getText().toString();

        post(params, handler);
    }

    private void initListener() {
        btnSendVcode.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void initView() {
        btnSendVcode = (Button) findViewById(R.id.forgetLogin_btnSendVcode);
        btnOk = (Button) findViewById(R.id.forgetLogin_btnOk);
        etMobile=(EditText)findViewById(R.id.forgetLoginPwd_etMobile);
        etVcode=(EditText)findViewById(R.id.forgetLoginPwd_etVcode);
        etPwd=(EditText)findViewById(R.id.forgetLoginPwd_etPwd);
        etPwd2=(EditText)findViewById(R.id.forgetLoginPwd_etPwd2);
    }

    private void sendCode(){
        // Uses the same 11-character check as doSubmit. The request asks for a code of type
        // "forget" to be sent to that number.
        if(etMobile.getText().toString().length()!=11){
            Toast.makeText(ForgetLoginPwdActivity.this, "请输入11位电话号码!", Toast.LENGTH_SHORT).show();
            return;
        }
        String params = "type=smscode&tp=forget&apptp=1&newmobile=" + etMobile.getText().toString() + "&token=" + Global.token;
        post(params, sendHandler);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.forgetLogin_btnSendVcode:
                sendCode();
                break;
            case R.id.forgetLogin_btnOk:
                doSubmit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_forget_login_pwd);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }
}
