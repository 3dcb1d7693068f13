/*
 * Binds a new mobile number to the logged-in account. The send-code button starts a 60-second
 * countdown and requests an SMS code. The bind button validates the number and code, then posts a
 * change request. On success, it returns the number to the caller with result code 223 and closes.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class BindMobileActivity extends BaseActivity {

    private Button btnBind;
    private Button btn_send_vcode;
    private EditText etMobileVCode;
    private EditText etMobile;
    private android.os.CountDownTimer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so BaseActivity can find the title views.
        setContentView(R.layout.activity_bind_mobile);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        btnBind = findViewById(R.id.bindMobile_btnBind);
        btn_send_vcode = findViewById(R.id.bindMobile_btnSendVcode);
        etMobileVCode = findViewById(R.id.bindMobile_etMobileVCode);
        etMobile = findViewById(R.id.bindMobile_etMobile);
    }

    private void initListener() {
        btnBind.setOnClickListener(new BindClickListener());
        btn_send_vcode.setOnClickListener(new SendCodeClickListener());
    }

    /**
     * Checks run in order: exact length 11, then the pattern "1, a digit 3–9, nine more digits".
     * For example, "12345678901" passes the length check but fails the pattern. An empty code is
     * rejected last.
     */
    private class BindClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (etMobile.getText().toString().length() != 11) {
                etMobile.setFocusable(true);
                Toast.makeText(BindMobileActivity.this, "手机号码为11位", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean b = Pattern.matches("^1[3-9]\\d{9}$", etMobile.getText().toString());
            if (!b) {
                etMobile.setFocusable(true);
                Toast.makeText(BindMobileActivity.this, "不符合手机号格式规范", Toast.LENGTH_SHORT).show();
                return;
            }
            String vcode = etMobileVCode.getText().toString();
            if (vcode.equals("")) {
                etMobileVCode.setFocusable(true);
                Toast.makeText(BindMobileActivity.this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Values are concatenated into the query-style string that post encrypts. agreement is
            // sent empty.
            post("type=changeloginmobile&mobilecode=" + etMobileVCode.getText().toString() + "&agreement=&newmobile=" + etMobile.getText().toString() + "&token=" + Global.token, bindHandler);
        }
    }

    /**
     * Shows whatever text arrives for any result code. The countdown keeps running even if sending
     * failed.
     */
    Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            hideProgress();
            Toast.makeText(BindMobileActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Only codes 1 and 2 show a message. Code 5 just hides the progress dialog.
     */
    private Handler bindHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            hideProgress();
            switch (message.what) {
                case 1:
                    Toast.makeText(BindMobileActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    Intent mIntent = new Intent();
                    mIntent.putExtra("mobile", etMobile.getText().toString());
                    // The caller reads the number from the "mobile" extra when it receives result
                    // code 223.
                    BindMobileActivity.this.setResult(223, mIntent);
                    BindMobileActivity.this.finish();
                    break;
                case 2:
                    Toast.makeText(BindMobileActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * lastSendTime holds the seconds left in the countdown and also acts as a lock: any value
     * above 0 blocks another send.
     */
    private class SendCodeClickListener implements View.OnClickListener {
        long lastSendTime = 0;

        @Override
        public void onClick(View view) {
            if (etMobile.getText().toString().length() < 11) {
                Toast.makeText(BindMobileActivity.this, "请输入11位手机号码!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (lastSendTime > 0) {
                Toast.makeText(BindMobileActivity.this, "一分钟内只能发送一次短信!", Toast.LENGTH_SHORT).show();
                return;
            }
            // 60 s total with 1 s ticks. With 45,300 ms left, the label reads "45秒" and the button
            // stays disabled.
            timer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    lastSendTime = millisUntilFinished / 1000;
                    btn_send_vcode.setText(lastSendTime + "秒");
                    btn_send_vcode.setEnabled(false);
                }

                // Resetting to 0 lets the next tap send again.
                public void onFinish() {
                    lastSendTime = 0L;
                    btn_send_vcode.setText("获取验证码");
                    btn_send_vcode.setEnabled(true);
                }
            };
            timer.start();
            post("type=smscode&tp=replace&apptp=1&newmobile=" + etMobile.getText().toString() + "&token=" + Global.token, sendHandler);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != timer) {
            timer.cancel();
        }
    }

}
