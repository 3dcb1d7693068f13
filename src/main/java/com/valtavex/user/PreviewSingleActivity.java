/*
 * Shows the image at the url extra in a zoomable PhotoView and lets the user replace it with one
 * picture from the gallery or camera. The menu button requires both storage permissions,
 * requesting them when missing; once granted, showPicSelect opens PictureSelector for a single
 * image, which is copied into the sandbox, cropped square through UCrop and compressed with Luban.
 * onResult decodes the resulting file and uploadFileToServer posts it as base64. imgHandler then
 * reloads the image from the same url and broadcasts userinfo_up_success.
 */
package com.valtavex.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.pictureselector.GlideEngine;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class PreviewSingleActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private LinearLayout llBack;
    private PhotoView pvUser;
    private ImageView imgMenu;

    /**
     * Set from the required intent extra. It is used for the first load and again by imgHandler to
     * reload after an upload; it is never sent to the server.
     */
    private String url = "";

    private static final int REQUEST_IMAGE = 0x01;
    /**
     * Request code for the storage permission request; onPermissionsDenied only reacts to this
     * code.
     */
    private int REQUEST_CODE = 1000;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previewSingle_llBack:
                finish();
                break;
            case R.id.previewSingle_imgMenu:
                // Each permission is checked separately, and both must be held before the picker
                // opens.
                boolean result = EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        && EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!result) {
                    // The user's answer comes back through onRequestPermissionsResult, which leads
                    // to onPermissionsGranted or onPermissionsDenied.
                    EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", REQUEST_CODE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    showPicSelect();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_single);

        Intent intent = getIntent();
        // Without url the activity shows a toast and finishes before any view is looked up or
        // loaded.
        if (!intent.hasExtra("url")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        url = intent.getStringExtra("url");
        initView();
        initListener();
    }

    private void initView() {
        llBack = (LinearLayout) findViewById(R.id.previewSingle_llBack);
        pvUser = (PhotoView) findViewById(R.id.previewSingle_pvUser);
        imgMenu = (ImageView) findViewById(R.id.previewSingle_imgMenu);

        // The random query makes each load a distinct address, so Picasso's cache is bypassed and
        // a replaced picture at the same url shows, e.g. ...?0.731.
        Picasso.get().load(ImageUtil.initUrl(url) + "?" + Math.random()).fit().centerInside().config(Bitmap.Config.RGB_565).into(pvUser);

        //启用图片缩放功能
        pvUser.enable();
    }

    private void initListener() {
        llBack.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this routes the result to onPermissionsGranted or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both permissions are rechecked because this callback also fires when only part of the
        // requested set was granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPicSelect();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_CODE) {
            // The toast appears only when a permission is permanently denied; an ordinary denial
            // is silent.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                Toast.makeText(this, "请在设置中打开“存储”权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPicSelect() {
        // 进入相册
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .setImageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .setImageSpanCount(4)// 每行显示个数 int
                .setSelectionMode(1)// 单选
                .isPreviewImage(true)// 是否可预览图片 true or false
                .isDisplayCamera(true)// 是否显示拍照按钮
                .setMaxSelectNum(1)
                .isGif(false)// 是否显示gif图片 true or false
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Maps the source path to its copy in the app sandbox. When call is
                            // null, nothing is reported.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSources, int requestCode) {
                        // Crops from the selected source into the selector's destination URI, with
                        // a 1:1 aspect ratio.
                        UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSources);
                        float x = 1;
                        float y = 1;
                        uCrop.withAspectRatio(x, y);
                        // The crop result is limited to 200 by 200 pixels, so a 1080 by 1080
                        // selection comes out at most 200 by 200.
                        int maxSize = 200;
                        uCrop.withMaxResultSize(maxSize, maxSize);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                // Crop screen thumbnails are loaded at 180 by 180.
                                Glide.with(context).load(url).override(180, 180).into(imageView);

                            }

                            @Override
                            public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> call) {
                                // The bitmap is decoded no larger than the maxWidth and maxHeight
                                // requested by the crop screen.
                                Glide.with(context)
                                        .asBitmap()
                                        .override(maxWidth, maxHeight)
                                        .load(url)
                                        .into(new CustomTarget<Bitmap>() {
                                            // call receives null from onLoadFailed and the bitmap from
                                            // onResourceReady. onLoadCleared leaves it untouched.
                                            @Override
                                            public void onLoadFailed(Drawable placeholder) {
                                                if (call != null) {
                                                    call.onCall(null);
                                                }
                                            }

                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (call != null) {
                                                    call.onCall(resource);
                                                }
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {

                                            }
                                        });

                            }
                        });
                        // Started from the selector's fragment with its requestCode, so the crop
                        // result returns to that fragment.
                        uCrop.start(fragment.getActivity(), fragment, requestCode);
                    }
                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                        // Luban's ignoreBy is in kilobytes, so files of 50 KB or less are left
                        // uncompressed.
                        Luban.with(context).load(source).ignoreBy(50).setCompressListener(new OnNewCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(String key, File file) {
                                if (call != null) {
                                    // On success the source key maps to the compressed file's
                                    // path; on error it maps to null.
                                    call.onCallback(key, file.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(String key, Throwable throwable) {
                                if (call != null) {
                                    call.onCallback(key, null);
                                }
                            }
                        }).launch();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first item is read, since selection is limited to one image.
                        LocalMedia media = result.get(0);
                        Bitmap bitmap;
                        // The compressed file is decoded when there is one; otherwise the best
                        // available local path is used.
                        if (media.isCompressed()) {
                            // The compressed file is preferred when the compress engine produced
                            // one.
                            bitmap = BitmapFactory.decodeFile(media.getCompressPath());
                        } else {
                            bitmap = BitmapFactory.decodeFile(media.getAvailablePath());
                        }
                        // A file that cannot be decoded ends the flow without an upload or a
                        // message.
                        if (bitmap == null) {
                            return;
                        }

                        uploadFileToServer(bitmap);
                    }

                    @Override
                    public void onCancel() {
                        // onCancel Callback
                    }
                });
    }

    private void uploadFileToServer(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the upload keeps the cropped pixels
        // exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        //图片的base64编码
        String base64Str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        // The picture goes in the user_picture field with type edituserinformation and the session
        // token.
        String params = "token=" + Global.token + "&type=edituserinformation&user_picture=" + base64Str;
        // Unlike postV2 in other screens, no path is given here; the reply is delivered to
        // imgHandler.
        post(params, imgHandler);
    }

    /**
     * Every reply first hides the progress indicator. what 1 reloads the picture with a fresh
     * random query so the new upload replaces the cached one, then broadcasts the
     * userinfo_up_success action.
     */
    Handler imgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(PreviewSingleActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    Picasso.get().load(ImageUtil.initUrl(url) + "?" + Math.random()).fit().centerInside().config(Bitmap.Config.RGB_565).into(pvUser);
                    sendBroadcast(new Intent("userinfo_up_success"));
                    break;
                case 2:
                    // On failure, msg.obj holds the text to show.
                    Toast.makeText(PreviewSingleActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
