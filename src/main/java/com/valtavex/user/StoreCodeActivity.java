/*
 * Shows a store's name, QR code image and round logo from three intent extras. Each image URL goes
 * through ImageUtil.initUrl before Picasso loads it, and the back button is the only click
 * handled.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

/**
 * 店铺二维码：显示店铺logo、店名和服务端给出的二维码图片
 */
public class StoreCodeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgCode, imgLogo;
    private TextView tvStoreName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_code);
        Intent intent = getIntent();
        // All three extras are required; if any one is missing, the screen closes before any views
        // are looked up, so nothing below runs.
        if (!intent.hasExtra("storeCode") || !intent.hasExtra("storeName") || !intent.hasExtra("storeLogo")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imgBack = (ImageView) findViewById(R.id.storeCode_imgBack);
        imgCode = (ImageView) findViewById(R.id.storeCode_imgCode);
        imgLogo = (ImageView) findViewById(R.id.storeCode_imgLogo);
        tvStoreName = (TextView) findViewById(R.id.storeCode_tvStoreName);
        imgBack.setOnClickListener(this);

        // The QR code below uses RGB_565, which stores two bytes per pixel instead of four, and
        // centerInside, so the whole code stays visible. The logo is cropped to fill its view and
        // then made circular.
        tvStoreName.setText(intent.getStringExtra("storeName"));
        //二维码
        Picasso.get().load(ImageUtil.initUrl(intent.getStringExtra("storeCode")))
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .placeholder(R.drawable.default_150)
                .into(imgCode);
        //店铺logo
        Picasso.get().load(ImageUtil.initUrl(intent.getStringExtra("storeLogo")))
                .transform(new ImageCircleTransformUtil())
                .fit().centerCrop()
                .placeholder(R.drawable.default_150_c)
                .into(imgLogo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.storeCode_imgBack:
                finish();
                break;
        }
    }
}
