/*
 * Lists the goods of one shop as tappable cards in a pull-to-refresh container, fetched one page
 * at a time. onCreate takes the shop id from the Intent, sets up the refresh and load-more
 * callbacks and asks for page 1. The handler builds a card for each entry of the reply's goods
 * list and appends it to llContent, and opening a card starts ServiceDetailActivity with that
 * card's goods_id. page is shared by the callbacks, the handler and loadData: load-more raises it,
 * refresh resets it to 1, and a failed request lowers it again.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

public class ServiceIndexAllGoodsActivity extends BaseActivity {
    /**
     * Read from the shopId extra and sent as the ru_id parameter.
     */
    private String shopId = "";
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_serviceindex_allgoods);
        super.onCreate(savedInstanceState);
        Intent localIntent = getIntent();
        // When the extra is missing, a toast is shown and the activity finishes, returning before
        // any view setup or request.
        if(localIntent.hasExtra("shopId")){
            this.shopId = localIntent.getStringExtra("shopId");
        }else{
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
        loadData();
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout)findViewById(R.id.serviceallgoods_pcfContent);
        llContent = (LinearLayout)findViewById(R.id.serviceallgoods_llContent);
        llContent.removeAllViews();
        // Each callback defers its work by one second and drops it if the activity is finishing.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        pcfContent.refreshComplete();
                        // The next page's cards are appended below the existing ones.
                        page += 1;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if(llContent != null){
                            // Clearing the cards before resetting page to 1 keeps the first page
                            // from being shown twice.
                            llContent.removeAllViews();
                        }
                        page = 1;
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh can start only while the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is dismissed for success and failure alike.
            hideProgress();

            switch(msg.what){
                case 1:
                    Map<String,Object> result = JsonUtil.Json2Map(msg.obj.toString());
                    if(result.containsKey("goods")){
                        List<Map<String,Object>> goodslist = JsonUtil.GetMapList(result.get("goods").toString());
                        for(int i=0;i<goodslist.size();i++){
                            // Cards are inflated without a parent and only get layout params when
                            // added to llContent.
                            View goodsItem = View.inflate(ServiceIndexAllGoodsActivity.this, R.layout.layout_service_index_item,null);
                            RecyclerImageView imgGood = (RecyclerImageView)goodsItem.findViewById(R.id.serviceItem_imgGood);
                            TextView tvGoodName = (TextView)goodsItem.findViewById(R.id.serviceItem_tvGoodName);
                            TextView tvPrice = (TextView)goodsItem.findViewById(R.id.serviceItem_tvPrice);
                            TextView tvSaledQty = (TextView)goodsItem.findViewById(R.id.serviceItem_tvSaledQty);
                            TextView tvServiceDesc = (TextView)goodsItem.findViewById(R.id.serviceItem_tvServiceDesc);
                            LinearLayout llEarn=(LinearLayout)goodsItem.findViewById(R.id.llEarn);
                            TextView tvEarn=(TextView)goodsItem.findViewById(R.id.tvEarn);
                            // The earnings row is visible only when Global.isMarketer is "1", so
                            // it is hidden for every other value.
                            llEarn.setVisibility(Global.isMarketer.equals("1")?View.VISIBLE:View.GONE);
                            if(goodslist.get(i).containsKey("commission")){
                                tvEarn.setText("¥"+goodslist.get(i).get("commission").toString());
                            }
                            if(goodslist.get(i).containsKey("goods_thumb")){
                                // NO_CACHE and NO_STORE make Picasso neither read the thumbnail
                                // from its memory cache nor keep it there after decoding.
                                Picasso.get().load(ImageUtil.initUrl(goodslist.get(i).get("goods_thumb").toString())).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.default_150).into(imgGood);
                            }
                            if(goodslist.get(i).containsKey("goods_brief")){
                                tvServiceDesc.setText(goodslist.get(i).get("goods_brief").toString());
                            }
                            if(goodslist.get(i).containsKey("goods_id")){
                                // The goods id stored as the tag is what the click listener sends
                                // on to the detail screen.
                                goodsItem.setTag(goodslist.get(i).get("goods_id").toString());
                            }
                            // A group_status of "1" shows the group_buying price and any other
                            // value shows shop_price; when group_status is absent no price is set.
                            if(goodslist.get(i).containsKey("group_status")){
                                if(goodslist.get(i).get("group_status").toString().equals("1")){
                                    if(goodslist.get(i).containsKey("group_buying"))
                                        tvPrice.setText("¥"+goodslist.get(i).get("group_buying").toString());
                                }else{
                                    if(goodslist.get(i).containsKey("shop_price"))
                                        tvPrice.setText("¥"+goodslist.get(i).get("shop_price").toString());
                                }
                            }
                            if (goodslist.get(i).containsKey("number"))
                                tvSaledQty.setText("已售:"+goodslist.get(i).get("number").toString());
                            if(goodslist.get(i).containsKey("goods_name")){
                                tvGoodName.setText(goodslist.get(i).get("goods_name").toString());
                            }
                            // The listener reads the id from the clicked view's tag, so one
                            // listener shape serves every card.
                            goodsItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent localIntent = new Intent();
                                    localIntent.setClass(ServiceIndexAllGoodsActivity.this, ServiceDetailActivity.class)
                                            .putExtra("goods_id", v.getTag().toString());
                                    ServiceIndexAllGoodsActivity.this.startActivity(localIntent);
                                }
                            });

                            llContent.addView(goodsItem);
                        }
                    }
                    break;
                case 2:
                    // On failure page steps back by one but not below 1, so a retried load-more
                    // asks for the page that failed.
                    if(page > 1){
                        page -= 1;
                    }
                    Toast.makeText(ServiceIndexAllGoodsActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData(){
        // Sends the allgoods request type with the current page and shop id as ru_id.
        post("type=allgoods&page=" + page + "&ru_id=" + shopId,handler);

    }

}
