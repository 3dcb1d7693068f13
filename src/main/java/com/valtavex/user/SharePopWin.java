/*
 * Full-screen popup over a semi-transparent background with two share targets. The constructor
 * fills in a default image URL when none is given, creates a WxHandler and inflates the share
 * layout. It wires each target to a listener that shares the same title, text, URL and image on a
 * background thread through that handler. A broadcast receiver registered in the constructor
 * dismisses the popup, and the dismiss listener unregisters it.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class SharePopWin extends PopupWindow {

    private LinearLayout llWxChat, llWxTimeLine;

    private View view;

    /**
     * Both share tasks call this from their own threads. It is set once, in the constructor.
     */
    WxHandler wxHandler = null;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            dismiss();
        }
    };

    public SharePopWin(final Context mContext, String title, String text, String url, String imageUrl) {


        // A null and an empty image URL are treated the same, and both get the default image under
        // Global.urlHost.
        if (imageUrl == null || imageUrl.equals("")){

            imageUrl = com.valtavex.user.Global.urlHost+"mobile/themes/default/images/default_150.jpg";
        }

        wxHandler = new WxHandler(mContext);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.share, null);

        llWxChat = (LinearLayout) view.findViewById(R.id.share_llWxChat);
        llWxTimeLine = (LinearLayout) view.findViewById(R.id.share_llWxTimeLine);

        // Any "hide_share_dialog" broadcast on this context dismisses the popup, until it is
        // dismissed.
        mContext.registerReceiver(broadcastReceiver, new IntentFilter("hide_share_dialog"));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // This pairs with the registration above, so the receiver is only released when
                // the popup is dismissed.
                mContext.unregisterReceiver(broadcastReceiver);
            }
        });

        llWxChat.setOnClickListener(new ChatShareListener(this, title, text, url, imageUrl));
        llWxTimeLine.setOnClickListener(new TimelineShareListener(this, title, text, url, imageUrl));

        setOutsideTouchable(true);

        // 点击弹出布局上方区域时关闭窗口
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getTop is the panel's offset within the full-screen view, so a release above the
                // panel, in the dimmed area, dismisses the popup.
                int height = view.findViewById(R.id.share_popup_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, including ACTION_DOWN, so
                // that the ACTION_UP event still arrives.
                return true;
            }
        });
        // 设置弹出窗体的View
        this.setContentView(view);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

    }
}
