/*
 * Collects a merchant application: company name, mobile and landline numbers, address, referrer,
 * seller type, business category and two images. These are then posted as a type=business request.
 * Choosing a type fetches that type's category list once, caches it and renders it as radio
 * buttons in an overlay, and tapping one stores its cat_id. Each image tap checks storage
 * permission, opens the picture picker and keeps the chosen picture as Base64 JPEG text. onSubmit
 * checks the fields in order and stops at the first gap; on success the screen opens
 * EnterReviewActivity with state "0" and closes.
 */
package com.valtavex.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import pub.devrel.easypermissions.EasyPermissions;

import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.pictureselector.GlideEngine;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class CooperationActivity extends BaseActivity  implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private EditText etShopName;//店铺名称
    private EditText etMobile;//手机
    private EditText etContactTel;//座机
    private EditText etAddress;//联系地址

    private EditText etVertical;
    private ImageView imgID;
    private ImageView imgShopLogo;
    private LinearLayout llSubmit;
    private RadioGroup rgType;// #cooperaction_rgType
    private RadioGroup rgcatlist;// #cooperaction_rgcatlist
    private TextView tvType;
    /**
     * Overlay holding the category list. doChoose shows it, and tapping a category or rlHideinner
     * hides it.
     */
    private RelativeLayout RlHide;
    private RelativeLayout rlHideinner;


    /**
     * Category lists cached per seller type. doChoose fetches a list only while it is still empty,
     * so a list is requested again after, for example, a failed request.
     */
    private List<Map<String,Object>> listgoods = new ArrayList<>();;
    private List<Map<String,Object>> liststore = new ArrayList<>();;

    private String seller_type = "0";//1商家联盟，0为供货商
    /**
     * "0" means no category is chosen and blocks submission. doChoose resets it to "0" whenever
     * the seller type changes.
     */
    private String cat_id ="0";//商家行业id


    /**
     * Both image fields hold Base64 JPEG text once picked. onSubmit treats anything shorter than
     * 10 characters, including the initial empty string, as not uploaded.
     */
    private String license_fileImg = "";//营业执照
    private String tax_fileImg = "";//店招
    private String companyName,contactPhone,company_contactTel,company_located,shop_vertical;

    /**
     * These codes serve both as EasyPermissions request codes and as the picker target: 1 fills
     * the license image in imgID, and 2 fills the shop-sign image in imgShopLogo.
     */
    private int REQUEST_CODE_LEFT = 1;
    private int REQUEST_CODE_RIGHT = 2;
    /**
     * Encodes the bitmap as JPEG at quality 100 and returns Base64 with no line breaks, so the
     * text stays on one line of the request body.
     */
    public static String bitmapToString(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    //弹出类型
    @SuppressLint({"ResourceType", "InflateParams"})
    private void doChoose() {
        // The checked button decides the seller type. Moving from the other type clears the label
        // and cat_id, e.g. a category picked under type 1 is dropped when the user opens the list
        // under type 0.
        if (rgType.getCheckedRadioButtonId() == R.id.cooperaction_tvtypegoods) {
            if (seller_type.equals("1")) {
                tvType.setText("请选择业务");
                cat_id ="0";
            }
            seller_type = "0";
            if(listgoods.isEmpty()) {
                // goods_type=1 is fetched for seller type 0 and goods_type=4 for type 1. The
                // replies go to separate handlers, each filling its own cache.
                post("type=allcategories&goods_type=1", goodshandler);
            }
            else
            {
                initcatlist(listgoods);
            }
        } else {
            if (seller_type.equals("0")) {
                tvType.setText("请选择业务");
                cat_id ="0";
            }
            seller_type = "1";
            if(liststore.isEmpty()) {
                post("type=allcategories&goods_type=4", servicehandler);
            }
            else
            {
                initcatlist(liststore);
            }
        }

        // The overlay is shown at once. On a first fetch, its list is filled only when the reply
        // arrives.
        RlHide.setVisibility(View.VISIBLE);
    }
    private void initListener() {
        llSubmit.setOnClickListener(this);
        tvType.setOnClickListener(this);
        rlHideinner .setOnClickListener(this);
        imgID.setOnClickListener(this);
        imgShopLogo.setOnClickListener(this);
    }
    /**
     * 监听返回数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            // Result of the submit request. Success shows a toast, opens the review screen with
            // state "0" and finishes this activity, so Back does not return to the form. Failure
            // shows the server message and keeps the form as it is.
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(CooperationActivity.this, "资料提交成功", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.setClass(CooperationActivity.this, EnterReviewActivity.class).putExtra("state", "0");
                    startActivity(intent);
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(CooperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * 监听返回数据
     */
    Handler goodshandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    // Storing the type-0 list in listgoods before rendering it is what lets
                    // doChoose skip the request next time.
                    listgoods = JsonUtil.GetMapList(msg.obj.toString());
                    initcatlist(listgoods);
                    break;
                case Constants.FAIL:
                    Toast.makeText(CooperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Works the same way as goodshandler, for the type-1 list held in liststore.
     */
    Handler servicehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    liststore = JsonUtil.GetMapList(msg.obj.toString());
                    initcatlist(liststore);
                    break;
                case Constants.FAIL:
                    Toast.makeText(CooperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private void initView() {
        imgID = (ImageView)  findViewById(R.id.cooperaction_imgID);
        imgShopLogo = (ImageView)  findViewById(R.id.cooperaction_imgShopLogo);
        etShopName = (EditText)  findViewById(R.id.cooperaction_etShopName);
        etMobile = (EditText)  findViewById(R.id.cooperaction_etMobile);
        etContactTel = (EditText)  findViewById(R.id.cooperaction_etContactTel);
        etAddress = (EditText)  findViewById(R.id.cooperaction_etAddress);
        llSubmit = (LinearLayout)  findViewById(R.id.cooperaction_llSubmit);
        rgcatlist = (RadioGroup)  findViewById(R.id.cooperaction_rgcatlist);
        rgType = (RadioGroup)  findViewById(R.id.cooperaction_rgType);
        tvType = (TextView)  findViewById(R.id.cooperaction_tvType);
        RlHide= (RelativeLayout) findViewById(R.id.cooperaction_RlHide);
        rlHideinner= (RelativeLayout) findViewById(R.id.cooperaction_RlHideinner);
        etVertical= (EditText) findViewById(R.id.cooperaction_etVertical);
    }

    /**
     * Checks run in form order and stop at the first failure with a toast, copying each text field
     * into its member string as it passes. The referrer must also be non-empty; its toast asks for
     * a placeholder word when there is none.
     */
    private void onSubmit() {
        if(etShopName.getText().toString().equals(""))
        {
            Toast.makeText(CooperationActivity.this, "公司名称不能为空!",  Toast.LENGTH_SHORT).show();
            return;
        }

        companyName = etShopName.getText().toString();
        if(etMobile.getText().toString().equals(""))
        {
            Toast.makeText(CooperationActivity.this, "联系电话不能为空!",  Toast.LENGTH_SHORT).show();
            return;
        }

        contactPhone = etMobile.getText().toString();
        if(etContactTel.getText().toString().equals(""))
        {
            Toast.makeText(CooperationActivity.this, "座机电话不能为空!",  Toast.LENGTH_SHORT).show();
            return;
        }
        company_contactTel = etContactTel.getText().toString();

        if(etAddress.getText().toString().equals(""))
        {
            Toast.makeText(CooperationActivity.this, "联系地址不能为空!",  Toast.LENGTH_SHORT).show();
            return;
        }
        company_located = etAddress.getText().toString();

        if(etVertical.getText().toString().equals(""))
        {
            Toast.makeText(CooperationActivity.this, "如无推荐人，请填无!",  Toast.LENGTH_SHORT).show();
            return;
        }
        shop_vertical = etVertical.getText().toString();
        // cat_id stays "0" until a category button is tapped, even though initcatlist marks the
        // first button as checked.
        if(cat_id.equals("0"))
        {
            Toast.makeText(CooperationActivity.this, "请选择业务!",  Toast.LENGTH_SHORT).show();
            return;
        }
        if(license_fileImg.length()<10)
        {
            Toast.makeText(CooperationActivity.this, "请上传营业执照!",  Toast.LENGTH_SHORT).show();
            return;
        }
        if(tax_fileImg.length()<10)
        {
            Toast.makeText(CooperationActivity.this, "请上传店招!",  Toast.LENGTH_SHORT).show();
            return;
        }
        // All ten values, including both Base64 images, go into one form-style body in this order,
        // and handler receives the reply.
        String parms = String.format("type=business&token=%s&companyName=%s&contactPhone=%s&company_contactTel=%s&company_located=%s&shop_vertical=%s&seller_type=%s&cat_id=%s&license_fileImg=%s&tax_fileImg=%s",
                Global.token,companyName,contactPhone,company_contactTel,company_located,shop_vertical,seller_type,cat_id,license_fileImg,tax_fileImg);
        post(parms, handler);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and initView must run before initListener
        // because the listeners attach to the views it looks up.
        setContentView(R.layout.activity_cooperation);
        super.onCreate(savedInstanceState);
        initView();
        initListener();




    }
    /**
     * Opens the gallery for one image, four per row, with a camera tile and no GIFs. Picked files
     * are copied into the app sandbox and then compressed, and the result callback decodes the
     * final file and routes it by requestCode.
     */
    private void showPicSelect(int requestCode)
    {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setImageSpanCount(4)
                .setSelectionMode(2)
                .isPreviewImage(true)
                .isDisplayCamera(true)
                .setMaxSelectNum(1)
                .isGif(false)//是否选图片或视频旁边的动图
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            // Reports the sandbox copy's path against the original path, so the
                            // picker works on the copy.
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                        // Luban compresses each source, and files under 200 KB are passed through
                        // unchanged. A failed compression reports null for that source.
                        Luban.with(context).load(source)
                                .ignoreBy(200)
                                .setCompressListener(new OnNewCompressListener() {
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
                                            call.onCallback(source, null);
                                        }
                                    }
                                }).launch();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {

                        // Only the first result is read, since at most one image can be picked.
                        // The compressed path is used when compression produced one.
                        LocalMedia media = result.get(0);
                        Bitmap  bitmap = null;
                        if (media.isCompressed()) {
                            bitmap = BitmapFactory.decodeFile(media.getCompressPath());
                        } else {
                            bitmap = BitmapFactory.decodeFile(media.getPath());
                        }
                        // requestCode, captured from the call, picks which field and preview
                        // receive the image. Any other value leaves both untouched.
                        if(requestCode == REQUEST_CODE_LEFT) {
                            license_fileImg = bitmapToString(bitmap);
                            imgID.setImageBitmap(bitmap);
                        }
                        else if(requestCode == REQUEST_CODE_RIGHT)
                        {
                            tax_fileImg = bitmapToString(bitmap);
                            imgShopLogo.setImageBitmap(bitmap) ;
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
    /**
     * Rebuilds the category buttons from a fetched list. Each RadioButton takes its entry's cat_id
     * as view id and cat_alias_name as text, so the click listener reads cat_id back from getId.
     * For example, cat_id "12" gives a button with id 12, and tapping it sets cat_id to "12",
     * copies its label into tvType and hides the overlay. A cat_id that is not an integer throws
     * from parseInt.
     */
    public void initcatlist(List<Map<String, Object>> listdata) {
        rgcatlist.removeAllViews();
        for (int i = 0; i < listdata.size(); i++) {

            // Initial View
            @SuppressLint("InflateParams") View mView = View.inflate(this, R.layout.activity_cooperation_cat_item, null);

            RadioButton rb = mView.findViewById(R.id.cooperaction_rbcatitem);
            rb.setId(Integer.parseInt( listdata.get(i).get("cat_id").toString()));
            rb.setText(listdata.get(i).get("cat_alias_name").toString());

            // The first button is only marked checked; this does not set cat_id or the label.
            if (i == 0) {
                rb.setChecked(true);
            }
            rb.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    // 设置选中的batten 显示
                    RadioButton RbtnT = (RadioButton)v;

                    tvType.setText(RbtnT.getText().toString());
                    RlHide.setVisibility(View.GONE);
                    cat_id = v.getId()+"";
                }
            });
            rgcatlist.addView(mView);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Both image views need read and write external storage. When both are held, the picker
        // opens at once. Otherwise the same code is passed to the permission request, so
        // onPermissionsGranted can later open the picker for the right image.
        switch (v.getId()) {
            case R.id.cooperaction_imgID:
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)&& EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showPicSelect(REQUEST_CODE_LEFT);
                }
                else
                {
                    EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", REQUEST_CODE_LEFT, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case R.id.cooperaction_imgShopLogo:
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)&& EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPicSelect(REQUEST_CODE_RIGHT);
                }
                else
                {
                    {
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", REQUEST_CODE_RIGHT, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                break;
            case R.id.cooperaction_llSubmit:
                onSubmit();
                break;
            case R.id.cooperaction_tvType:
                doChoose();
                break;
            case R.id.cooperaction_RlHideinner:
                RlHide.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    /**
     * Runs after a granted request and opens the picker for the image that asked, keyed by the
     * code passed in onClick.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        if(requestCode == REQUEST_CODE_LEFT)
        {
            showPicSelect(requestCode);
        }
        else if(requestCode == REQUEST_CODE_RIGHT)
            showPicSelect(requestCode);
    }
    /**
     * Only a permanent denial of either storage request shows a toast pointing to settings. An
     * ordinary denial does nothing, and tapping the image again asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Some permissions have been denied
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The user chose never to be asked again
            if (requestCode == REQUEST_CODE_LEFT || requestCode == REQUEST_CODE_RIGHT)
                Toast.makeText(this, "请在设置中打开“存储”权限", Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Passes the system result on to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied above; without this, neither callback runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
