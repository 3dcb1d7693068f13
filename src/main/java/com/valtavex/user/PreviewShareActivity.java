/*
 * Fetches the share text and images for the goods_id extra and lets the user copy the text, save
 * the selected images, or share the first image to QQ, Qzone or through WxHandler. onCreate reads
 * the extra, looks up the views and calls loadData, whose reply reaches handler. handler fills
 * tvShareWord and calls addView for each image URL; addView appends to imgList and adds a matching
 * flexbox tile with a selection toggle. Both lists are cleared and filled together, so imgList
 * position i belongs to flexbox child i. Saving and QQ sharing check both storage permissions
 * first and continue from the permission callbacks when they were missing.
 */
package com.valtavex.user;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pub.devrel.easypermissions.EasyPermissions;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.version.UpdateAppUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pub.devrel.easypermissions.AfterPermissionGranted;

public class PreviewShareActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private ImageView imgBack;
    private TextView tvShareWord, tvTips;
    private LinearLayout llWxFriend, llWxpyq, llSave, llQq, llQzone;
    /**
     * Set from the required intent extra in onCreate and sent with the request. It also names the
     * save folder, e.g. goods_id 42 gives share/goods42/goodsShare_0.jpg under the app's external
     * files directory.
     */
    private String goods_id = "";

    /**
     * Image URLs in display order. saveToFile relies on position i matching flexbox child i, and
     * both share paths read only position 0.
     */
    private List<String> imgList = new ArrayList<>();
    private FlexboxLayout flexbox;
    /**
     * Kept apart from 0 and 1, which doCheckShareQQApp passes as request codes, so
     * onPermissionsGranted can tell the save request from the QQ requests.
     */
    private static final int RC_WRITE_AND_READ_EXTERNAL_STORAGE = 300;//保存图片
    /**
     * Both permissions are checked together by the save path and the QQ path.
     */
    private String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,       //写入权限
            Manifest.permission.READ_EXTERNAL_STORAGE};             //读取权限

    /**
     * Created in onCreate; shareToQQApp calls shareToQQ on it.
     */
    private qqshare.ShareApi mTencent;

    /**
     * Replaced with a new instance on every call to wxShareImage.
     */
    WxHandler wxHandler;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //为了收到QQ分享的回调（QQ分享、QQ空间分享的请求码）
        if (requestCode == 11101 || requestCode == 10102) {
            qqshare.ShareApi.onActivityResultData(requestCode, resultCode, data, null);
        }
        // Every result still reaches the superclass, including the two codes forwarded to
        // qqshare.ShareApi above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Any of the five buttons copies the share text to the clipboard before acting, as the tip
        // text promises. The copy is skipped while the text is still empty, for example before the
        // server reply has arrived.
        if (!tvShareWord.getText().toString().equals("")) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("Label", tvShareWord.getText().toString());
            clipboard.setPrimaryClip(clip);
        }
        // The ids map to an int argument: friend 0 and moments 1 for wxShareImage, QQ 0 and Qzone
        // 1 for doCheckShareQQApp.
        switch (v.getId()) {
            case R.id.previewShare_llWxFriend:
                wxShareImage(0);
                break;
            case R.id.previewShare_llWxpyq:
                wxShareImage(1);
                break;
            case R.id.previewShare_llSave:
                doCheckSavePic();
                break;
            case R.id.previewShare_llQq:
                doCheckShareQQApp(0);
                break;
            case R.id.previewShare_llQzone:
                doCheckShareQQApp(1);
                break;
        }
    }

    private void initListener() {
        llWxFriend.setOnClickListener(this);
        llWxpyq.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llQq.setOnClickListener(this);
        llQzone.setOnClickListener(this);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is made full screen and sized to the default display's reported size, then
        // centred, so the preview covers the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        getWindow().setLayout(size.x, size.y);
        getWindow().setGravity(Gravity.CENTER);


        // This must come before initView, which looks up views in this layout.
        setContentView(R.layout.activity_preview_share);

        Intent intent = getIntent();
        // Without goods_id the activity shows a toast and finishes before any view is looked up or
        // any request is sent.
        if (!intent.hasExtra("goods_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        goods_id = intent.getStringExtra("goods_id");

        // Created with this activity and a file provider authority. It is used later only by
        // shareToQQApp.
        mTencent = qqshare.ShareApi.createInstance("YOUR_QQ_APP_ID", this, "com.valtavex.user.fileprovider");

        // initView must run before initListener and loadData, which both use the fields it
        // assigns.
        initView();
        initListener();

        loadData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        imgBack = (ImageView) findViewById(R.id.previewShare_imgBack);
        tvShareWord = (TextView) findViewById(R.id.previewShare_tvShareWord);
        tvTips = (TextView) findViewById(R.id.previewShare_tvTips);
        llWxFriend = (LinearLayout) findViewById(R.id.previewShare_llWxFriend);
        llWxpyq = (LinearLayout) findViewById(R.id.previewShare_llWxpyq);
        llSave = (LinearLayout) findViewById(R.id.previewShare_llSave);
        llQq = (LinearLayout) findViewById(R.id.previewShare_llQq);
        llQzone = (LinearLayout) findViewById(R.id.previewShare_llQzone);
        // Holds the image tiles that addView inflates. saveToFile reads its children back by
        // index.
        flexbox = findViewById(R.id.ideaReturn_flexbox);

        // Html.fromHtml turns the font tags into coloured spans, so the two button names in the
        // tip stand out.
        tvTips.setText(Html.fromHtml("小提示：点击下面按钮会自动复制推广文案，微信朋友圈如无法一键分享，请先“<font color='#f62d2d'>一键存图</font>”，再手动“<font color='#f62d2d'>发朋友圈</font>”哦~"));

        // The text starts empty, so onClick skips the clipboard copy until handler sets shareDesc.
        tvShareWord.setText("");
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Both lists are cleared before the request so that a reload neither keeps stale URLs or
        // tiles nor breaks the index match between them.
        imgList.clear();
        flexbox.removeAllViews();
        // The request carries the session token and goods id. Its reply is processed by handler:
        // what 1 carries JSON and what 2 carries a message to show.
        postV2("type=shareGoods&token=" + Global.token + "&goodsID=" + goods_id, "v2/Index/controller/PioneerGift", handler);
    }

    /**
     * 解析
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Each key is optional. shareGoodsImg is added before the gallery images, so
                    // when it is present it becomes imgList position 0, the image both share paths
                    // send.
                    Map<String, Object> data = JsonUtil.Json2Map(msg.obj.toString());
                    if (data.containsKey("shareDesc"))
                        tvShareWord.setText(data.get("shareDesc").toString());
                    if (data.containsKey("shareGoodsImg"))
                        addView(data.get("shareGoodsImg").toString());
                    if (data.containsKey("goodsGallery")) {
                        // This local list shadows the field. Each gallery entry's img_url still
                        // goes through addView into the field.
                        List<Map<String, Object>> imgList = JsonUtil.GetMapList(data.get("goodsGallery").toString());
                        for (int i = 0; i < imgList.size(); i++) {
                            addView(imgList.get(i).get("img_url").toString());
                        }
                    }
                    break;
                case 2:
                    // On failure, msg.obj holds the text to show.
                    Toast.makeText(PreviewShareActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 添加view
     *
     * @param url
     */
    private void addView(String url) {
        // Appending the URL and the tile in the same call keeps imgList position i matched with
        // flexbox child i.
        imgList.add(url);
        View view = View.inflate(PreviewShareActivity.this, R.layout.layout_goods_share_img_item, null);
        ImageView imgShare = (ImageView) view.findViewById(R.id.imgShare_imgShare);
        ImageView imgChoose = (ImageView) view.findViewById(R.id.imgShare_imgChoose);
        // The image is scaled into the tile bounds and decoded as RGB_565, which uses half the
        // memory per pixel of ARGB_8888. The placeholder shows until the load finishes.
        Picasso.get().load(ImageUtil.initUrl(url)).fit().centerInside().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150_c).into(imgShare);
        // Tag "1" marks a tile as selected. Every tile starts selected, so saving without touching
        // any tile saves every image.
        imgChoose.setTag("1");
        imgChoose.setImageResource(imgChoose.getTag().toString().equals("1") ? R.drawable.icon_share_ch1 : R.drawable.icon_share_ch0);
        imgChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view here is imgChoose itself, so its tag flips between "0" and "1" and the icon
                // follows the new value.
                imgChoose.setTag(view.getTag().toString().equals("0") ? "1" : "0");
                imgChoose.setImageResource(imgChoose.getTag().toString().equals("1") ? R.drawable.icon_share_ch1 : R.drawable.icon_share_ch0);
            }
        });
        flexbox.addView(view);
    }

    /**
     * 检查权限（保存）
     */
    @AfterPermissionGranted(RC_WRITE_AND_READ_EXTERNAL_STORAGE)
    private void doCheckSavePic() {
        // Saving runs on a worker thread, the request on the main thread. When hasPermissions is
        // false, requestPermissions gets code 300, which the AfterPermissionGranted annotation maps
        // back to this method.
        if (EasyPermissions.hasPermissions(PreviewShareActivity.this, perms)) {
            // saveToFile downloads every selected image, so it runs on a worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveToFile();
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EasyPermissions.requestPermissions(PreviewShareActivity.this, "使用“一键存图”功能需要获取您手机的存储的权限，如您不同意则无法保存图片!", RC_WRITE_AND_READ_EXTERNAL_STORAGE, perms);
                }
            });
        }
    }

    /**
     * 保存操作
     */
    private void saveToFile() {
        // Only successful saves are counted. For example, three selected tiles with one failed
        // download report "2".
        int count = 0;
        for (int i = 0; i < flexbox.getChildCount(); i++) {
            // Only tiles tagged "1" are saved. File names use the tile index, so unselected tiles
            // leave gaps, e.g. goodsShare_0 and goodsShare_2 when tile 1 is off.
            if (flexbox.getChildAt(i).findViewById(R.id.imgShare_imgChoose).getTag().toString().equals("1")) {
                Bitmap bitmap = null;
                try {
                    // Uses the same index i as the flexbox child being checked. An IOException
                    // skips only this image: later images are still tried and the toast appears.
                    bitmap = ImageUtil.urlToBitmap(ImageUtil.initUrl(imgList.get(i)));
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    continue;
                }
                // A false return from saveBitmap is not counted, and the loop still moves on to
                // the next tile.
                if (ImageUtil.saveBitmap(PreviewShareActivity.this, bitmap, getExternalFilesDir(null).getPath() + "/share/goods" + goods_id + "/goodsShare_" + i + ".jpg")) {
                    count++;
                }
            }
        }
        // This runs on a worker thread, which has no Looper, so the toast is shown on the main
        // thread.
        final int saved = count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PreviewShareActivity.this, saved + "张图片已保存!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 检查权限（QQ分享）
     */
    private void doCheckShareQQApp(int type) {
        // The QQ type (0 QQ, 1 Qzone) doubles as the request code passed to requestPermissions.
        // That lets onPermissionsGranted repeat the matching share.
        if (EasyPermissions.hasPermissions(PreviewShareActivity.this, perms)) {
            // The worker thread prepares its own Looper because shareToQQApp can show a Toast,
            // which needs one on the calling thread. Looper.loop then blocks this thread and runs
            // its message queue.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    shareToQQApp(type);
                    Looper.loop();
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EasyPermissions.requestPermissions(PreviewShareActivity.this, "QQ分享需要获取您手机的存储的权限，如您不同意则无法使用qq分享!", type, perms);
                }
            });
        }
    }

    /**
     * qq分享
     */
    private void shareToQQApp(int type) {
        // When UpdateAppUtil.isAvilible reports the QQ package missing, a toast is shown and no
        // image is downloaded.
        if (!UpdateAppUtil.isAvilible(PreviewShareActivity.this, "com.tencent.mobileqq")) {
            Toast.makeText(this, "请先下载QQ", Toast.LENGTH_SHORT).show();
            return;
        }
        // With no images, for example before the server reply, nothing happens and no message is
        // shown.
        if (imgList.isEmpty()) {
            return;
        }
        qqshare.ShareApi.setShareFlag(true);

        //保存为本地文件
        String filePath = getExternalFilesDir(null).getPath() + "/share/goods" + goods_id + "/goodsShare_0.jpg";
        // A failed download shows a toast and stops before shareToQQ is called.
        try {
            ImageUtil.saveBitmap(PreviewShareActivity.this, ImageUtil.urlToBitmap(ImageUtil.initUrl(imgList.get(0))), filePath);
        } catch (IOException e) {
            Toast.makeText(this, "操作失败,图片保存IOException", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
            return;
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        // The share points at the local file just written, not at the remote URL.
        params.putString("imageLocalUrl", filePath);
        params.putString("appName", getString(R.string.app_name));
        if (type == 1) {
            // 分享时自动打开QQ空间
            params.putInt("cflag", 1);
        }
        // The outcome of the share is reported to qqShareListener.
        mTencent.shareToQQ(PreviewShareActivity.this, params, qqShareListener);
    }

    /**
     * Every callback except onWarning shows a toast. onError also sends errorDetail to
     * CrashReport.
     */
    qqshare.ShareListener qqShareListener = new qqshare.ShareListener() {
        @Override
        public void onCancel() {
            Toast.makeText(PreviewShareActivity.this, "取消", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(PreviewShareActivity.this, "完成", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(qqshare.ShareError e) {
            //错误码和错误信息
            CrashReport.postCatchedException(new Throwable(e.errorDetail));
            Toast.makeText(PreviewShareActivity.this, "onError: " + e.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWarning(int i) {

        }
    };

    /**
     * 微信
     * scene：对话好友0或者朋友圈1。
     */
    private void wxShareImage(int scene) {
        //初始化Handler
        wxHandler = new WxHandler(PreviewShareActivity.this);
        // The first image is downloaded on a worker thread. An empty list ends the call silently,
        // and a failed download is only reported to CrashReport, with no toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imgList.isEmpty()) {
                    return;
                }
                Bitmap bitamp = null;
                try {
                    bitamp = ImageUtil.urlToBitmap(ImageUtil.initUrl(imgList.get(0)));
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    return;
                }
                //进行分享
                wxHandler.WeiXinImageShare(PreviewShareActivity.this, bitamp, scene);
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this as the callback routes the result to onPermissionsGranted or
        // onPermissionsDenied, and lets EasyPermissions rerun methods annotated with
        // AfterPermissionGranted for a fully granted code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Codes 0 and 1 are the QQ types from doCheckShareQQApp, so a grant repeats the same
        // share. The permission check there decides whether it proceeds.
        if (requestCode == 0) {
            doCheckShareQQApp(0);
        } else if (requestCode == 1) {
            doCheckShareQQApp(1);
        } else if (requestCode == RC_WRITE_AND_READ_EXTERNAL_STORAGE) {
            // doCheckSavePic runs again through its AfterPermissionGranted annotation.
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // All three request codes show the same toast. Any other code is ignored.
        if (requestCode == 0 || requestCode == 1 || requestCode == RC_WRITE_AND_READ_EXTERNAL_STORAGE) {
            Toast.makeText(this, "您拒绝了存储权限！", Toast.LENGTH_SHORT).show();
        }
    }
}
