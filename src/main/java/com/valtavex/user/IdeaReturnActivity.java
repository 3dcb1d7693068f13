/*
 * Collects a feedback text of up to 300 characters plus picked images, then posts them to the
 * server. Picked images appear as tiles in the flexbox ahead of the add button. Each tile's tag
 * holds its image file path, and onSubmit reads those tags back, turns each image into a quoted
 * string and joins them into a JSON-style array. postWithImage sends the form from a worker thread
 * and always reports back through handler, which hides the progress indicator and shows the
 * outcome on the main thread.
 */
package com.valtavex.user;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.valtavex.user.util.ApiUtil;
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

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class IdeaReturnActivity extends BaseActivity implements View.OnClickListener{

    private EditText etWord;
    private FlexboxLayout flexbox;
    private RelativeLayout rlAdd;
    private TextView tvWordTips, tvSubmit;
    private void initListener() {
        rlAdd.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        // Recomputes the remaining-character hint on every edit, so 120 typed characters show 180.
        // A paste reaching 320 characters briefly shows -20. The nested call triggered by the
        // truncating setText then shows 0.
        etWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvWordTips.setText("您还能输入"+(300 - etWord.getText().toString().length())+"个字");//文字有改变时，显示文字提示的长度
                // setText below notifies this same watcher again; a paste that overshoots is
                // cut to 300 characters in one pass, so the repeated call has nothing to trim.
                if (etWord.getText().toString().length() > 300){//当文字的长度超出300时，超出部分被删掉
                    etWord.setText(etWord.getText().toString().substring(0,300));
                    // Puts the cursor back at the end of the shortened text, because setText moves
                    // the selection.
                    etWord.setSelection(etWord.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initView() {
        etWord = (EditText)findViewById(R.id.ideaReturn_etWord);
        flexbox = (FlexboxLayout)findViewById(R.id.ideaReturn_flexbox);
        rlAdd = (RelativeLayout)findViewById(R.id.flexBox_rlAdd);
        tvWordTips = (TextView)findViewById(R.id.ideaReturn_tvWordTips);
        tvSubmit = (TextView)findViewById(R.id.ideaReturn_tvSubmit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_idea_return);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void onSubmit() {
        // Only a completely empty text is rejected; text made only of spaces passes and is sent.
        if (etWord.getText().toString().equals("")){
            Toast.makeText(this, "评价内容不能留空", Toast.LENGTH_SHORT).show();
            return;
        }

        String imgStr = "";
        for (int i = 0; i < flexbox.getChildCount(); i++) {
            // Only children whose runtime class is exactly RelativeLayout are examined, compared
            // by class name text, so a subclass would not match.
            if (flexbox.getChildAt(i).getClass().toString().equals("class android.widget.RelativeLayout")){//避免调到flexbox添加图片的按钮
                RelativeLayout childAt = (RelativeLayout) flexbox.getChildAt(i);
                // Only children carrying a tag are encoded. showPicSelect tags every image tile
                // with its file path, so untagged children are skipped.
                if (childAt.getTag() != null) {
                    // Each image is decoded again from its file at submit time. It then passes
                    // through ImageUtil's thumbnail helper with 520 and its compression helper
                    // with 170 before being turned into a string.
                    Bitmap bitmap = BitmapFactory.decodeFile(childAt.getTag().toString());
                    String strBitmap = ImageUtil.bitmapToString(ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(bitmap, 520), 170, true));
                    // Strips every line break so the string stays on one line inside its quotes in
                    // the array text.
                    strBitmap = strBitmap.replaceAll("(\r\n|\r|\n|\n\r)", "");
                    // Every element ends with a comma; the trailing one is cut off below.
                    strBitmap = "\"" + strBitmap + "\",";
                    imgStr = imgStr + strBitmap;
                }
            }
        }
        String strBitmapList = "";
        // Two images give imgStr "a","b", which becomes ["a","b"]. With no images imgStr stays
        // empty and is sent as an empty string rather than [].
        if (imgStr.length() > 1) {
            strBitmapList = "[" + imgStr.substring(0, imgStr.length() - 1) + "]";
        }else{
            strBitmapList = imgStr;
        }
        //imgSet encode
        String imgSet = "";
        try {
            // Re-decodes the text's UTF-8 bytes as UTF-8. If the charset is rejected, the user
            // sees a toast, the exception goes to Bugly and nothing is sent.
            imgSet = new String(strBitmapList.getBytes("utf-8"), "utf-8");
        }catch (UnsupportedEncodingException e) {
            Toast.makeText(IdeaReturnActivity.this, "参数编码异常，无法提交", Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(e);
            return;
        }

        String contDesc = etWord.getText().toString();
        // Only type and token go into params, which postWithImage encrypts; the text and images
        // travel as separate form fields.
        String params = "type=feedback&token=" + Global.token;

        postWithImage(params, contDesc, imgSet, handler);
    }

    /**
     * Shows the progress indicator on the calling thread, then runs the request on a new thread
     * because OkHttp's execute blocks. The result comes back only as a Message to the given
     * handler.
     */
    private void postWithImage(final String params, final String contDesc, final String imgSet, final Handler handler){
        openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only params is encrypted with Des; contDesc, imgSet and the fixed route string
                // go into the form as they are.
                String p = Des.encrypt(params);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("params", p);
                formBuilder.add("contDesc", contDesc);
                formBuilder.add("imgSet", imgSet);
                formBuilder.add("route", "v2/Index/controller/PioneerGift");
                FormBody formBody = formBuilder.build();
                Request request = new Request.Builder().url(ApiUtil.getApiUrl(IdeaReturnActivity.this)).post(formBody).build();
                // Obtained before the try so the finally block can send it even when the request
                // throws.
                Message message = handler.obtainMessage();
                try {
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    String responseData = response.body().string();
                    Map<String, Object> json = JsonUtil.Json2Map(responseData);
                    // Maps the server's state to message.what: success gives 1, noaddress gives 5,
                    // and nologin or any other state gives 2. nologin also clears local data
                    // through DataUtil. A reply without state throws here and ends in the catch as
                    // what 2.
                    if (json.get("state").equals("success")) {
                        message.what = 1;
                    } else if (json.get("state").equals("noaddress")) {
                        message.what = 5;
                    } else if (json.get("state").equals("nologin")) {
                        message.what = 2;
                        message.obj = "请先登录!";
                        DataUtil.clearData(IdeaReturnActivity.this);
                    } else {
                        message.what = 2;
                    }
                    // The server's msg becomes the text to show; without one it becomes 数据异常.
                    message.obj = json.get("msg") == null ? null : json.get("msg").toString();
                    if (message.obj == null) {
                        message.obj = "数据异常";
                    }
                }catch (Exception e) {
                    message.what = 2;
                    message.obj = "请求超时或服务器异常";
                    CrashReport.postCatchedException(e);
                }finally {
                    // Together with the catch, this sends exactly one message per request, so
                    // hideProgress in handler runs every time.
                    if (message.obj == null) {
                        message.obj = "数据异常";
                    }
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Created on the main thread during field initialisation, so this no-argument Handler binds to
     * the main looper and handleMessage runs where toasts and finish are allowed. Every message
     * hides the progress. what 1 shows success and closes the screen, what 2 shows msg.obj, and
     * any other value such as 5 does nothing more.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(IdeaReturnActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    Toast.makeText(IdeaReturnActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 选择照片
     */
    private ArrayList<String> mSelectPath;

    /**
     * Opens the gallery for images only: four per row, multiple selection of at most six per pick,
     * with preview and a camera entry, and GIFs hidden. Each chosen file is first copied into the
     * app sandbox, then compressed with Luban, and onResult turns the results into tiles.
     */
    private void showPicSelect() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .isPreviewImage(true)
                .isDisplayCamera(true)
                .setMaxSelectNum(6)
                .isGif(false)
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Answers with the sandbox copy of srcPath, keyed by srcPath; with a
                            // null listener nothing is copied.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, final OnKeyValueResultCallbackListener callback) {
                        // Compresses all chosen files at once; ignoreBy sets Luban's size
                        // threshold, here 200, below which a file is left uncompressed.
                        Luban.with(context)
                                .load(source)
                                .ignoreBy(200)//压缩图片大小
                                .setCompressListener(new OnNewCompressListener() {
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
                                            // A failed source is still answered, with null in
                                            // place of a compressed path, so every source gets
                                            // exactly one answer.
                                            callback.onCallback(source, null);
                                        }
                                    }
                                }).launch();
                    }
                })
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList result) {
                        // Rebuilt for each pick so that index i matches result.get(i) in this
                        // loop. Paths from earlier picks live on only in the tiles' tags.
                        mSelectPath = new ArrayList<>();//存储图片路径
                        for (int i = 0; i < result.size(); i++) {
                            LocalMedia media = (LocalMedia) result.get(i);
                            // Uses the compressed file when compression happened, otherwise the
                            // original path.
                            if (media.isCompressed()) {
                                mSelectPath.add(media.getCompressPath());
                            } else {
                                mSelectPath.add(media.getPath());
                            }
                            final View itemView = View.inflate(IdeaReturnActivity.this, R.layout.layout_comment_img_item, null);
                            final ImageView imgChoose = itemView.findViewById(R.id.comment_imgChoose);
                            TextView tvDel = itemView.findViewById(R.id.comment_tvDel);
                            tvDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing the tile also removes its tagged path from what
                                    // onSubmit sends, and the add button shows again.
                                    flexbox.removeView(itemView);
                                    rlAdd.setVisibility(View.VISIBLE);
                                }
                            });
                            Bitmap bitmap = BitmapFactory.decodeFile(mSelectPath.get(i));
                            // The preview is built with the same ImageUtil helpers as onSubmit but
                            // with 200 instead of 170.
                            Bitmap bmp = ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(bitmap, 520), 200, true);
                            imgChoose.setImageBitmap(bmp);
                            // This tag is what onSubmit reads to decode and send the image.
                            itemView.setTag(mSelectPath.get(i));
                            // Inserts before the last child, keeping the add button at the end.
                            // With only the add button present, the first tile goes in at index 0.
                            flexbox.addView(itemView, flexbox.getChildCount() - 1);
                        }
                        // The count includes the add button, so six tiles plus the button make
                        // seven and the button is hidden.
                        if (flexbox.getChildCount() > 6) {
                            rlAdd.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flexBox_rlAdd:
                // Hides the soft keyboard before the picker opens. peekDecorView returns null
                // while the window has no decor view yet, and then this step is skipped.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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
