/*
 * Asks the user for a line of text. The constructor inflates the layout and wires both buttons,
 * setContext fills the prompt and the input hint, and the confirm button passes the entered text
 * to CallbackInput before closing. An empty field keeps the dialog open and shows the hint as a
 * toast instead.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.R;
import com.valtavex.user.callbacks.CallbackInput;

public class ConfirmDialogInput extends Dialog implements View.OnClickListener {
    private TextView okBtn, cancelBtn, content;
    private EditText etComfirmInput;

    /**
     * Called only from the confirm branch, and only with non-empty text.
     */
    CallbackInput callback;

    public ConfirmDialogInput(Context mContext, CallbackInput callback) {
        super(mContext, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }

    private void setCustomDialog() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_input, null);

        okBtn =(TextView) root.findViewById(R.id.dialog_confirm_input_sure);
        cancelBtn = (TextView) root.findViewById(R.id.dialog_confirm_input_cancle);
        content =  root.findViewById(R.id.dialog_confirm_input_title);
        etComfirmInput =   root.findViewById(R.id.dialog_confirm_input_val);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        super.setContentView(root);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_input_cancle:
                // Cancel closes without calling the callback, so the caller hears of it only
                // through a cancel listener of its own.
                cancel();
                break;
            case R.id.dialog_confirm_input_sure:
                // Only an exactly empty string is rejected; a value of spaces passes through
                // unchanged, because no trimming is done.
                if (etComfirmInput.getText().toString().equals("")){
                    Toast.makeText(getContext(), etComfirmInput.getHint(), Toast.LENGTH_SHORT).show();
                }else{
                    callback.callback(etComfirmInput.getText().toString());
                    cancel();
                }
                break;
        }
    }

    /**
     * Returns the dialog for chaining; the hint also serves as the message shown when confirm is
     * pressed with an empty field.
     */
    public ConfirmDialogInput setContext(String title, String hint){
        content.setText(title);
        etComfirmInput.setHint(hint);

        return this;
    }
}
