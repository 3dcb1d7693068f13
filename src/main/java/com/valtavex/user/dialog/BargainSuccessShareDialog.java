/*
 * Offers two share choices after a successful bargain. On each click it builds a title, a
 * description, a share link and an image URL, then hands them to WxHandler.WeiXinLinkShare on a
 * new background thread. It passes 0 for the left option and 1 for the right. The bargain id and
 * image path are fixed at construction, and one handler is created in the constructor and reused
 * for every click.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.WxHandler;
import com.valtavex.user.util.ImageUtil;

public class BargainSuccessShareDialog extends Dialog implements View.OnClickListener{

    private LinearLayout llShareLeft, llShareRight;
    private Context mContext;
    WxHandler wxHandler;
    private String imgurl, bargain_id;

    public BargainSuccessShareDialog(Context mContext, String id, String imgurl) {
        super(mContext, R.style.PinDialog);
        this.mContext = mContext;
        this.bargain_id = id;
        this.imgurl = imgurl;
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_success_share, null);
        initView(root);
        initListener();

        // Created after the listeners are set, which is harmless: no click can arrive before the
        // constructor returns and the dialog is shown.
        wxHandler = new WxHandler(mContext);

        super.setContentView(root);
    }

    private void initListener() {
        llShareLeft.setOnClickListener(this);
        llShareRight.setOnClickListener(this);
    }

    private void initView(View root) {
        llShareLeft = root.findViewById(R.id.bargainSuccessShare_llShareLeft);
        llShareRight = root.findViewById(R.id.bargainSuccessShare_llShareRight);
    }

    @Override
    public void onClick(View v) {
        // All four share values are rebuilt on every click, and only the first argument differs
        // between the two options. For an id of "12" the link becomes Global.urlHost followed by
        // "mobile/index.php?r=bargain/index/share&id=12".
        final String imgUrl = ImageUtil.initUrl(imgurl);
        final String title = "大家快来免费拿";
        final String desc = "这件商品我已经砍价成功了，只要砍价砍到0元就能免费领取，大家快来参与吧。";
        final String url = Global.urlHost + "mobile/index.php?r=bargain/index/share&id=" + bargain_id;

        switch (v.getId()) {
            case R.id.bargainSuccessShare_llShareLeft:
                // The share call runs on its own thread, so the click handler returns at once;
                // each click starts a separate thread, and the dialog stays open afterwards.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinLinkShare(0, title, desc, url, imgUrl);
                    }
                }).start();
                break;
            case R.id.bargainSuccessShare_llShareRight:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinLinkShare(1, title, desc, url, imgUrl);
                    }
                }).start();
                break;
            default:
                break;
        }
    }
}
