/*
 * Dialog shown after a share, with two choices. "Continue" cancels the dialog, while the home
 * choice launches MainActivity from the stored context.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.MainActivity;
import com.valtavex.user.R;

public class PinShareResultDialog extends Dialog implements View.OnClickListener{
    private TextView tvContinue, tvToHome;

    private Context mContext;

    public PinShareResultDialog(Context mContext) {
        super(mContext, R.style.PinDialog);
        this.mContext = mContext;
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pinshare_result, null);
        initView(root);
        initListener();
        super.setContentView(root);
    }

    private void initListener() {
        tvContinue.setOnClickListener(this);
        tvToHome.setOnClickListener(this);
    }

    private void initView(View root) {
        tvContinue = root.findViewById(R.id.shareResult_tvContinue);
        tvToHome = root.findViewById(R.id.shareResult_tvToHome);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareResult_tvContinue:
                cancel();
                break;
            case R.id.shareResult_tvToHome:
                // The intent carries no flags or extras, and the dialog is not closed here.
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-activity
                // context, so mContext is expected to be an activity.
                Intent i = new Intent(mContext, MainActivity.class);
                mContext.startActivity(i);
                break;
        }
    }
}
