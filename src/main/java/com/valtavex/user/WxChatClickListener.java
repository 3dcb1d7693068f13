/*
 * Chat share button handler that starts a new thread running WxChatShareRunnable, so the share
 * call stays off the UI thread.
 */
package com.valtavex.user;

import android.view.View;

class WxChatClickListener implements View.OnClickListener {
	final ShareInvitePopWin popWin;
	final String title;
	final String description;
	final String linkUrl;
	final String imageUrl;

	@Override
	public void onClick(View view){
		new Thread(new WxChatShareRunnable(this)).start();
	}

	WxChatClickListener(ShareInvitePopWin win, String title, String description, String linkUrl, String imageUrl) {
		this.popWin = win;
		this.title = title;
		this.description = description;
		this.linkUrl = linkUrl;
		this.imageUrl = imageUrl;
	}
}
