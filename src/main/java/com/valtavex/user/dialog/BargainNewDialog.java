/*
 * Shown on the bargain share screen with the first cut amount and two share buttons. Each button
 * sets the host BargainShareActivity's isShareing flag. It then calls WxHandler.WeiXinLinkShare on
 * a new thread with a fixed title and description, the goods thumbnail and this bargain's share
 * URL; the left button passes 0 and the right passes 1. upTips lets the host update the amount and
 * tip text later.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavex.user.BargainShareActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.WxHandler;
import com.valtavex.user.util.ImageUtil;

public class BargainNewDialog extends Dialog implements View.OnClickListener {

    private TextView tvTips, tvBargainFirst;
    private LinearLayout llShareLeft, llShareRight;
    WxHandler wxHandler;
    private Context mContext;
    private String bargainVal, bargain_id, imgurl;

    public BargainNewDialog(Context context, String bargainVal, String bargain_id, String imgurl) {
        super(context, R.style.PinDialog);
        mContext = context;
        this.bargain_id = bargain_id;
        this.imgurl = imgurl;
        this.bargainVal = bargainVal;
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_new, null);
        initView(mView);
        initListener();
        wxHandler = new WxHandler(mContext);
        super.setContentView(mView);
    }

    private void initView(View mView) {
        tvTips = (TextView) mView.findViewById(R.id.bargainDetail_tvTips);
        tvBargainFirst = (TextView) mView.findViewById(R.id.bargainDetail_tvBargainFirst);
        llShareLeft = (LinearLayout) mView.findViewById(R.id.bargainDetail_llShareLeft);
        llShareRight = (LinearLayout) mView.findViewById(R.id.bargainDetail_llShareRight);

        // bargainVal is shown as given with 元 appended, so "5.2" becomes 5.2元.
        tvBargainFirst.setText(bargainVal + "元");
    }

    private void initListener() {
        llShareLeft.setOnClickListener(this);
        llShareRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String thumbUrl = ImageUtil.initUrl(imgurl);
        String shareTitle = "不好意思打扰了，可以帮我砍个价么？";
        String shareDescription = "这是示例商城官方为回馈用户提供的福利，砍价砍到0元就能免费领取";

        // For example, bargain_id 88 gives a URL ending in share&id=88.
        String url = Global.urlHost + "mobile/index.php?r=bargain/index/share&id=" + bargain_id;

        switch (v.getId()) {
            // The host must be a BargainShareActivity. The flag is set on the UI thread before the
            // share thread starts.
            case R.id.bargainDetail_llShareLeft:
                ((BargainShareActivity) mContext).isShareing = true;

                // The share call runs on its own thread, so it can still be running after the
                // click handler has returned and the dialog stays open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinLinkShare(0, shareTitle, shareDescription, url, thumbUrl);
                    }
                }).start();

                break;
            case R.id.bargainDetail_llShareRight:
                ((BargainShareActivity) mContext).isShareing = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinLinkShare(1, shareTitle, shareDescription, url, thumbUrl);
                    }
                }).start();
                break;
        }
    }


    /**
     * Unlike the constructor, this also replaces the tip text. It touches views, so call it on the
     * UI thread.
     */
    public void upTips(String s) {
        tvBargainFirst.setText(s + "元");
        tvTips.setText("分享给好友，让他们帮忙砍价");

    }

}
