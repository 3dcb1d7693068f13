/*
 * Modal progress dialog that the user cannot cancel. The caller shows it during work and must
 * dismiss it itself, and can swap the spinner for a text message through
 * setProgressBarHideAndContent.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtavex.user.R;

public class DialogProgress extends Dialog{
    private ProgressBar progressBar;
    private TextView tvRemark;

    public DialogProgress(Context mContext) {
        super(mContext, R.style.CustomDialog);
        setCustomDialog();
        this.setCancelable(false); // 不可以用“返回键”取消
    }

    private void setCustomDialog() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);

        progressBar = root.findViewById(R.id.dialogProgress_pb);
        tvRemark = root.findViewById(R.id.progress_tvRemark);

        super.setContentView(root);
    }

    /**
     * GONE removes the bar from the layout so the remark takes its space; nothing in this class
     * shows the bar again, so the dialog then stays text-only.
     */
    public void setProgressBarHideAndContent(String remark){
        progressBar.setVisibility(View.GONE);

        tvRemark.setText(remark);
    }
}
