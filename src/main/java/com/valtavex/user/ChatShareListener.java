/*
 * Click handler for the popup's llWxChat item that keeps the popup and the share text it was built
 * with, and passes them to a ChatShareTask.
 */
package com.valtavex.user;

import android.view.View;

class ChatShareListener implements View.OnClickListener {

    final SharePopWin share;
    final String title;
    final String desc;
    final String url;
    final String imageUrl;

    @Override
    public void onClick(View v) {
        // Each click starts its own thread, so repeated taps start repeated shares.
        new Thread(new ChatShareTask(this)).start();
    }

    ChatShareListener(SharePopWin share, String title, String desc, String url, String imageUrl) {
        this.share = share;
        this.title = title;
        this.desc = desc;
        this.url = url;
        this.imageUrl = imageUrl;
    }
}
