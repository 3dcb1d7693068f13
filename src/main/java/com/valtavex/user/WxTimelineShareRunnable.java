/*
 * Same as the chat runnable, with the same InvitePinActivity cast and title fallback, but passes 1
 * to WeiXinLinkShare.
 */
package com.valtavex.user;

class WxTimelineShareRunnable implements Runnable {
	final WxTimelineClickListener listener;
	@Override
	public void run(){
		((InvitePinActivity)(listener.popWin.mContext)).isShareing = true;
		listener.popWin.wxHandler.WeiXinLinkShare(1, listener.title, (listener.description == null) ? listener.title : listener.description, listener.linkUrl, listener.imageUrl);
	}

	WxTimelineShareRunnable(WxTimelineClickListener listener) {
		this.listener = listener;
	}
}
