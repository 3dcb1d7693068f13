/*
 * Casts the popup's context to InvitePinActivity to set isShareing, so any other context throws,
 * then calls WeiXinLinkShare with 0, using title when description is null.
 */
package com.valtavex.user;

class WxChatShareRunnable implements Runnable {
	final WxChatClickListener listener;
	@Override
	public void run(){
		((InvitePinActivity)(listener.popWin.mContext)).isShareing = true;
		listener.popWin.wxHandler.WeiXinLinkShare(0, listener.title, (listener.description == null) ? listener.title : listener.description, listener.linkUrl, listener.imageUrl);
	}

	WxChatShareRunnable(WxChatClickListener listener) {
		this.listener = listener;
	}
}
