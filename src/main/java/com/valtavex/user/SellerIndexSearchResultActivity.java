/*
 * Shows the goods found by an in-shop search. The whole server reply arrives as the "data" intent
 * extra and is parsed into a map; its "goods" entry becomes the list behind a grid. Each cell
 * shows the name, thumbnail and a price that depends on the group-buy status. Marketers see a
 * commission where other users see a struck-through market price. Tapping a cell with a goods_id
 * opens TuanGoodDetailActivity for that item.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.MyGridView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class SellerIndexSearchResultActivity extends BaseActivity {
    private MyGridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_seller_index_search_result);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!intent.hasExtra("data")) {
            Toast.makeText(SellerIndexSearchResultActivity.this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
        }
        // The "data" extra is the reply string passed on by SellerIndexActivity's searchHandler.
        // Without a "goods" key the grid is left with no adapter.
        Map<String, Object> map = JsonUtil.Json2Map(intent.getStringExtra("data"));
        gridView = (MyGridView) findViewById(R.id.sellerIndexSearchResult_gridView);
        if (map.containsKey("goods")) {
            loadGoods(JsonUtil.GetMapList(map.get("goods").toString()));
        }
    }

    // 加载商品
    private void loadGoods(final List<Map<String, Object>> goodsList) {
        // SimpleAdapter binds the goods name; every other field is filled in getView below.
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                SellerIndexSearchResultActivity.this, goodsList,
                R.layout.layout_seller_good_item, new String[]{"goods_name"}, new int[]{R.id.sellerGoodItem_tvGoodName}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView recycles convertView and fills the goods name. Each field below is
                // set only when its key is present, so the layout's own text shows when a key is
                // missing.
                View view = super.getView(position, convertView, parent);
                final Map<String, Object> item = goodsList.get(position);
                TextView tvMarketPrice = view.findViewById(R.id.sellerGoodItem_tvMarketPrice);
                TextView tvShopPrice = view.findViewById(R.id.sellerGoodItem_tvShopPrice);
                TextView tvStatePin = view.findViewById(R.id.sellerIndex_tvStatePin);
                TextView tvEarn = view.findViewById(R.id.tvEarn);
                LinearLayout llEarn = view.findViewById(R.id.llEarn);

                // When group_status is "1", the pin label and the group_buying price are shown.
                // Any other value hides the label and shows shop_price instead.
                if (item.containsKey("group_status")) {
                    if (item.get("group_status").toString().equals("1")) {
                        tvStatePin.setVisibility(View.VISIBLE);
                        if (item.containsKey("group_buying"))
                            tvShopPrice.setText("¥" + item.get("group_buying").toString());
                    } else {
                        tvStatePin.setVisibility(View.GONE);
                        if (item.containsKey("shop_price"))
                            tvShopPrice.setText("¥" + item.get("shop_price").toString());
                    }
                }
                // For marketers, an item with a commission shows the earning row in place of the
                // market price. An item without one shows the market price view and no earning
                // row.
                if ("1".equals(Global.isMarketer)) {
                    if (item.containsKey("commission")) {
                        llEarn.setVisibility(View.VISIBLE);
                        tvEarn.setText(item.get("commission").toString());
                        tvMarketPrice.setVisibility(View.GONE);
                    } else {
                        llEarn.setVisibility(View.GONE);
                        tvMarketPrice.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (item.containsKey("market_price")) {
                        tvMarketPrice.setText("¥" + item.get("market_price").toString());
                        // Adding STRIKE_THRU_TEXT_FLAG to the existing paint flags draws a line
                        // through the old price while keeping its other flags.
                        tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                    }
                }


                if (item.containsKey("goods_thumb")) {
                    ImageView imgGood = view.findViewById(R.id.sellerGoodItem_imgGood);
                    Picasso.get().load(ImageUtil.initUrl(item.get("goods_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);
                }



                // The listener is cleared when an item has no goods_id. A recycled cell would
                // otherwise keep the previous item's click target.
                if (item.containsKey("goods_id")) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(SellerIndexSearchResultActivity.this, TuanGoodDetailActivity.class).putExtra("goods_id", item.get("goods_id").toString());
                            startActivity(intent);
                        }
                    });
                } else {
                    view.setOnClickListener(null);
                }
                return view;
            }
        };
        gridView.setAdapter(simpleAdapter);
    }
}
