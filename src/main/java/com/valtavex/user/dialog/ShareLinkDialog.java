/*
 * Shows a sheet of four rows that share one link, with a title, description and picture, either
 * through WxHandler or through the qqshare ShareApi. The constructor inflates the layout, finds
 * the rows and wires them to onClick. onClick picks the target by view id, starts the share on a
 * new thread and dismisses the dialog at once. An empty picture URL falls back to a default image
 * under Global.urlHost. The QQ path casts the context to Activity, so the dialog must be created
 * with an Activity.
 */
package com.valtavex.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.WxHandler;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.version.UpdateAppUtil;

import qqshare.ShareApi;
import qqshare.ShareError;
import qqshare.ShareListener;

/**
 * 分享链接
 */
public class ShareLinkDialog extends Dialog implements android.view.View.OnClickListener{

    private Context mContext;
    /**
     * The share payload is fixed at construction; an empty desc is replaced by the title only for
     * the two WxHandler rows.
     */
    private String title="";
    private String desc="";
    private String linkurl="";
    private String picUrl="";

    private View root;
    private LinearLayout llfri,llpyq,llQq,llQzone;
    private WxHandler wxHandler;
    private ShareApi mTencent;

    public ShareLinkDialog(Context context,String title,String desc,String linkurl,String picUrl) {
        super(context, R.style.PinDialog);
        this.mContext=context;
        this.title=title;
        this.desc=desc;
        this.linkurl=linkurl;
        this.picUrl=picUrl;
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_link, null);
        // initView must run before initListener, which calls setOnClickListener on the rows that
        // initView finds.
        initView();
        initListener();
        super.setContentView(root);
    }

    private void initListener(){
        llfri.setOnClickListener(this);
        llpyq.setOnClickListener(this);
        llQq.setOnClickListener(this);
        llQzone.setOnClickListener(this);
    }

    private void initView(){
        llfri=(LinearLayout)root.findViewById(R.id.shareLink_llfri);
        llpyq=(LinearLayout)root.findViewById(R.id.shareLink_llpyq);
        llQq=(LinearLayout)root.findViewById(R.id.shareLink_llQq);
        llQzone=(LinearLayout)root.findViewById(R.id.shareLink_llQzone);
    }

    @Override
    public void onClick(View v) {
        // Built fresh on every click and read by the worker threads started below.
        wxHandler=new WxHandler(mContext);
        String oksharepic = picUrl;
        // Example: if picUrl is "", picpath becomes Global.urlHost followed by the default_150.jpg
        // path. So picpath is never empty after this point, and the initUrl branch below is the
        // one taken.
        if (picUrl.equals("")) {
            oksharepic = Global.urlHost + "mobile/themes/default/images/default_150.jpg";
        }
        final String picpath = oksharepic;
        switch (v.getId()) {
            case R.id.shareLink_llfri:
                // Sharing runs off the UI thread, and dismiss() runs right after the thread
                // starts, without waiting for the share to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The two WxHandler cases differ only in the first argument: 0 here and 1
                        // for the llpyq row. An empty desc is sent as the title.
                        wxHandler.WeiXinLinkShare(0, title, desc.equals("") ? title : desc, linkurl, picpath.equals("") ? picpath : ImageUtil.initUrl(picpath));
                    }
                }).start();
                break;
            case R.id.shareLink_llpyq:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinLinkShare(1, title, desc.equals("") ? title : desc, linkurl, picpath.equals("") ? picpath : ImageUtil.initUrl(picpath));
                    }
                }).start();
                break;
            case R.id.shareLink_llQq:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // shareToQQApp gets the same fallback picture; its second argument 0
                        // leaves cflag out of the bundle.
                        shareToQQApp(picpath,0);
                    }
                }).start();
                break;
            case R.id.shareLink_llQzone:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareToQQApp(picpath,1);
                    }
                }).start();
                break;
        }
        dismiss();
    }

    /**
     * Only onError gives feedback, as a short toast with the library's error message; completion,
     * cancel and warnings are ignored.
     */
    ShareListener qqShareListener = new ShareListener() {
        @Override
        public void onComplete(Object o) {

        }
        @Override
        public void onError(ShareError error) {
            Toast.makeText(mContext, "onError: " + error.errorMessage, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel() {

        }
        @Override
        public void onWarning(int i) {

        }
    };

    // cflag为1是分享到QQ空间，0是QQ好友
    private void shareToQQApp(String imgurl,int cflag){
        // This runs on the worker thread started in onClick, so a Looper is prepared here before
        // the toast is shown when the com.tencent.mobileqq package is not installed.
        if(!UpdateAppUtil.isAvilible(mContext,"com.tencent.mobileqq")){
            Looper.prepare();
            Toast.makeText(mContext,"请先下载QQ",Toast.LENGTH_SHORT).show();
            Looper.loop();
            return;
        }
        final Bundle params = new Bundle();
        params.putString("title", title);
        // desc is sent unchanged here, unlike the WxHandler rows, which fall back to the title.
        params.putString("summary", desc);
        params.putString("targetUrl", linkurl);
        params.putString("imageUrl", ImageUtil.initUrl(imgurl));
        params.putString("appName",mContext.getString(R.string.app_name));
        params.putInt("req_type", 1);
        // The key is only added for 1; for 0 it is absent from the bundle.
        if (cflag == 1) {
            params.putInt("cflag", 1);
        }
        // A new ShareApi instance is created on every share and kept in mTencent; the cast below
        // needs mContext to be an Activity.
        mTencent =ShareApi.createInstance("YOUR_QQ_APP_ID",mContext);
        mTencent.shareToQQ((Activity) mContext, params, qqShareListener);
    }

}
