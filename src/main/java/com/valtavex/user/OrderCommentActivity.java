/*
 * Lets the user rate an order with one to five stars, write a comment, and optionally attach one
 * picture from the gallery or camera. Every request goes through post2, which encrypts a key=value
 * string with Des on a worker thread, posts it, and sends the parsed result to a Handler. If the
 * comment succeeds and a picture was picked (mybitmap set by the selector callback), submitHandler
 * starts a second post carrying the image as Base64, and imgsubmitHandler handles that result.
 * Both handlers broadcast reload intents to order screens that ActivityCollector reports as open,
 * then finish the activity. EasyPermissions checks storage access before the selector opens.
 */
package com.valtavex.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import pub.devrel.easypermissions.EasyPermissions;

import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.orders.ServiceOrderDetailActivity;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.pictureselector.GlideEngine;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 评论订单
 */
public class OrderCommentActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private ImageView imgComment;
    private RelativeLayout rlimgbox;
    private LinearLayout llStarBox;
    private EditText etContent;

    private Button btSubmit;

    /**
     * Holds the number of lit stars: 0 until a star is tapped, then 1 to 5. doSubmit refuses to
     * send while it is 0.
     */
    private int starCount = 0;


    /**
     * order_id, goods_id and goodstype are read from the launching intent in onCreate. The
     * activity finishes at once if any of the three extras is missing.
     */
    private String order_id = "";
    private String goods_id = "";
    /**
     * Chooses which detail screen imgsubmitHandler refreshes: "1" sends the goods broadcast, "4"
     * the service broadcast, and any other value sends neither.
     */
    private String goodstype="";
    /**
     * Passed to EasyPermissions.requestPermissions and compared again in onPermissionsDenied.
     */
    private int REQUEST_CODE=1000;

    /**
     * 提交评论结果
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 means success and 2 means a failure or an exception. Any other value, such as
            // 5 for a "noaddress" state, only hides the progress dialog and keeps the screen open.
            switch (msg.what) {
                case 1:
                    // A null mybitmap means no picture was picked, so the flow ends here.
                    // Otherwise the progress dialog stays up while the upload runs.
                    if (mybitmap == null) {
                        Toast.makeText(OrderCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        hideProgress();
                        //刷新订单列表
                        if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                            sendBroadcast(new Intent("order_list_fragment_reload"));
                        }
                        //刷新订单详情页
                        if (ActivityCollector.isActivityExist(GoodsOrderDetailActivity.class)) {
                            Intent intent = new Intent("goods_order_detail");
                            intent.putExtra("order_id", order_id);
                            sendBroadcast(intent);
                        }
                        if (ActivityCollector.isActivityExist(ServiceOrderDetailActivity.class)) {
                            Intent intent = new Intent("service_order_detail");
                            intent.putExtra("order_id", order_id);
                            sendBroadcast(intent);
                        }
                        finish();

                    } else {


                        Toast.makeText(OrderCommentActivity.this, msg.obj.toString() + ",正在上传图片", Toast.LENGTH_SHORT).show();
                        // Reads the bitmap back from the ImageView. setImageBitmap in the selector
                        // callback wrapped the same bitmap in a BitmapDrawable, so the cast holds.
                        uploadimg(((BitmapDrawable) imgComment.getDrawable()).getBitmap());
                    }
                    break;
                case 2:
                    hideProgress();
                    Toast.makeText(OrderCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    hideProgress();
                    break;
            }
        }
    };

    /**
     * 上传图片结果
     */
    Handler imgsubmitHandler = new Handler() {
        // Runs only after the comment text has already been accepted. For that reason the progress
        // dialog is closed and the lists are reloaded whatever the upload result is.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            //刷新列表
            if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                sendBroadcast(new Intent("order_list_fragment_reload"));
            }
            switch (msg.what) {
                case 1:
                    Toast.makeText(OrderCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    //刷新订单详情页
                    if(goodstype.equals("1")){
                        sendBroadcast(new Intent("goods_order_detail"));
                    }else if(goodstype.equals("4")){
                        sendBroadcast(new Intent("service_order_detail"));
                    }

                    finish();
                    break;
                case 2:
                    Toast.makeText(OrderCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // A failed upload still closes the screen after showing the message, because
                    // the comment itself is already saved.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 评论按钮监听
     */
    private void doSubmit() {
        // Checks run in this order: stars first, then text. Only an exactly empty text is
        // rejected, so text made only of spaces passes.
        if (starCount == 0) {
            Toast.makeText(this, "请打分", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etContent.getText().toString().equals("")) {
            Toast.makeText(this, "请填写评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        openProgress();
        // post2 encrypts the whole query-style string as one value. With three stars it contains
        // "score=3". capita is always sent as 0 from this screen.
        String postDate = "type=ordercomment&capita=0&content=" + etContent.getText().toString() + "&score=" + starCount +
                "&order_id=" + order_id + "&goods_id=" + goods_id +
                "&token=" + Global.token;
        post2(postDate, submitHandler);
    }


    /**
     * 初始化监听
     */
    private void initListener() {
        btSubmit.setOnClickListener(this);
        rlimgbox.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        imgComment = (ImageView) findViewById(R.id.orderComment_imgComment);
        rlimgbox = (RelativeLayout) findViewById(R.id.orderComment_rlimgbox);
        llStarBox = (LinearLayout) findViewById(R.id.orderComment_llStarBox);
        etContent = (EditText) findViewById(R.id.orderComment_etContent);
        btSubmit = (Button) findViewById(R.id.orderComment_btSubmit);

        //星星打分
        llStarBox.removeAllViews();
        float d = this.getResources().getDisplayMetrics().density;
        // Converts dp to pixels; the +0.5 rounds. At density 2.0 this gives (int)(48.5)=48 px wide
        // and (int)(44.5)=44 px high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (24 * d + 0.5f), (int) (22 * d + 0.5f));

        for (int i = 0; i < 5; i++) {
            if (i != 0) {
                lp.leftMargin = (int) (13 * d + 0.5f);
            }
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.comment_icon_star0);
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The star's rating comes from its index in the parent, plus one. Tapping the
                    // third star gives index 2, so position 3: stars 0 to 2 become lit, 3 and 4
                    // become unlit, and starCount becomes 3.
                    int postion = ((ViewGroup) v.getParent()).indexOfChild(v) + 1;
                    for (int i = 0; i < 5; i++) {
                        ImageView star = (ImageView) llStarBox.getChildAt(i);
                        if (i <= postion - 1) {
                            star.setImageResource(R.drawable.comment_icon_star1);
                        } else {
                            star.setImageResource(R.drawable.comment_icon_star0);
                        }
                    }
                    starCount = postion;
                }
            });
            llStarBox.addView(iv);
        }

    }


    /**
     * 向服务器提交数据
     */
    private void post2(final String data, final Handler handler) {
        // The network call runs on a new thread so the UI thread never blocks. The Message comes
        // from the handler, so sendMessage delivers it back on that handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String enstring = Des.encrypt(data);
                OkHttpClient client = new OkHttpClient();
                RequestBody body = new FormBody.Builder().add("params", enstring).build();
                Request request = new Request.Builder().url(ApiUtil.getApiUrl(OrderCommentActivity.this)).post(body).build();
                Message msg = handler.obtainMessage();
                try {
                    Response rp = client.newCall(request).execute();
                    String rs = rp.body().string();
                    Map map = JsonUtil.Json2Map(rs);
                    // A "state" of success maps to 1, "noaddress" to 5, and anything else to 2.
                    // The server's "msg" text becomes msg.obj for the toast.
                    if (map.get("state").equals("success")) {
                        msg.what = 1;
                    } else if (map.get("state").equals("noaddress")) {
                        msg.what = 5;
                    } else {
                        msg.what = 2;
                    }
                    msg.obj = map.get("msg").toString();
                } catch (Exception e) {
                    // Any exception ends up here: a network error, a parse failure, or a null
                    // state or msg value. An exception message of "timeout" gets a timeout text
                    // and everything else a server-error text. The exception is also reported to
                    // Bugly.
                    msg.what = 2;
                    msg.obj = ("timeout".equals(e.getMessage())) ? "请求超时" : "服务器异常";
                    CrashReport.postCatchedException(e);
                } finally {
                    // The finally block sends exactly one message per call. It fills in a fallback
                    // text, so the handlers' msg.obj.toString() never meets a null.
                    if (msg.obj == null) {
                        msg.obj = "数据异常";
                    }
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions gets this activity as callback for the granted and denied results.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 打开相册或拍摄
     */
    private void showPicSelect() {
        // Opens an image-only picker: four columns, a camera tile, no GIFs, and at most one
        // picture.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)
                .setSelectionMode(2)
                .isPreviewImage(true)
                .isDisplayCamera(true)
                .setMaxSelectNum(1)
                .isGif(false)
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Copies the picked file into the app sandbox. It reports both the
                            // source path and the copied path back to the selector through the
                            // callback.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first entry is used, which matches setMaxSelectNum(1). The
                        // compressed file is decoded when the media reports one, otherwise the
                        // original path.
                        LocalMedia media = result.get(0);
                        Bitmap bit = (media.isCompressed()) ? BitmapFactory.decodeFile(media.getCompressPath()) : BitmapFactory.decodeFile(media.getPath());
                        imgComment.setImageBitmap(bit);
                        // 记录已选图片，提交评论后据此上传
                        mybitmap = bit;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    /**
     * 上传图片
     */
    private void uploadimg(final Bitmap bit) {
        // Sends the same order and goods ids as the comment, plus the image as JPEG Base64.
        // imgsubmitHandler handles the result.
        String postDate = "token=" + Global.token + "&type=ordercommentimg" + "&order_id=" + order_id +
                "&goods_id=" + goods_id +
                "&commentimg_img=" + bitmapToBase64(bit);
        post2(postDate, imgsubmitHandler);


    }


    /**
     * 转换
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // A null bitmap yields the empty initial result and no exception. Otherwise the bitmap is
        // compressed to JPEG at quality 100. Base64.DEFAULT wraps the output into lines.
        String result = "";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {

            // An IOException is reported to Bugly, and whatever result holds at that point is
            // returned.
            CrashReport.postCatchedException(e);
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
            }
        }
        return result;
    }

    /**
     * Stays null until the selector returns a picture. submitHandler uses it to decide whether an
     * image upload follows the comment.
     */
    private Bitmap mybitmap;


    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_comment);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All three extras must be present before the views and listeners are set up. Otherwise
        // the screen shows a missing-parameters toast and closes.
        if (intent.hasExtra("order_id") && intent.hasExtra("goods_id")&& intent.hasExtra("goodstype")) {
            goodstype=intent.getStringExtra("goodstype");
            order_id = intent.getStringExtra("order_id");
            goods_id = intent.getStringExtra("goods_id");
            initView();
            initListener();
        } else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 单击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderComment_btSubmit:
                doSubmit();
                break;
            case R.id.orderComment_rlimgbox:

                //先隐藏输入法
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Both read and write storage permissions are needed before the selector opens. If
                // either is missing, EasyPermissions asks for both, and a grant reaches
                // onPermissionsGranted.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) && EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPicSelect();

                } else {
                    EasyPermissions.requestPermissions(this, "需要访问存储的权限以上传图片", REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                break;
            default:
                break;
        }
    }


    /**
     * 权限
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Opens the selector without checking the requestCode or the contents of perms.
        showPicSelect();
    }

    /**
     * 权限被拒
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_CODE) {
            // The settings hint appears only when a permission is permanently denied. An ordinary
            // denial shows nothing and leaves the screen as it was.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                Toast.makeText(this, "请在设置中打开“存储”权限", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
