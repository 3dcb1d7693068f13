/*
 * Runnable that makes one share call through the popup's wxHandler, using the listener's fields.
 */
package com.valtavex.user;

import com.valtavex.user.util.ImageUtil;

class ChatShareTask implements Runnable {

    final ChatShareListener listener;

    ChatShareTask(ChatShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null desc falls back to the title; the first argument 0 is the only difference from
        // TimelineShareTask.
        listener.share.wxHandler.WeiXinLinkShare(0, listener.title, listener.desc == null ? listener.title : listener.desc, listener.url, ImageUtil.initUrl(listener.imageUrl));
    }
}
