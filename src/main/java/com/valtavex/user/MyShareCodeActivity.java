/*
 * Shows the user's avatar, name and share QR code, and lets the user share or save a screenshot of
 * the screen. onCreate requires the userCode, userName and userPic extras and finishes the
 * activity if any is missing. The share button first checks the two storage permissions,
 * requesting them if needed; once they are granted, a bottom dialog offers QQ, QQ Zone, WeChat,
 * WeChat timeline or saving. Every option goes through getShareBtimap. It captures the decor view
 * once into screenMmp and writes it to shareImgName. The QQ path then shares that file path, and
 * the WeChat path passes the bitmap on a background thread.
 */
package com.valtavex.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import pub.devrel.easypermissions.EasyPermissions;

import com.valtavex.user.dialog.ShareWayDialog;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import qqshare.ShareApi;
import qqshare.ShareError;
import qqshare.ShareListener;

import java.util.List;

public class MyShareCodeActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private ImageView imgUser;//头像
    private TextView tvUserName;//用户名
    private ImageView imgShare;//分享
    private ImageView imgShareCode;//二维码

    private String userCode = "";
    private String userName = "";
    private String userPic = "";

    /**
     * Created only when all three extras are present. The share and save paths use it after that.
     */
    private ShareApi mTencent;//QQ接口
    WxHandler wxHandler;
    // 调用系统截屏
    private Bitmap screenMmp = null;

    /**
     * Path of the cached share image in the app's external files directory, under
     * share/personShareCode.jpg.
     */
    private String shareImgName;//分享的图片名称

    /**
     * Request code for the storage permission request. onPermissionsDenied checks it before
     * deciding whether to show its hint.
     */
    private int REQUEST_File_CODE = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int version = Build.VERSION.SDK_INT;
        //5.0以上修改状态栏
        if (version >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        //6.0以上 布局延伸到状态栏下
        if (version >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_share);

        Intent intent = getIntent();
        // All three extras must be present; missing any of them shows "参数不全" and finishes.
        if(intent.hasExtra("userCode")
                && intent.hasExtra("userName")
                && intent.hasExtra("userPic")) {
            userCode = intent.getStringExtra("userCode");
            userName = intent.getStringExtra("userName");
            userPic = intent.getStringExtra("userPic");

            //QQApi
            mTencent = ShareApi.createInstance("YOUR_QQ_APP_ID", this ,"com.valtavex.user.fileprovider");
            initView();
            initListener();
            //用于分享
            shareImgName = getExternalFilesDir(null).getPath() + "/share/personShareCode.jpg";
        } else {
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initView() {
        imgUser = findViewById(R.id.personShare_imgUser);
        tvUserName = findViewById(R.id.personShare_tvUserName);
        imgShare = findViewById(R.id.personShare_imgShare);
        imgShareCode = findViewById(R.id.personShare_imgShareCode);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        tvUserName.setText("您好！我是" + userName + "~");
        //二维码
        Picasso.get().load(ImageUtil.initUrl(userCode))
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .placeholder(R.drawable.default_150)
                .into(imgShareCode);

        //头像
        Picasso.get().load(ImageUtil.initUrl(userPic + "?" + Math.random()))
                .transform(new ImageCircleTransformUtil())
                .fit().centerCrop()
                .placeholder(R.drawable.default_150_c)
                .into(imgUser);
    }

    private void initListener() {
        imgShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personShare_imgShare:
                // Both read and write storage must already be granted. Otherwise both are
                // requested together, and the result comes back through
                // onRequestPermissionsResult.
                if (EasyPermissions.hasPermissions(MyShareCodeActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        EasyPermissions.hasPermissions(MyShareCodeActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showShareTools();
                } else {
                    EasyPermissions.requestPermissions(
                            MyShareCodeActivity.this, "需要访问图片资源的权限，以便生成用于分享的图片，拒绝后将无法分享图片",
                            REQUEST_File_CODE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                }
                break;
        }
    }

    // 选择分享工具
    private void showShareTools(){
        // The dialog callbacks map to codes: QQ is 0 and QQ Zone is 1 for shareToQQFun, and WeChat
        // is "0" and timeline is "1" for shareToWeixinFun.
        Dialog menuDialog = new ShareWayDialog(this, new ShareWayDialog.ShareWayDialogInterface() {
            @Override
            public void shareToQQ() {
                shareToQQFun(0);
            }

            @Override
            public void shareToQQZone() {
                shareToQQFun(1);
            }

            @Override
            public void shareToWeixin() {
                shareToWeixinFun("0");
            }

            @Override
            public void shareToWeixinTimeLine() {
                shareToWeixinFun("1");
            }

            @Override
            public void downloadPic() {
                downloadPics();
            }
        });
        Window dialogWindow = menuDialog.getWindow();
        // The dialog sits at the bottom of the screen and is widened to the full display width.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth();
        menuDialog.getWindow().setAttributes(lp);
        menuDialog.show();
    }

    // 保存图片
    private void downloadPics() {
        // On the first call this captures the screen and writes the file. saveBitmap below then
        // writes it again, and the success toast appears only if that second write returns true.
        getShareBtimap();

        if ( ImageUtil.saveBitmap(this, screenMmp, shareImgName)){
            Toast.makeText(this,"保存成功!",Toast.LENGTH_SHORT).show();
        }
    }

    // 获取分享图片
    private void getShareBtimap(){
        // The screen is captured only once, from the decor view's drawing cache, and cached to
        // shareImgName. The QQ share reads that file.
        if(screenMmp == null){
            // 调用系统截屏
            getWindow().getDecorView().setDrawingCacheEnabled(true);
            screenMmp = getWindow().getDecorView().getDrawingCache();
            // 缓存分享图片
            ImageUtil.saveBitmap(this, screenMmp, shareImgName);
        }

        // If the cached bitmap has been recycled, it is reloaded from the file saved at first
        // capture, so that file must already exist.
        if ( screenMmp.isRecycled() ){
            screenMmp.recycle();
            screenMmp = null;

            screenMmp = BitmapFactory.decodeFile(shareImgName);
        }
    }

    //动态请求权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions routes the result to onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Opens the share dialog once the requested permissions come back granted.
        showShareTools();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_File_CODE) {
            // A hint to enable storage in Settings is shown only when a permission has been
            // permanently denied; a one-time denial just returns.
            if (EasyPermissions.somePermissionPermanentlyDenied(MyShareCodeActivity.this, perms)) {
                Toast.makeText(MyShareCodeActivity.this,"请在设置中打开“存储”权限",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /************************ 分享到QQ相关处理 ******************************/
    public void shareToQQFun(int qzone)
    {
        // When QQ is reported as not installed, the method shows a toast and stops before
        // capturing anything.
        if(mTencent != null && ( !mTencent.isQQInstalled(MyShareCodeActivity.this))) {
            Toast.makeText(MyShareCodeActivity.this, "请先下载QQ", Toast.LENGTH_SHORT).show();
            return;
        }

        ShareApi.setShareFlag(true);
        // Capturing first ensures the file at shareImgName exists before its path is put into the
        // share parameters.
        getShareBtimap();
        Bundle param = new Bundle();

        param.putInt("req_type", 5);
        param.putString("imageLocalUrl", shareImgName);
        param.putString("appName", getString(R.string.app_name));

        // The QQ Zone option (qzone 1) adds cflag 1; the plain QQ share leaves it unset.
        if(qzone == 1) {
            param.putInt("cflag", 1);
        }
        mTencent.shareToQQ(this,param, qqShareListener);
    }

    ShareListener qqShareListener = new ShareListener() {

        @Override
        public void onCancel() {
            Toast.makeText(MyShareCodeActivity.this, "取消", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(ShareError arg0) {
            // Share errors are sent to the crash reporter as a Throwable carrying errorDetail, and
            // errorMessage is shown to the user.
            CrashReport.postCatchedException(new Throwable(arg0.errorDetail));
            Toast.makeText(MyShareCodeActivity.this, "onError: " + arg0.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object arg0) {
            Toast.makeText(MyShareCodeActivity.this, "分享完成", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWarning(int i) {
        }
    };
    /**************************分享到微信**************************************/
    public void shareToWeixinFun(final String wxType)
    {
        // The capture runs on the calling thread, so screenMmp is set before the background thread
        // reads it.
        getShareBtimap();
        // Only "0" and "1" are handled, and parseInt turns them into share type 0 or 1. Any other
        // value does nothing after the capture.
        switch (wxType){
            case "0":
            case "1":
                // A single WxHandler is created on first use and reused for later shares.
                if(wxHandler == null) {
                    wxHandler = new WxHandler(MyShareCodeActivity.this);
                }
                // The WeChat call runs on a new thread rather than the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        wxHandler.WeiXinImageShare(MyShareCodeActivity.this, screenMmp, Integer.parseInt(wxType));
                    }
                }).start();
                break;
            default:
                break;
        }

    }
}
