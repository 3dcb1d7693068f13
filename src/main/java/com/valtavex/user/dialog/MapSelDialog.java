/*
 * Lets the user choose among four map options. Each button forwards to the matching method of
 * MapItemClickCallBack, and the dialog then dismisses itself. The callback is the only link back
 * to the caller, which decides what each choice does.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valtavex.user.R;
import com.valtavex.user.callbacks.MapItemClickCallBack;

public class MapSelDialog extends Dialog implements View.OnClickListener{
    private Button btnAMap, btnTencent, btnBaidu, btnInnerApp;

    private MapItemClickCallBack callBack;

    public MapSelDialog(Context mContext, MapItemClickCallBack callBack) {
        super(mContext, R.style.CustomDialog);
        setCustomDialog();
        // Assigned after the layout is built; this is fine because no click can reach onClick
        // until the constructor has returned and the dialog is shown.
        this.callBack = callBack;
    }

    private void setCustomDialog() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_map_sel, null);

        btnAMap = root.findViewById(R.id.map_btnAMap);
        btnBaidu = root.findViewById(R.id.map_btnBaidu);
        btnTencent = root.findViewById(R.id.map_btnTencent);
        btnInnerApp = root.findViewById(R.id.map_btnInnerApp);

        btnAMap.setOnClickListener(this);
        btnBaidu.setOnClickListener(this);
        btnTencent.setOnClickListener(this);
        btnInnerApp.setOnClickListener(this);

        super.setContentView(root);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_btnAMap:
                callBack.aMapCallback();
                break;
            case R.id.map_btnBaidu:
                callBack.baiduCallback();
                break;
            case R.id.map_btnTencent:
                callBack.tencentCallback();
                break;
            case R.id.map_btnInnerApp:
                callBack.innerAppCallback();
                break;
        }
        // Runs after whichever callback fired, and also for any other id, so every wired button
        // closes the dialog. Because this is dismiss and not cancel, no OnCancelListener fires.
        dismiss();
    }
}
