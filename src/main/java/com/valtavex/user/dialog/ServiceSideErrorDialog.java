/*
 * Error dialog whose single action finishes the hosting activity. The context passed in must be an
 * Activity, because the click handler casts it.
 */
package com.valtavex.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.R;

public class ServiceSideErrorDialog extends Dialog{

    private TextView tvHandle;

    private Context mContext;

    public ServiceSideErrorDialog(Context mContext) {
        super(mContext, R.style.PinDialog);
        this.mContext = mContext;
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_serviceside_error, null);
        initView(root);
        initListener();
        super.setContentView(root);
    }

    private void initListener() {
        // finish() is called without dismissing the dialog first. The dialog keeps Dialog's
        // default cancelable setting, so the back key can close it without finishing the activity.
        tvHandle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((Activity)mContext).finish();
            }
        });
    }

    private void initView(View root) {
        tvHandle = root.findViewById(R.id.errorDialog_tvHandle);
    }
}
