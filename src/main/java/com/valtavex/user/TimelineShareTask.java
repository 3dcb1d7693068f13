/*
 * Runnable that makes one share call through the popup's wxHandler, using the listener's fields.
 */
package com.valtavex.user;

import com.valtavex.user.util.ImageUtil;

class TimelineShareTask implements Runnable {

    final TimelineShareListener listener;

    TimelineShareTask(TimelineShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null desc falls back to the title; the first argument 1 is the only difference from
        // ChatShareTask.
        listener.share.wxHandler.WeiXinLinkShare(1, listener.title, listener.desc == null ? listener.title : listener.desc, listener.url, ImageUtil.initUrl(listener.imageUrl));
    }
}
