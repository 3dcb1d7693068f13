/*
 * Tells the user a bargain already exists, and its one button opens BargainShareActivity with the
 * stored bargain id under the "bargain_id" extra, then closes the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.BargainShareActivity;
import com.valtavex.user.R;

public class BargainAlreadyExistDialog extends Dialog implements View.OnClickListener {

    private TextView tvToDetail;

    private Context mContext;

    /**
     * The bargain id given to the constructor, forwarded unchanged as the "bargain_id" extra.
     */
    private String ssid;

    public BargainAlreadyExistDialog(Context context, String barginid) {
        super(context, R.style.PinDialog);
        this.mContext = context;
        this.ssid = barginid;
        View mView = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_bargain_already_exist, null);
        // Views are bound and the listener attached on the inflated view before it becomes the
        // content view, so the button works as soon as the dialog shows.
        initView(mView);
        initListener();
        super.setContentView(mView);// 必须的,否则自定义的内容会无法显示
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bargainExist_tvToDetail:
                Intent intent = new Intent();
                intent.setClass(mContext, BargainShareActivity.class);
                intent.putExtra("bargain_id",ssid);
                mContext.startActivity(intent);
                dismiss();
                break;
        }
    }

    private void initListener() {
        tvToDetail.setOnClickListener(this);
    }

    private void initView(View view) {
        tvToDetail = view.findViewById(R.id.bargainExist_tvToDetail);
    }
}
