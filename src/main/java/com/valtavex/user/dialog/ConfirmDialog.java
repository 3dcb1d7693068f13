/*
 * Yes/no dialog that reports the user's choice through a Callback. The constructor inflates the
 * layout and wires both buttons; onClick calls callbackOk or callbackCancel and then cancels the
 * dialog. The setters adjust the title, message, cancel label and message alignment before the
 * dialog is shown. setTitle and setContext return the dialog so they can be chained; the other two
 * setters return nothing.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.callbacks.Callback;

public class ConfirmDialog extends Dialog implements View.OnClickListener{
    private TextView okBtn, cancelBtn, tvTitle;
    private TextView tvContent;

    /**
     * Must be non-null, since both buttons call it without a check.
     */
    Callback callback;

    public ConfirmDialog(Context mContext, Callback callback) {
        super(mContext, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }


    private void setCustomDialog() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);

        okBtn =(TextView) root.findViewById(R.id.dialog_confirm_sure);
        cancelBtn = (TextView) root.findViewById(R.id.dialog_confirm_cancle);
        tvContent = root.findViewById(R.id.dialog_confirm_tvContent);
        tvTitle = root.findViewById(R.id.confirm_tvTitle);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        super.setContentView(root);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_sure:
                // The callback runs before cancel(), so it sees the dialog still showing; cancel()
                // also fires any OnCancelListener before dismissing.
                callback.callbackOk();
                cancel();
                break;
            case R.id.dialog_confirm_cancle:
                callback.callbackCancel();
                cancel();
                break;
        }
    }

    /**
     * Besides setting the text, this forces the title view visible, so the title shows whatever
     * visibility the layout gave it.
     */
    public ConfirmDialog setTitle(String title){
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);

        return this;
    }

    public void setCancelBtnText(String text){
        cancelBtn.setText(text);
    }

    public ConfirmDialog setContext(String content){
        tvContent.setText(content);

        return this;
    }

    /**
     * Only the message text is aligned left; the title and buttons keep their layout gravity.
     */
    public void setContextAlignLeft(){
        tvContent.setGravity(Gravity.LEFT);
    }
}
