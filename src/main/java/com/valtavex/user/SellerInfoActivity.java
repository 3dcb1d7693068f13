/*
 * Shows a seller's shop profile: name, logo, intro, start date, an official-platform badge, and
 * the counts of followers, all goods, new goods and promoted goods. onCreate requires the
 * "sellerId" extra and then requests the shop details. The handler fills the views from the nested
 * "goods_member" and "goodsmsg" maps. It also stores the shop code, name and logo, which the
 * QR-code row later passes to StoreCodeActivity. The row does nothing useful until a reply has
 * supplied a shop code.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class SellerInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvFavQty, tvAllGoodQty, tvNewGood, tvPromotGoodQty, tvShopIntro, tvShopName, tvCreateTime, tvZiYing;
    private ImageView imgShopLogo;
    private RelativeLayout rlCode;
    /**
     * The three store fields start as empty strings, so onClick can test storeCode with equals
     * without a null check.
     */
    private String sellerId = "";
    private String storeCode = "";
    private String storeName = "";
    private String storeLogo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_seller_info);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // No seller id means there is no shop to load. The screen closes, and the return keeps the
        // views and the request from being set up.
        if (!intent.hasExtra("sellerId")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        sellerId = intent.getStringExtra("sellerId");
        initView();
        initListener();
        loadData();

    }

    private void initView() {
        rlCode = (RelativeLayout) findViewById(R.id.sellerInfo_rlCode);

        imgShopLogo = (ImageView) findViewById(R.id.sellerInfo_imgShopLogo);
        tvShopName = (TextView) findViewById(R.id.sellerInfo_tvShopName);
        tvFavQty = (TextView) findViewById(R.id.sellerInfo_tvFavQty);
        tvAllGoodQty = (TextView) findViewById(R.id.sellerInfo_tvAllGoodQty);
        tvNewGood = (TextView) findViewById(R.id.sellerInfo_tvNewGood);
        tvPromotGoodQty = (TextView) findViewById(R.id.sellerInfo_tvPromotGoodQty);
        tvShopIntro = (TextView) findViewById(R.id.sellerInfo_tvShopIntro);
        tvCreateTime = (TextView) findViewById(R.id.sellerInfo_tvCreateTime);
        tvZiYing = (TextView) findViewById(R.id.sellerInfo_tvZiYing);
    }

    private void initListener() {
        rlCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sellerInfo_rlCode:
                // storeCode stays empty until a successful reply with a "shopcode" key arrives.
                // Tapping before that, or after a failed load, only shows a toast.
                if (storeCode.equals("")) {
                    Toast.makeText(this, "没有加载到二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, StoreCodeActivity.class)
                        .putExtra("storeCode", storeCode)
                        .putExtra("storeName", storeName)
                        .putExtra("storeLogo", storeLogo);
                startActivity(intent);
                break;
        }
    }

    private void loadData() {
        // The reply goes to handler: what 1 carries the shop detail data and what 2 carries a
        // message to show.
        post("type=shopdetail&ru_id=" + sellerId, handler);
    }

    Handler handler = new Handler() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Only the keys present in the reply are applied, so any view whose key is
                    // missing keeps its layout text.
                    Map<String, Object> mapdata = JsonUtil.Json2Map(msg.obj.toString());
                    if (mapdata.containsKey("shopcode")) {
                        storeCode = mapdata.get("shopcode").toString();
                    }

                    if (mapdata.containsKey("goods_member")) {
                        // goods_member holds the four counters, parsed from its own string form as
                        // a nested map.
                        Map<String, Object> goods_member = JsonUtil.Json2Map(mapdata.get("goods_member").toString());
                        if (goods_member.containsKey("count_gaze")) {
                            tvFavQty.setText(goods_member.get("count_gaze").toString());
                        }
                        if (goods_member.containsKey("count_goods")) {
                            tvAllGoodQty.setText(goods_member.get("count_goods").toString());
                        }
                        if (goods_member.containsKey("goods_new")) {
                            tvNewGood.setText(goods_member.get("goods_new").toString());
                        }
                        if (goods_member.containsKey("goods_promoto")) {
                            tvPromotGoodQty.setText(goods_member.get("goods_promoto").toString());
                        }
                    }

                    if (mapdata.containsKey("goodsmsg")) {
                        Map<String, Object> goodsmsg = JsonUtil.Json2Map(mapdata.get("goodsmsg").toString());
                        if (goodsmsg.containsKey("shop_name")) {
                            storeName = goodsmsg.get("shop_name").toString();
                            tvShopName.setText(goodsmsg.get("shop_name").toString());
                            // The badge is checked only when shop_name is present. It is made
                            // visible for "1" and is never hidden again here.
                            if (goodsmsg.containsKey("is_official_platform")) {
                                if (goodsmsg.get("is_official_platform").toString().equals("1")) {
                                    tvZiYing.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                        if (goodsmsg.containsKey("shop_logo")) {
                            Picasso.get().load(ImageUtil.initUrl(goodsmsg.get("shop_logo").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgShopLogo);
                            // The raw logo path is stored, not the URL built by ImageUtil.initUrl,
                            // and it is passed on as-is to StoreCodeActivity.
                            storeLogo = goodsmsg.get("shop_logo").toString();
                        }
                        if (goodsmsg.containsKey("street_desc")) {
                            tvShopIntro.setText(goodsmsg.get("street_desc").toString());
                        }
                        if (goodsmsg.containsKey("shop_expireDateStart")) {
                            tvCreateTime.setText(goodsmsg.get("shop_expireDateStart").toString());
                        }
                    }
                    break;
                case 2:
                    Toast.makeText(SellerInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
