/*
 * Report screen: the user writes up to 300 characters, attaches pictures and submits. Picked
 * images become tiles in a flexbox, and each tile's tag holds the image path. onSubmit reads those
 * paths, shrinks each image and joins the base64 texts into a JSON-array string. postWithImage
 * then sends that string with the encrypted token params on a worker thread. The result returns to
 * the main thread as a Message to handler, which hides the progress view, then either finishes the
 * screen or shows the error text.
 */
package com.valtavex.user.report;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BaseActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.util.DataUtil;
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
import java.util.ArrayList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/*
 * 举报界面
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {

    private EditText etWord;
    private FlexboxLayout flexbox;
    private RelativeLayout rlAdd;
    private TextView tvWordTips;
    private TextView tvSubmit;
    /**
     * Rebuilt on each pick, so index i in onResult matches index i of the picker's result list.
     */
    private ArrayList<String> mSelectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_report);
        // The layout is set before super.onCreate, and tvTitle, inherited from BaseActivity, is
        // used only after both calls.
        super.onCreate(savedInstanceState);

        tvTitle.setText("举报");

        initView();
        initListener();
    }

    private void initView() {
        etWord = (EditText) findViewById(R.id.ideaReturn_etWord);
        flexbox = (FlexboxLayout) findViewById(R.id.ideaReturn_flexbox);
        rlAdd = (RelativeLayout) findViewById(R.id.flexBox_rlAdd);
        tvWordTips = (TextView) findViewById(R.id.ideaReturn_tvWordTips);
        tvSubmit = (TextView) findViewById(R.id.ideaReturn_tvSubmit);
    }

    private void initListener() {
        rlAdd.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        etWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows 300 minus the current length, so 298 characters read as 2
                // left.
                tvWordTips.setText("您还能输入" + (300 - etWord.getText().toString().length()) + "个字");
                if (etWord.getText().toString().length() > 300) {
                    // This removes only the last character, and setText fires this watcher again.
                    // A paste reaching 302 characters is trimmed to 301, then to 300, by nested
                    // calls until the length is at most 300.
                    etWord.setText(etWord.getText().toString().substring(0, etWord.getText().toString().length() - 1));
                    etWord.setSelection(etWord.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Built on the thread that creates the activity, so handleMessage runs on the main thread.
     * what 1 means success; what 2 carries the text to show in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Pairs with openProgress in postWithImage; every sent message closes the progress
            // view.
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(ReportActivity.this, "提交成功!", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    Toast.makeText(ReportActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /*
     * 提交数据
     */
    private void onSubmit() {

        if (etWord.getText().toString().equals("")) {
            Toast.makeText(ReportActivity.this, "评价内容不能留空", Toast.LENGTH_SHORT).show();
            return;
        }

        String imgSet = "";
        for (int i = 0; i < flexbox.getChildCount(); i++) {
            // The exact class name is compared, so only plain RelativeLayout children count.
            // Children without a tag, such as the add tile when untagged, are skipped by the next
            // check.
            if (flexbox.getChildAt(i).getClass().toString().equals("class android.widget.RelativeLayout")) {
                RelativeLayout rl = (RelativeLayout) flexbox.getChildAt(i);//包含图片控件的Layout控件
                if (rl.getTag() != null) {
                    // Decodes the file at the tag path, thumbnails it to 520, compresses it at
                    // 170, base64-encodes it and strips line breaks. Each image is then appended
                    // as "...", including a trailing comma.
                    imgSet += "\"" + ImageUtil.bitmapToString(ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(rl.getTag().toString()), 520.0F), 170, true)).replaceAll("(\r\n|\r|\n|\n\r)", "") + "\",";//转Base64字符串
                }
            }
        }

        // Two images give "A","B", which becomes ["A","B"]. With no images imgSet stays the empty
        // string and is sent as is.
        if (imgSet.length() > 1)
            imgSet = "[" + imgSet.substring(0, imgSet.length() - 1) + "]";

        String _imgSet;
        try {
            // The UTF-8 round trip returns the same characters for this ASCII text. The catch is
            // required because these byte/String overloads declare UnsupportedEncodingException.
            _imgSet = new String(imgSet.getBytes("utf-8"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(ReportActivity.this, "参数编码异常，无法提交", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
            return;
        }

        // The token travels in this plain string, which postWithImage encrypts with Des before
        // sending.
        String params = "type=feedback&token=" + Global.token + "&tp=uclient";
        postWithImage(params, etWord.getText().toString(), _imgSet, handler);
    }

    /*
     * 数据请求
     */
    private void postWithImage(final String params, final String contDesc, final String imgSet, final Handler handler) {
        // Shown before the thread starts and hidden by handler once a message arrives.
        openProgress();
        Thread threadRegsiter = new Thread(new Runnable() {
            @Override
            public void run() {

                String transParams = Des.encrypt(params);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder = new FormBody.Builder();

                // route selects the server action. params is the encrypted query string, and
                // contDesc and imgSet are sent unencrypted as separate form fields.
                builder.add("params", transParams)
                        .add("contDesc", contDesc)
                        .add("imgSet", imgSet)
                        .add("route", "v2/Index/controller/Report");

                RequestBody body = builder.build();
                Request request = new Request.Builder().url(Global.apiUrl).post(body).build();

                Message msg = handler.obtainMessage();

                try {
                    Response response = client.newCall(request).execute();

                    // The body is read fully here, and the parsed map drives which message the
                    // handler gets.
                    Map map = JsonUtil.Json2Map(response.body().string());//解析返回结果

                    // If the state key is missing, or the msg key outside the nologin case, the
                    // call throws and ends in the catch, so the user sees the timeout text.
                    if (map.get("state").equals("success")) {
                        msg.what = 1;
                    } else if (map.get("state").equals("nologin")) {
                        msg.what = 2;
                        msg.obj = "请先登录!";
                        // A nologin reply also clears the stored login data through DataUtil
                        // before the message goes out.
                        DataUtil.clearData(ReportActivity.this);
                    } else {
                        msg.what = 2;
                    }

                    // Only when the nologin branch has not already set a text is the server's msg
                    // value used, for both success and failure.
                    if (msg.obj == null)
                        msg.obj = map.get("msg").toString();

                } catch (Exception e) {
                    msg.what = 2;
                    msg.obj = "请求超时或服务器异常";
                    CrashReport.postCatchedException(e);
                } finally {
                    // Guarantees obj is non-null, because handler calls obj.toString for what 2.
                    if (msg.obj == null)
                        msg.obj = "数据异常";

                    // Sending in finally means the handler, and so hideProgress, runs on every
                    // path, whether the call succeeded, failed or threw.
                    handler.sendMessage(msg);
                }

            }

        });

        threadRegsiter.start();
    }

    /*
     * 选择图片
     */
    private void showPicSelect() {
        // Opens the gallery for still images only, four per row. Multiple selection is capped at 6
        // per pick, and the camera entry is shown.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Copies each picked file into the app sandbox and reports the source
                            // and the copied path as a pair.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                    }
                })
                .isPreviewImage(true)
                .isDisplayCamera(true)
                .setMaxSelectNum(6)
                .isGif(false)
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                        // Luban leaves files under 200 KB uncompressed. Each file reports back to
                        // the picker through call with its source key.
                        Luban.with(context).load(source).ignoreBy(200).setCompressListener(new OnNewCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String source, File compressFile) {
                                if (call != null) {
                                    call.onCallback(source, compressFile.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(String source, Throwable e) {
                                if (call != null) {
                                    // A failed compression reports a null path for that source.
                                    call.onCallback(source, null);
                                }
                            }
                        }).launch();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        mSelectPath = new ArrayList<>();

                        for (int i = 0; i < result.size(); i++) {
                            LocalMedia media = result.get(i);
                            // The compressed path is used when present; otherwise the picked path
                            // is used.
                            if (media.isCompressed()) {
                                mSelectPath.add(media.getCompressPath());
                            } else {
                                mSelectPath.add(media.getPath());
                            }
                            final View itemView = View.inflate(ReportActivity.this, R.layout.layout_comment_img_item, null);
                            ImageView imgChoose = (ImageView) itemView.findViewById(R.id.comment_imgChoose);
                            TextView tvDel = (TextView) itemView.findViewById(R.id.comment_tvDel);

                            tvDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing a tile also removes its path from what onSubmit
                                    // sends, since onSubmit reads the remaining tiles' tags. The
                                    // add tile becomes visible again.
                                    flexbox.removeView(itemView);
                                    rlAdd.setVisibility(View.VISIBLE);
                                }
                            });

                            imgChoose.setImageBitmap(BitmapFactory.decodeFile(mSelectPath.get(i)));
                            // The tag is the only link from a tile to its file; onSubmit decodes
                            // the image from it.
                            itemView.setTag(mSelectPath.get(i));

                            // Inserted before the current last child, so a trailing add tile stays
                            // after the pictures.
                            flexbox.addView(itemView, flexbox.getChildCount() - 1);
                        }

                        // The add tile is hidden once there are more than 6 children, for example
                        // 6 pictures plus the tile. The check runs after the loop, so a second
                        // pick can push the count higher: 3 tiles plus 6 new pictures plus the add
                        // tile gives 10.
                        if (flexbox.getChildCount() > 6)
                            rlAdd.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flexBox_rlAdd:

                // Hides the soft keyboard before the picker opens.
                View view = getWindow().peekDecorView();//隐藏软键盘
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                showPicSelect();
                break;

            case R.id.ideaReturn_tvSubmit:
                onSubmit();
                break;
        }
    }
}
