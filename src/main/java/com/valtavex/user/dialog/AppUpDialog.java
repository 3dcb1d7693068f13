/*
 * Presents an update prompt with a version label, release notes, and buttons to skip or to start
 * downloading the package. Everything is prepared in the constructor, which stores the arguments
 * before inflating the layout so initView can read them. Either button ends with dismiss().
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.version.DownloadAppUtils;

public class AppUpDialog extends Dialog implements View.OnClickListener {
    private TextView tvVersion, tvContent, tvCancel, tvConfirm;
    private Context mContext;
    private String apkPath, upContent, versionName;


    /**
     * The fields are assigned before initView because it reads versionName and upContent to fill
     * the text views.
     */
    public AppUpDialog(Context context, String apkPath, String versionName,String upContent) {
        super(context, R.style.PinDialog);
        this.mContext = context;
        this.apkPath = apkPath;
        this.versionName = versionName;
        this.upContent=upContent;
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_app_up
                , null);
        initView(mView);
        initListener();
        super.setContentView(mView);
    }

    private void initListener() {
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void initView(View v) {
        tvVersion = (TextView) v.findViewById(R.id.upApp_tvVersion);
        tvContent = (TextView) v.findViewById(R.id.upApp_tvContent);
        tvCancel = (TextView) v.findViewById(R.id.upApp_tvCancel);
        tvConfirm = (TextView) v.findViewById(R.id.upApp_tvConfirm);
        tvVersion.setText("更新 " + versionName);
        // An empty upContent is replaced by built-in promotional text, so the notes area is not
        // left blank.
        if (upContent.equals("")) {
            upContent = "小羊拼团让闲置资源分享给消费者\n到店服务：商家们推出一元拼团吃招牌菜;\n快递商品：大量商品物美价廉，快去挑选吧；";
        }
        tvContent.setText(upContent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upApp_tvCancel:
                // Cancel only closes the dialog; no download starts.
                dismiss();
                break;
            case R.id.upApp_tvConfirm:
                // Downloads apkPath under the fixed file name com_valtavex_client.apk, then closes the
                // dialog.
                DownloadAppUtils.downloadForAutoInstall(mContext, apkPath, "com_valtavex_client.apk", mContext.getString(R.string.app_name));
                dismiss();
                break;
        }
    }
}
