/*
 * Offers two choices, share as a link or share as a picture, and forwards the tap to the activity
 * that opened the dialog, then dismisses. The host is recognised by its class simple name. Only
 * TuanGoodDetailActivity and ServiceDetailActivity are handled, through their showShareLinkDialog
 * and shareImage methods. From any other context, a tap just closes the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;

/**
 * 选择分享类型
 */
public class ShareTypeDialog extends Dialog implements android.view.View.OnClickListener{

    private Context mContext;

    private View root;
    private TextView tvShareLink, tvSharePic;

    public ShareTypeDialog(Context context) {
        super(context, R.style.PinDialog);
        this.mContext=context;
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_type, null);
        initView();
        initListener();
        super.setContentView(root);
    }

    private void initListener(){
        tvShareLink.setOnClickListener(this);
        tvSharePic.setOnClickListener(this);
    }

    private void initView(){
        tvShareLink = (TextView) root.findViewById(R.id.shareType_tvShareLink);
        tvSharePic = (TextView) root.findViewById(R.id.shareType_tvSharePic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.shareType_tvShareLink:
                // Matching on getSimpleName means a subclass with a different name is not matched;
                // the cast is only reached once the name matches.
                if (mContext.getClass().getSimpleName().equals("TuanGoodDetailActivity")){
                    ((TuanGoodDetailActivity)mContext).showShareLinkDialog();
                }else if(mContext.getClass().getSimpleName().equals("ServiceDetailActivity")){
                    ((ServiceDetailActivity)mContext).showShareLinkDialog();
                }
                // dismiss runs whether or not a host method was called.
                dismiss();
                break;
            case R.id.shareType_tvSharePic:
                if (mContext.getClass().getSimpleName().equals("TuanGoodDetailActivity")){
                    ((TuanGoodDetailActivity)mContext).shareImage();
                }else if(mContext.getClass().getSimpleName().equals("ServiceDetailActivity")){
                    ((ServiceDetailActivity)mContext).shareImage();
                }

                dismiss();
                break;
        }
    }
}
