/*
 * Account-cancellation screen. Its only button opens a confirm dialog, and confirming posts a
 * cancel-account request carrying the current token. The reply handler shows the server's message,
 * clears locally stored data through DataUtil and closes the screen.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.DataUtil;

public class DelAccountActivity extends BaseActivity implements View.OnClickListener {
    Button btnDelAccount;
    /**
     * Codes 1 and 2 share one branch, so the message is shown, stored data is cleared and the
     * screen closes whichever of them arrives. Other codes only hide the progress indicator.
     */
    Handler delAccountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                case 2:
                    Toast.makeText(DelAccountActivity.this,msg.obj.toString(),Toast.LENGTH_LONG).show();
                    DataUtil.clearData(DelAccountActivity.this);
                    finish();
                    break;
            }
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The view id is not checked, which works because only btnDelAccount registers this
        // listener.
        ConfirmDialog confirmDialog = new ConfirmDialog(DelAccountActivity.this, new Callback() {
            @Override
            public void callbackOk() {
                // The request goes out only from the OK callback. Cancelling just dismisses the
                // dialog and sends nothing.
                post("token=" + Global.token+"&type=cancelaccount", delAccountHandler);
            }

            @Override
            public void callbackCancel() {

            }
        });
        confirmDialog.setTitle("温馨提示");
        confirmDialog.setContext("确定要申请注销？注销后将无法恢复!");
        // Turning off cancelability stops Back or an outside touch from dismissing the dialog, so
        // the user must choose OK or Cancel.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_del_account);
        super.onCreate(savedInstanceState);
        btnDelAccount = (Button) findViewById(R.id.delAccount_btnDelAccount);
        btnDelAccount.setOnClickListener(DelAccountActivity.this);
        tvTitle.setText("注销账号");
    }
}
