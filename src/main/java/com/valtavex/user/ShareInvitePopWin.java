/*
 * Builds a near full-screen share popup that shows how many more people are needed, in red, and
 * offers chat and timeline share buttons. Each button gets its own listener holding this popup and
 * the share data; the listeners reach wxHandler and the context through the popup. Tapping the
 * root view dismisses it.
 */
package com.valtavex.user;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ShareInvitePopWin extends PopupWindow {
	Context mContext;
	private View view;
	private LinearLayout llWxChat, llWxTimeLine;
	private TextView tvCha;

	WxHandler wxHandler = null;

	public ShareInvitePopWin(Context context, String title, String description, String url, String dBitmap, String remainPerson){
		mContext = context;
		wxHandler= new WxHandler(context);

		view = LayoutInflater.from(mContext).inflate(R.layout.layout_invite_share, null);
		llWxChat = (LinearLayout) view.findViewById(R.id.invite_share_llWxChat);
		llWxTimeLine = (LinearLayout) view.findViewById(R.id.invite_share_llWxTimeLine);
		tvCha = (TextView) view.findViewById(R.id.inviteShare_tvCha);

		tvCha.setText(Html.fromHtml("还差<font color='#FF0000'>" + remainPerson + "</font>人，赶紧邀请好友来参团吧~"));

		llWxChat.setOnClickListener(new WxChatClickListener(this, title, description, url, dBitmap));
		llWxTimeLine.setOnClickListener(new WxTimelineClickListener(this, title, description, url, dBitmap));
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareInvitePopWin.this.dismiss();
			}
		});

		this.setContentView(view);
		float scale = mContext.getResources().getDisplayMetrics().density; 
		// Height is the screen height minus 50 dp, rounded; at density 3.0 and 1920 px, that is
		// 1920 - (int)(150.5) = 1770 px.
		int height = mContext.getResources().getDisplayMetrics().heightPixels - 
				(int)(50 * scale + 0.5f);
		this.setHeight(height);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		this.setFocusable(true);

		// Alpha 0xCC is 204 of 255, about 80% opaque black behind the content.
		ColorDrawable dw = new ColorDrawable(0xCC000000);

		this.setBackgroundDrawable(dw);
	}
}
