/*
 * Shows the signed-in user's profile and lets them change the alias and the face picture, with
 * rows that open the address, password and phone screens. onCreate asks the server for the profile
 * through post, and the handler fills the views and stores the picture path in userpic. A face tap
 * either previews that picture or runs the storage-permission check and then the picker, crop and
 * compress chain. The chosen bitmap is uploaded as Base64 text. The alias is sent through a dialog
 * and update. Both successful saves send the "userinfo_up_success" broadcast, which upbr catches
 * to redraw the face.
 */
package com.valtavex.user;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtavex.user.callbacks.CallbackInput;
import com.valtavex.user.dialog.ConfirmDialogInput;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.valtavex.user.util.pictureselector.GlideEngine;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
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
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * Implements the click listener for every row and EasyPermissions.PermissionCallbacks, so
 * permission results come back to onPermissionsGranted and onPermissionsDenied here.
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks{

    private RelativeLayout rlAlias, rlPhone, rlAddress,rlPassWord,rlUserTx;

    private TextView tvAlias, tvTime, tvAddress,tvPhone,tvReferrer;

    private ImageView imgUserFace;
    /**
     * upAlias holds the alias typed into the dialog until the server accepts it, and
     * upAliasSuccess then holds the accepted one. userpic stays empty until a profile reply
     * carries user_picture, and that empty value decides both the face-tap branch and upbr's
     * refetch.
     */
    private  String upAlias = "",upAliasSuccess = "",userpic = "";
    /**
     * Used both when asking for storage permission and when checking the denied result, so the two
     * must match.
     */
    private int REQUEST_CODE = 1000;
    /**
     * Reloads the face from the stored userpic path, or fetches the user info first when no path
     * is known yet. The random query makes the URL different on every load, so a replaced picture
     * at the same path is fetched again.
     */
    BroadcastReceiver upbr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userpic.equals("")) {
                getUserInfo();
                return;
            }
            Picasso.get().load(ImageUtil.initUrl(userpic)
                    +"?"+ Math.random()).transform(new ImageCircleTransformUtil()).fit().centerInside().into(imgUserFace);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_info);
        super.onCreate(savedInstanceState);
        tvTitle.setText("个人信息");
        initView();
        initListener();
        getUserInfo();
        // Registered after the first fetch starts. The action string is the same one the upload
        // and alias handlers send, so this activity refreshes its own face after its own saves.
        registerReceiver(upbr,new IntentFilter("userinfo_up_success"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped to keep onDestroy from failing.
        try {
            unregisterReceiver(upbr);
        }catch (Exception e){}

    }



    private void initListener() {
        rlUserTx.setOnClickListener(this);
        rlAlias.setOnClickListener(this);
        rlPhone.setOnClickListener(this);
        rlAddress.setOnClickListener(this);
        rlPassWord.setOnClickListener(this);
        imgUserFace.setOnClickListener(this);

    }

    private void initView() {
        rlUserTx=(RelativeLayout) findViewById(R.id.userInfo_rlUserTx);
        rlAlias = (RelativeLayout) findViewById(R.id.userInfo_rlAlias);
        rlPhone = (RelativeLayout) findViewById(R.id.userInfo_rlPhone);
        rlAddress = (RelativeLayout) findViewById(R.id.userInfo_rlAddress);
        rlPassWord= (RelativeLayout)findViewById(R.id.userInfo_rlPassWord);

        tvAlias = (TextView) findViewById(R.id.userInfo_tvAlias);
        tvTime = (TextView) findViewById(R.id.userInfo_tvTime);
        tvAddress = (TextView) findViewById(R.id.userInfo_tvAddress);
        tvPhone = (TextView) findViewById(R.id.userInfo_tvPhone);
        imgUserFace=(ImageView) findViewById(R.id.personal_imgUserFace);
        tvReferrer=(TextView) findViewById(R.id.personal_tvReferrer);
    }



    @Override
    public void onClick(View view) {
        // One Intent is built per click and only given a target in the cases that open another
        // screen.
        Intent intent=new Intent();
        switch (view.getId()) {
            case R.id.personal_imgUserFace:
                if(!userpic.equals(""))
                {
                    // The stored path is passed as it stands; here it does not go through
                    // ImageUtil.initUrl the way it does before Picasso loads it.
                    intent.setClass(this,PreviewSingleActivity.class).putExtra("url",userpic);
                    startActivity(intent);
                    break;
                }
                // no picture yet: fall through to picking one

            case R.id.userInfo_rlUserTx:


                // Both read and write storage must already be granted to open the picker at once.
                // Otherwise EasyPermissions asks, and the grant path opens the picker from
                // onPermissionsGranted.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPicSelect();
                } else {
                    EasyPermissions
                            .requestPermissions(this, "需要请求存储权限以上传图片", REQUEST_CODE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;


            case R.id.userInfo_rlAlias:
                updateUserInfo("contract");
                break;


            case R.id.userInfo_rlAddress:
                intent.setClass(this, AddressListActivity.class).putExtra("type","addrManager");
                startActivity(intent);
                break;

            case R.id.userInfo_rlPassWord:
                intent.setClass(this, ChangeLoginPwdActivity.class);
                startActivity(intent);
                break;
                case R.id.userInfo_rlPhone:
                intent.setClass(this, BindMobileActivity.class);
                startActivity(intent);
                break;
        }
    }


    private void showPicSelect(){
        // Opens a single-image gallery with a camera tile. Each pick goes through the sandbox
        // copy, then the 1:1 crop, then compression, and finally reaches onResult.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())//图片
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)//列数
                .setSelectionMode(SelectModeConfig.SINGLE)//多选 or 单选
                .isPreviewImage(true)
                .isDisplayCamera(true)
                .setMaxSelectNum(1)
                .isGif(false)//支不支持gif图片
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Copies the source into the app sandbox and reports the source path
                            // together with the copied path as the key and value pair the selector
                            // expects.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
                        //这里以UCrop为例
                        UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
                        // The crop is forced square and its output capped at 200 by 200 pixels, so
                        // the uploaded face stays small, for example at most 40,000 pixels.
                        uCrop.withAspectRatio(1, 1);
                        uCrop.withMaxResultSize(200, 200);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                // Draws crop-screen previews at a fixed 180 by 180 size.
                                Glide.with(context).load(url).override(180,180).into(imageView);
                            }

                            @Override
                            public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call) {
                                // Loads the image as a bitmap no larger than the crop view asks
                                // for. Either outcome is reported to the callback, with null on
                                // failure, so the crop screen does not wait forever.
                                Glide.with(context).asBitmap().override(maxWidth, maxHeight).load(url).into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable placeholder) {
                                        if (call != null) {
                                            call.onCall(null);
                                        }
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        if (call != null) {
                                            call.onCall(resource);
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                            }
                        });
                        uCrop.start(fragment.getActivity(), fragment, requestCode);
                    }

                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> list, OnKeyValueResultCallbackListener call) {
                        // Luban's ignoreBy is in kilobytes, so a cropped file under 50 KB is
                        // passed through without compression.
                        Luban.with(context).load(list).ignoreBy(50).setCompressListener(new OnNewCompressListener() {//压缩
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(String source, File compressFile) {
                                if(call!=null)
                                {
                                    call.onCallback(source, compressFile.getAbsolutePath());
                                }

                            }

                            @Override
                            public void onError(String source, Throwable e) {
                                if(call!=null)
                                {
                                    // On failure the source is still answered, with a null path,
                                    // so the selector gets a reply for every file it handed over.
                                    call.onCallback(source, null);
                                }
                            }
                        }).launch();
                    }
                })
                //回调监听，自行调用
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Single selection with a maximum of one means the picked image is the
                        // first entry.
                        LocalMedia media = result.get(0);
                        Bitmap userBitmap=null;
                        //最终会回调这个，如果有压缩，就是压缩后的path，没压缩就裁剪或沙盒路径
                        if(media.isCompressed())
                        {
                            userBitmap= BitmapFactory.decodeFile(media.getCompressPath());
                        }else {
                            userBitmap= BitmapFactory.decodeFile(media.getAvailablePath());
                        }
                        // The decoded bitmap is shown at once, before the server replies. A
                        // successful upload later broadcasts and upbr reloads the server copy.
                        imgUserFace.setImageBitmap(userBitmap);
                        //调用上传文件到服务器的方法
                        uploadFileToServer(userBitmap);
                    }
                    @Override public void onCancel() {

                    }
                });


    }

    /**
     * Handles the picture upload reply. what 1 counts as success and what 2 carries a message to
     * toast, and the progress indicator is hidden in both cases.
     */
    Handler uploadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what)
            {
                case 1:
                    // Sends no message on success. The broadcast makes upbr reload the face, and
                    // other receivers of this action can refresh too.
                    sendBroadcast(new Intent("userinfo_up_success"));
                    break;

                case 2:
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Handles the profile reply. The JSON is turned into a map, and each field is applied only if
     * its key is present, so a partial reply leaves the other views as they were.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what)
            {
                case 1:
                    Map<String, Object> m = JsonUtil.Json2Map(msg.obj.toString());
                    if(m.containsKey("alias"))
                        tvAlias.setText(m.get("alias").toString());

                    if(m.containsKey("user_picture"))
                    {
                        // The path is kept so that face taps open the preview and later broadcasts
                        // can reload the picture without fetching the profile again.
                        userpic=m.get("user_picture").toString();
                        Picasso.get().load(ImageUtil.initUrl(m.get("user_picture").toString())
                                +"?"+ Math.random()).placeholder(R.drawable.default_150_c).fit().centerCrop().transform(new ImageCircleTransformUtil()).into(imgUserFace);
                    }

                    if(m.containsKey("mobile_phone"))
                    {
                        String phone=m.get("mobile_phone").toString();

                        // Numbers longer than 8 characters keep the first 3 and everything from
                        // index 7 on. For example, "12345678901" becomes "123****8901", while an
                        // 8-character number is shown in full.
                        tvPhone.setText(phone.length()>8?phone.substring(0,3)+"****"+phone.substring(7,phone.length()):phone);
                    }

                    if(m.containsKey("reg_time"))
                        tvTime.setText(TimeUtil.stampToDate(m.get("reg_time").toString()));
                    if(m.containsKey("referrer"))
                        tvReferrer.setText(m.get("referrer").toString());

break;

                case 2:
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };



    /**
     * Handles the alias save reply. On what 1 the pending alias becomes the shown one.
     */
    Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what)
            {
                case 1:
                    upAliasSuccess=upAlias;
                    tvAlias.setText(upAliasSuccess);
                    Intent i = getIntent();
                    // Result code 4 is set with the launching intent, so the caller that started
                    // this screen for a result learns the alias changed even if nothing else is
                    // returned.
                    setResult(4, i);
                    // The broadcast also reaches this activity's upbr, which reloads the face from
                    // userpic.
                    sendBroadcast(new Intent("userinfo_up_success"));
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    Toast.makeText(PersonalInfoActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    private void update() {
        // An empty alias is refused before any request, so the server never receives a blank name
        // from here.
        if (upAlias.equals("")) {
            Toast.makeText(this, "昵称不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The token and action are sent as form fields. The alias is added as typed, through the
        // same edituserinformation action the picture upload uses.
        String e =  "token=" + Global.token  + "&type=edituserinformation"
                + "&alias=" + upAlias;
        post(e, updateHandler);
    }


    private void getUserInfo() {
        String e = "type=getpersonalinfo&token=" + Global.token;
        // The reply goes to handler, which fills the views and sets userpic.
        post(e, handler);
    }

    private void updateUserInfo(final String type) {
        // The dialog's callback runs when the user confirms. Only the "contract" type copies the
        // entered text into upAlias, and update then sends whatever upAlias holds.
        ConfirmDialogInput input = new ConfirmDialogInput(this, new CallbackInput() {
            @Override
            public void callback(String obj) {
                if (type.equals("contract")) {
                    upAlias = obj.toString();
                }

                update();

            }
        });
        // The dialog title and hint depend on the type. The only caller shown passes "contract".
        if (type.equals("contract")) {
            input.setContext("联系人修改","请输入联系人姓名");
        } else if (type.equals("address")) {
            input.setContext("联系人地址", "请输入联系人地址");
        }
        input.show();
    }


    private void uploadFileToServer(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100. The bytes are the full
        // decoded bitmap, not the compressed file from the picker.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // Base64 grows the data by about a third: 30,000 PNG bytes become 40,000 characters, plus
        // the line breaks that the DEFAULT flag inserts.
        String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

        String postData = "token=" + Global.token+"&type=edituserinformation&user_picture="+encodedImage;

        post(postData,uploadHandler);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs for any request code and opens the picker straight away, so a grant from the
        // storage request goes on to the selection the user tapped for.
        showPicSelect();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(requestCode==REQUEST_CODE)
        {
            // A toast pointing to settings is shown only when a permission is permanently denied.
            // An ordinary denial is silent, and the next face tap asks again.
            if(EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            {
                Toast.makeText(this,"请在设置中打开“存储”权限",Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to EasyPermissions with this activity as the callback, which leads to the
        // granted and denied methods above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
