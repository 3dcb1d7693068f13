/*
 * Dialog with two actions. The text action calls setSel(2) on the host MainActivity and then
 * dismisses the dialog; the image simply dismisses it. The context is kept so the click handler
 * can reach the activity.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.MainActivity;
import com.valtavex.user.R;

public class JoinDialog extends Dialog implements View.OnClickListener{

    private ImageView imgTips;
    private TextView tvUp;

    private Context mContext;
    private View root;

    public JoinDialog(Context mContext) {
        super(mContext, R.style.PinDialog);
        this.mContext = mContext;
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_join, null);
        initView();
        initListener();
        super.setContentView(root);
    }

    private void initListener() {
        tvUp.setOnClickListener(this);
        imgTips.setOnClickListener(this);
    }

    private void initView() {
        tvUp = root.findViewById(R.id.joinDialog_tvUp);
        imgTips = root.findViewById(R.id.joinDialog_imgTips);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.joinDialog_tvUp:
                // The host is matched by its simple class name before the cast. From any other
                // context the tap does nothing and the dialog stays open; a subclass of
                // MainActivity has a different simple name, so it does nothing as well.
                if (mContext.getClass().getSimpleName().equals("MainActivity")) {
                    ((MainActivity) mContext).setSel(2);
                    dismiss();
                }
                break;
            case R.id.joinDialog_imgTips:
                dismiss();
                break;
        }
    }
}
