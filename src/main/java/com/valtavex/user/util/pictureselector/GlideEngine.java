/*
 * Adapts the picture selector's ImageEngine interface to Glide through one shared instance
 * obtained from createGlideEngine. Each load method first checks the context with
 * ActivityCompatHelper.assertValidRequest and does nothing if the check fails. Otherwise it builds
 * a Glide request bound to that context. The sized ImageView load reuses loadImageBitmap, which
 * hands the decoded bitmap to a callback instead of letting Glide bind to the view. Album covers
 * and grid cells get fixed thumbnail sizes and a placeholder.
 */
package com.valtavex.user.util.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtavex.user.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.interfaces.OnCallbackListener;
import com.luck.picture.lib.utils.ActivityCompatHelper;

/**
 * 描述 Glide加载引擎
 */
public class GlideEngine implements ImageEngine {

    /**
     * Private, so the only way to get an engine is createGlideEngine, which keeps a single
     * instance.
     */
    private GlideEngine() {
    }

    private static GlideEngine instance;

    /**
     * Creates the engine lazily on the first call. The second null check, inside the class lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static GlideEngine createGlideEngine() {
        if (null == instance) {
            synchronized (GlideEngine.class) {
                if (null == instance) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    /**
     * 加载图片
     *
     * @param context 上下文
     * @param url     资源url
     * @param imageView  画框
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // When the helper rejects the context, no request is started and the view is left
        // unchanged.
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * 加载指定尺寸的Bitmap
     *
     * @param context  上下文
     * @param url      资源url
     * @param width    宽
     * @param height   高
     * @param callback 加载结果回调
     */
    public void loadImageBitmap(Context context, String url, int width, int height, OnCallbackListener<Bitmap> callback) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // override makes Glide decode at exactly width by height rather than at a view's size. The
        // anonymous CustomTarget receives the result because there is no view to bind to.
        Glide.with(context).asBitmap().override(width, height).load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (null != callback) {
                    // A failure is reported as a null bitmap, so callbacks must accept null.
                    callback.onCall(null);
                }
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (null != callback) {
                    callback.onCall(resource);
                }
            }

            // Left empty because the target itself keeps no reference to the bitmap.
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }

    /**
     * 加载指定尺寸的图片
     */
    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        // Passes the view's setImageBitmap as the callback, so a failed load sets a null bitmap
        // and clears the view. maxWidth and maxHeight become the exact decode size.
        loadImageBitmap(context, url, maxWidth, maxHeight, imageView::setImageBitmap);
    }

    /**
     * 加载相册目录封面
     *
     * @param context 上下文
     * @param url     图片路径
     * @param imageView  画框
     */
    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Decodes at 180 by 180 scaled by the 0.5 size multiplier, about 90 by 90 pixels. It then
        // center-crops and rounds the corners with an 8-pixel radius, in that order. The
        // placeholder shows until the bitmap arrives.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(0.5f)
                .transforms(new CenterCrop(), new RoundedCorners(8))
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    /**
     * 加载图片列表图片
     *
     * @param context 上下文
     * @param url     图片路径
     * @param imageView  画框
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Grid cells decode at 200 by 200 with centerCrop, without the size multiplier or the
        // rounded corners used for album covers.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    /**
     * Pause and resume act on all requests Glide tracks for this context. Unlike the load methods,
     * they do not validate the context first.
     */
    @Override
    public void pauseRequests(Context context) {
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }
}
