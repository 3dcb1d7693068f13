/*
 * Builds WeChat share requests for a link or an image and sends them through a single IWXAPI,
 * which the constructor creates and registers with Constants.WX_APP_ID. Both share methods attach
 * a 150 by 150 thumbnail and hand the message to send, which tags each request and passes the
 * scene through unchanged.
 */
package com.valtavex.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.valtavex.user.util.ImageUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

/**
 * 微信分享：scene 0 分享给好友，1 分享到朋友圈。结果由 wxapi.WXEntryActivity 接收
 */
public class WxHandler {

    private static final int THUMB_SIZE = 150;

    private IWXAPI api;

    public WxHandler(Context context) {
        api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, true);
        api.registerApp(Constants.WX_APP_ID);
    }

    /**
     * 分享网页链接；缩略图从 thumbUrl 下载，需在子线程调用
     */
    public void WeiXinLinkShare(int scene, String title, String desc, String url, String thumbUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        try {
            Bitmap bmp = ImageUtil.urlToBitmap(thumbUrl);
            if (bmp != null) {
                // Scaled to exactly 150 by 150, so a non-square picture is stretched; a null
                // bitmap leaves the message without a thumbnail.
                msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
            }
        } catch (IOException e) {
            // 缩略图取不到时不带缩略图分享
            CrashReport.postCatchedException(e);
        }
        send("webpage", msg, scene);
    }

    /**
     * 分享图片
     */
    public void WeiXinImageShare(Context context, Bitmap bitmap, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        send("img", msg, scene);
    }

    private void send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Joins the type and the current time in milliseconds, e.g. "img" followed by the millis,
        // so each request gets its own transaction string.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
