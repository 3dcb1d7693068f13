/*
 * Maps five rows to the five callbacks of ShareWayDialogInterface, which the caller supplies and
 * which does the actual work. The dialog itself only lays out the rows, shows a tip and dismisses
 * after any row is tapped.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavex.user.R;

/**
 * 分享方式
 */
public class ShareWayDialog extends Dialog implements android.view.View.OnClickListener{

    private View root;
    private TextView tvTips;
    private LinearLayout llWxFriend,llWxpyq,llSave,llQq,llQzone;
    private ShareWayDialogInterface shareWayDialogInterface;

    public ShareWayDialog(Context context, ShareWayDialogInterface shareWayDialogInterface) {
        super(context, R.style.PinDialog);
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_way, null);
        initView();
        initListener();
        super.setContentView(root);
        // Stored after setContentView but before the dialog can be shown, so it is in place for
        // any click; a null interface would make onClick throw.
        this.shareWayDialogInterface=shareWayDialogInterface;
    }

    private void initListener(){
        llWxFriend.setOnClickListener(this);
        llWxpyq.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llQq.setOnClickListener(this);
        llQzone.setOnClickListener(this);
    }

    private void initView(){
        tvTips=(TextView)root.findViewById(R.id.shareWay_tvTips);
        llWxFriend=(LinearLayout)root.findViewById(R.id.shareWay_llWxFriend);
        llWxpyq=(LinearLayout)root.findViewById(R.id.shareWay_llWxpyq);
        llSave=(LinearLayout)root.findViewById(R.id.shareWay_llSave);
        llQq=(LinearLayout)root.findViewById(R.id.shareWay_llQq);
        llQzone=(LinearLayout)root.findViewById(R.id.shareWay_llQzone);
        // Html.fromHtml renders the two font tags, so the two quoted phrases in the tip appear in
        // the colour #f62d2d.
        tvTips.setText(Html.fromHtml("小提示：微信朋友圈如无法一键分享，请先“<font color='#f62d2d'>一键存图</font>”，再手动“<font color='#f62d2d'>发朋友圈</font>”哦~"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.shareWay_llWxFriend:
                shareWayDialogInterface.shareToWeixin();
                break;
            case R.id.shareWay_llWxpyq:
                shareWayDialogInterface.shareToWeixinTimeLine();
                break;
            case R.id.shareWay_llSave:
                shareWayDialogInterface.downloadPic();
                break;
            case R.id.shareWay_llQq:
                shareWayDialogInterface.shareToQQ();
                break;
            case R.id.shareWay_llQzone:
                shareWayDialogInterface.shareToQQZone();
                break;
        }
        // Runs after the callback returns, for every row.
        dismiss();
    }

    /**
     * Implemented by the caller; each method is called from onClick on the UI thread, once per tap
     * on its row.
     */
    public interface ShareWayDialogInterface{
            public void shareToWeixin();
            public void shareToWeixinTimeLine();
            public void downloadPic();
            public void shareToQQ();
            public void shareToQQZone();
    }
}
