/*
 * Shows a rating form for one bargain, with five stars, a text box and up to six picked photos
 * shown as tiles. Tapping a star sets the score, and the add tile opens a gallery picker whose
 * results become removable tiles tagged with their file paths. On submit, onSubmit re-encodes each
 * tagged tile into a JSON array string in picJson, and doSubmit builds a query string.
 * postWithImage encrypts that string and posts it with the pictures on a worker thread. The reply
 * returns as a Message to handler, which hides the progress indicator and then either broadcasts
 * success and closes or shows the error text.
 */
package com.valtavex.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.pictureselector.GlideEngine;
import com.google.android.flexbox.FlexboxLayout;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * One click listener serves the five stars, the submit button and the add tile, which onClick
 * tells apart by view id.
 */
public class BargainCommentActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout llStarbox;
    private ImageView imgStar0, imgStar1, imgStar2, imgStar3, imgStar4;
    private EditText etContent;
    private Button btSubmit;
    /**
     * Starts at 5 and is changed only by changeScore, which onClick calls with values 1 to 5.
     */
    private int score = 5;
    private String bargain_id = "";
    /**
     * Replaced with a new list on each picker result, so index i matches item i of that result and
     * not earlier picks.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Holds the photo tiles plus rlAdd; new tiles are inserted before the last child so the add
     * tile stays at the end.
     */
    private FlexboxLayout flImgBox;
    private RelativeLayout rlAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bargain_comment);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only a toast is shown and the screen stays open; bargain_id is then null, which
        // encodeParam sends as the text "null".
        if (!intent.hasExtra("bargain_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        bargain_id = intent.getStringExtra("bargain_id");

        initView();
        initListener();
    }

    private void initListener() {
        imgStar0.setOnClickListener(this);
        imgStar1.setOnClickListener(this);
        imgStar2.setOnClickListener(this);
        imgStar3.setOnClickListener(this);
        imgStar4.setOnClickListener(this);
        btSubmit.setOnClickListener(this);
        rlAdd.setOnClickListener(this);
    }

    private void initView() {
        flImgBox = (FlexboxLayout) findViewById(R.id.bargainComment_flImgBox);
        rlAdd = (RelativeLayout) findViewById(R.id.flexBox_rlAdd);
        llStarbox = (LinearLayout) findViewById(R.id.bargainComment_llStarbox);
        imgStar0 = (ImageView) findViewById(R.id.bargainComment_imgStar0);
        imgStar1 = (ImageView) findViewById(R.id.bargainComment_imgStar1);
        imgStar2 = (ImageView) findViewById(R.id.bargainComment_imgStar2);
        imgStar3 = (ImageView) findViewById(R.id.bargainComment_imgStar3);
        imgStar4 = (ImageView) findViewById(R.id.bargainComment_imgStar4);
        etContent = (EditText) findViewById(R.id.bargainComment_etContent);
        btSubmit = (Button) findViewById(R.id.bargainComment_btSubmit);
    }

    /**
     * Lights the first _score stars and dims the rest; for _score 3, children 0 to 2 get star1 and
     * children 3 and 4 get star0. It relies on the first five children of llStarbox being the star
     * ImageViews in order.
     */
    private void changeScore(int _score) {
        score = _score;
        for (int i = 0; i < 5; i++) {
            ImageView imgView = (ImageView) llStarbox.getChildAt(i);
            if (i < _score) {
                imgView.setImageResource(R.drawable.comment_icon_star1);
            } else {
                imgView.setImageResource(R.drawable.comment_icon_star0);
            }
        }
    }

    /**
     * Must run after onSubmit has filled picJson, because picJson is the only source of the
     * pictures sent.
     */
    private void doSubmit() {
        // 处理上传数据
        String token = Global.token;
        String bargainID = bargain_id;
        String commentCont = etContent.getText().toString();
        String commentMark = score + "";
        // The token and score are added without URL encoding, and userID is left empty; with score
        // 4 the string ends in "&commentMark=4".
        String params = "type=bargComment&clientTp=NH5&token=" + token + "&bargainID=" + encodeParam(bargainID) + "&userID=&commentCont=" + encodeParam(commentCont) + "&commentMark=" + commentMark;
        String commentPics = "";
        try{
            // Decoding the UTF-8 bytes gives back the same text; if the exception path runs,
            // commentPics stays empty and the request is still sent.
            commentPics = new String(picJson.getBytes("utf-8"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, "参数编码异常，无法提交", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
        }
        postWithImage(params, commentPics, handler);
    }

    /**
     * A null value becomes the text "null"; anything else is form-encoded, so a space becomes "+"
     * and "&" becomes "%26". UTF-8 is a charset every Java platform must support, so the catch
     * exists only to satisfy the checked exception.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 使用纯代码构建okhttp的FormData，可以创建一个表单请求，将key=>
     * value的数据压入post上，传递到指定的服务器
     *
     * @param params
     * @param commentPics
     * @param handler2
     */
    private void postWithImage(final String params, final String commentPics, final Handler handler2) {
        // Opened on the UI thread before the worker starts; handleMessage hides it once the reply
        // message arrives.
        openProgress();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole query string travels encrypted in the single "params" field, while
                // commentPics is added as a separate plain field.
                String paramsEncode = Des.encrypt(params);
                // 用于提交的Api接口
                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();
                //添加字段
                builder.add("params", paramsEncode);
                builder.add("commentPics", commentPics);
                //构造成表单
                FormBody body = builder.build();
                Request request = new Request.Builder()
                        .url(ApiUtil.getApiUrl(BargainCommentActivity.this)) // 调用你的服务器接口
                        .post(body)
                        .build();
                // 创建消息回执信
                Message msg = handler2.obtainMessage();
                try {
                    // 执行操作并返回Json格式
                    Response response = client.newCall(request).execute();
                    String result = response.body().string();
                    Map<String, Object> map = JsonUtil.Json2Map(result);
                    // 判断是否成功
                    if(map.get("state").equals("success")){
                        msg.what = 1;
                    } else if(map.get("state").equals("noaddress")){
                        msg.what = 5;
                    } else if(map.get("state").equals("nologin")){
                        msg.what = 2;
                        msg.obj = "请先登录!";
                        // Clears the token and opens the login screen only when a token was set,
                        // so repeated nologin replies do not stack login screens.
                        if (!Global.token.equals("")) {
                            Global.token = "";
                            Intent tmpIntent = new Intent();
                            tmpIntent.setClass(BargainCommentActivity.this, LoginActivity.class);
                            startActivity(tmpIntent);
                        }
                    } else {
                        msg.what = 2;
                    }
                    // The server's msg text replaces msg.obj for every state, including the login
                    // hint set just above; if the key is missing, toString throws and the catch
                    // block takes over.
                    msg.obj = map.get("msg").toString();
                    if (msg.obj == null) {
                        msg.obj = "数据异常";
                    }
                } catch (Exception e) {
                    msg.what = 2;
                    msg.obj = "请求超时或服务器异常";
                    CrashReport.postCatchedException(e);
                } finally {
                    // The send sits in finally so a reply, and with it hideProgress, follows every
                    // request.
                    if (msg.obj == null) {
                        msg.obj = "数据异常";
                    }
                    handler2.sendMessage(msg);
                }
            }
        });
        t.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bargainComment_imgStar0:
                changeScore(1);
                break;
            case R.id.bargainComment_imgStar1:
                changeScore(2);
                break;
            case R.id.bargainComment_imgStar2:
                changeScore(3);
                break;
            case R.id.bargainComment_imgStar3:
                changeScore(4);
                break;
            case R.id.bargainComment_imgStar4:
                changeScore(5);
                break;
            case R.id.bargainComment_btSubmit:
                onSubmit();
                break;
            case R.id.flexBox_rlAdd:
                //隐藏软件盘
                View view = getWindow().peekDecorView();
                if(view != null){
                    InputMethodManager inputmanger = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                // 添加照片
                showPicSelect();
                break;
        }
    }

    // 打开图片选择器
    private void showPicSelect() {
        // Opens a multi-select image gallery with four columns, preview and a camera entry, and no
        // GIFs.
        PictureSelector.create(BargainCommentActivity.this).openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)//每行显示个数
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Reports each source path with the path of its copy inside the app
                            // sandbox.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener callback) {
                        // Luban leaves files of 200 KB or less uncompressed and reports the
                        // compressed file path per source, or null for that source on error.
                        Luban.with(context).load(source).ignoreBy(200).setCompressListener(new OnNewCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String source, File compressFile) {
                                if (callback != null) {
                                    callback.onCallback(source, compressFile.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(String source, Throwable e) {
                                if (callback != null) {
                                    callback.onCallback(source, null);
                                }
                            }
                        }).launch();
                    }
                })
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .isPreviewImage(true)//图片预览
                .isDisplayCamera(true)//是否显示照相机按钮
                .setMaxSelectNum(7 - flImgBox.getChildCount())
                .isGif(false)
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList result) {
                        mSelectPath = new ArrayList<String>();
                        for (int i = 0; i < result.size(); i++) {
                            LocalMedia media = (LocalMedia) result.get(i);
                            if (media.isCompressed()) {
                                // The compressed path is preferred when the picker produced one;
                                // otherwise the original path is kept.
                                mSelectPath.add(media.getCompressPath());
                            } else {
                                mSelectPath.add(media.getPath());
                            }
                            final View itemView = View.inflate(BargainCommentActivity.this, R.layout.layout_comment_img_item, null);
                            final ImageView imgChoose = (ImageView) itemView.findViewById(R.id.comment_imgChoose);
                            TextView tvDel = (TextView) itemView.findViewById(R.id.comment_tvDel);
                            tvDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing a tile frees a slot, so the add tile is shown
                                    // again.
                                    flImgBox.removeView(itemView);
                                    rlAdd.setVisibility(View.VISIBLE);
                                }
                            });
                            // The preview bitmap comes from a thumbnail of width or size 520
                            // passed through ImageUtil.compressImage with 200; the upload copy is
                            // built separately in onSubmit.
                            imgChoose.setImageBitmap(ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(mSelectPath.get(i)), 520), 200, true));
                            // The path is kept on the tile so onSubmit can decode the file again
                            // at submit time.
                            itemView.setTag(mSelectPath.get(i).toString());
                            flImgBox.addView(itemView, flImgBox.getChildCount() - 1);
                        }
                        // More than six children means six photos plus the add tile, for example 6
                        // + 1 = 7, so no further photos can be added.
                        if (flImgBox.getChildCount() > 6) {
                            rlAdd.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                    }
                });
    }

    /**
     * 点击提交
     */
    private void onSubmit() {
        // Only a completely empty text is refused; text made of spaces passes.
        if (etContent.getText().toString().equals("")) {
            Toast.makeText(this, "评价内容不能留空", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // 查找添加的所有图片
            for(int i = 0; i<flImgBox.getChildCount(); i++) {
                // Children are matched by exact class name, so only plain RelativeLayout tiles are
                // looked at, and only those with a path tag are encoded.
                if(flImgBox.getChildAt(i).getClass().toString().equals("class android.widget.RelativeLayout")){
                    RelativeLayout rl = (RelativeLayout) flImgBox.getChildAt(i);
                    if(rl.getTag() != null){
                        // 压缩图片
                        String imgString = ImageUtil.bitmapToString(ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(rl.getTag().toString()), 520), 170, true));
                        // Each image string loses its line breaks and is quoted with a trailing
                        // comma; two images give "a","b", which the next step trims and wraps into
                        // ["a","b"].
                        picJson += ("\"" + imgString.replaceAll("(\r\n|\r|\n|\n\r)","") + "\",");
                    }
                }
            }
            // With no tagged tiles picJson stays empty, so commentPics is sent as an empty string
            // rather than "[]".
            if(picJson.length() > 1) {
                picJson = picJson.substring(0, picJson.length() - 1);
                picJson = "[" + picJson + "]";
            }
            doSubmit();
            // doSubmit has already copied picJson into commentPics at this point, so clearing it
            // here lets a later submit start from an empty list.
            picJson = "";
        }
    }

    private String picJson = "";

    /**
     * Created as a field during construction on the main thread, so handleMessage runs there; code
     * 1 broadcasts "bargain_comment_success" and closes, code 2 shows msg.obj, and other codes
     * such as 5 only hide the progress indicator.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    sendBroadcast(new Intent("bargain_comment_success"));
                    finish();
                    break;
                case 2:
                    Toast.makeText(BargainCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
