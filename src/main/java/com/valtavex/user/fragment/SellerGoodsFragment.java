/*
 * Shows one seller's goods in a pull-to-refresh grid, requesting them page by page and appending
 * each page to a single shared list. onCreateView inflates the layout only once, then finds the
 * views, installs the refresh handler and sends the first request, in that order. Pulling down
 * resets to page 1 and clears the list before requesting again; pulling up waits one second, then
 * asks for the next page. Requests are posted with the handler. On message 1 it appends the goods
 * and sets or notifies the grid adapter; on message 2 it rolls the page back and shows the message
 * text.
 */
package com.valtavex.user.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.SellerIndexActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SellerGoodsFragment extends BaseFragment{

    //控件区
    private PtrClassicFrameLayout pcfScroll;
    private GridView gridViewGoods;
    /**
     * Cached after the first inflation, so later onCreateView calls return the same view with its
     * loaded grid instead of rebuilding it and fetching again.
     */
    private View root;

    /**
     * Holds goods from every page loaded so far; the adapter reads this same list, so clearing or
     * appending here changes the grid once it is notified.
     */
    private List<Map<String,Object>> datalist=new ArrayList<>();
    private String shop_id;
    /**
     * Sent as the status and goods query parameters; nothing in this class changes either value.
     */
    private String status="1";
    private String sel="1";
    /**
     * 1-based page number. Pull-up increments it, pull-down resets it, and a failure decrements it
     * only when above 1, so it never falls below 1.
     */
    private int page=1;

    private void initView(View view){

        gridViewGoods=(GridView) view.findViewById(R.id.sellerGoods_gridViewGoods);
        pcfScroll=(PtrClassicFrameLayout) view.findViewById(R.id.sellerGoods_pcfScroll);
        // Casts the host context, so the fragment must sit in SellerIndexActivity or this throws
        // ClassCastException; shop_id is read once, before any request uses it.
        shop_id=((SellerIndexActivity)getContext()).sellerId;
    }

    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(root!=null){
            // A reused root is detached from its previous parent first, because an Android view
            // may have only one parent and the new container could not take it otherwise.
            ViewGroup parent=(ViewGroup)root.getParent();
            if(parent!=null){
                parent.removeView(root);
            }
        }
        else{
            root=inflater.inflate(R.layout.fragment_seller_goods,container,false);
            // initView must run first: initRefresh needs pcfScroll and loadData needs shop_id,
            // both assigned there.
            initView(root);
            initRefresh();
            loadData();
        }
        return root;
    }

    /**
     * 初始化刷新组件
     */
    private void initRefresh(){
        pcfScroll.setPtrHandler(new PtrDefaultHandler2(pcfScroll) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Skips the refresh once the fragment has left its activity, since the response
                // would have no context to show in.
                if (getActivity() == null) {
                    return;
                }
                // Resetting the page and emptying the list before the request makes the response
                // rebuild the grid from page 1; refreshComplete runs at once, so the header closes
                // before the data arrives.
                page=1;
                datalist.clear();
                loadData();
                pcfScroll.refreshComplete();
            }

            @Override
            public void onLoadMoreBegin(final PtrFrameLayout frame) {
                // After a one-second delay the footer is closed and the page advanced before
                // requesting. For example, with page 2 loaded the request asks for page 3.
                pcfScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        pcfScroll.refreshComplete();
                        page++;
                        loadData();
                    }
                }, 1000);

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the content view reports it can be pulled down,
                // as decided by the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }


        });
    }

    /**
     * 请求服务器数据
     */
    private void loadData(){
        // Builds the query by plain concatenation. With shop_id "12" and page 3 it reads
        // type=sellerindex&ru_id=12&status=1&goods=1&page=3&token= followed by Global.token.
        post("type=sellerindex&ru_id="+shop_id+"&status="+status+"&goods="+sel+"&page="+page+"&token="+Global.token, handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden before the attachment check, so it is dismissed
            // even when the result is then dropped.
            hideProgress();
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Message 1 carries the JSON response text in msg.obj.
                    Map<String,Object> data= JsonUtil.Json2Map(msg.obj.toString());
                    //判读是否为空
                    if (data.containsKey("count_goods")){
                        // New goods are appended after those already held, keeping server order.
                        // If count_goods is absent, the grid is left as it was.
                        List<Map<String,Object>> list=JsonUtil.GetMapList(data.get("count_goods").toString());
                        for (int i=0;i<list.size();i++) {
                            datalist.add(list.get(i));
                        }
                        // When nothing has accumulated, no adapter is set and the grid is
                        // emptied, as the old adapter's list was cleared under it.
                        if(datalist.size()==0){
                            gridViewGoods.setAdapter(null);
                            return;
                        }
                        // Empty from/to arrays mean SimpleAdapter binds nothing itself, so every
                        // field is filled in getView. The adapter is built over the accumulated
                        // list for the first response and notified after later ones.
                        SimpleAdapter adapter=new SimpleAdapter(getContext(),datalist, R.layout.layout_seller_good_item, new String[]{}, new int[]{}){
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Reads the row straight from datalist, the same list the adapter
                                // counts, so positions line up.
                                final Map<String, Object> item = datalist.get(position);
                                View v = super.getView(position, convertView, parent);
                                TextView tvShopPrice = (TextView) v.findViewById(R.id.sellerGoodItem_tvShopPrice);
                                TextView tvMarketPrice = (TextView) v.findViewById(R.id.sellerGoodItem_tvMarketPrice);
                                LinearLayout llEarn = (LinearLayout) v.findViewById(R.id.llEarn);
                                TextView tvEarn = (TextView) v.findViewById(R.id.tvEarn);
                                TextView tvStatePin = (TextView) v.findViewById(R.id.sellerIndex_tvStatePin);

                                //判断是否有拼团
                                if (item.containsKey("group_status")) {
                                    if (item.get("group_status").toString().equals("1")) {
                                        tvStatePin.setVisibility(View.VISIBLE);
                                        if (item.containsKey("group_buying")) {
                                            tvShopPrice.setText("¥" + item.get("group_buying").toString());
                                        }
                                    }
                                    else {
                                        tvStatePin.setVisibility(View.GONE);
                                        if (item.containsKey("shop_price")) {
                                            tvShopPrice.setText("¥" + item.get("shop_price").toString());
                                        }
                                    }
                                }
                                //判断是否有产品标题
                                if (item.containsKey("goods_name")) {
                                    TextView tvGoodName = (TextView) v.findViewById(R.id.sellerGoodItem_tvGoodName);
                                    if (item.containsKey("is_official_platform") && item.get("is_official_platform").toString().equals("1")) {
                                        // The prefix is two spaces, the two-character label, then
                                        // three spaces, seven characters in all. The span over 0–6
                                        // covers the first six, so the last space separates the
                                        // badge from the name.
                                        SpannableString spannableString = new SpannableString("  自营   " + item.get("goods_name").toString());
                                        // Drawn by RoundBackgroundColorSpan with the two parsed
                                        // colours and an 8sp value converted to pixels.
                                        spannableString.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(getContext(), 8)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        tvGoodName.setText(spannableString);
                                    } else {
                                        tvGoodName.setText(item.get("goods_name").toString());
                                    }
                                }
                                // Marketers see the commission in place of the struck-through
                                // market price.
                                if (Global.isMarketer.equals("1")) {
                                    tvMarketPrice.setVisibility(View.GONE);
                                    llEarn.setVisibility(View.VISIBLE);
                                    if (item.containsKey("commission")) {
                                        tvEarn.setText(item.get("commission").toString());
                                    }
                                } else {
                                    if (item.containsKey("market_price")) {
                                        llEarn.setVisibility(View.GONE);
                                        tvMarketPrice.setVisibility(View.VISIBLE);
                                        tvMarketPrice.setText("原价:¥" + item.get("market_price").toString());
                                        // The strike flag is OR-ed into the current paint flags,
                                        // so flags already set stay in place.
                                        tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    }
                                }

                                if (item.containsKey("goods_img")) {
                                    ImageView imgGood = (ImageView) v.findViewById(R.id.sellerGoodItem_imgGood);
                                    // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888,
                                    // halving bitmap memory; the placeholder shows until the image
                                    // loads.
                                    Picasso.get().load(ImageUtil.initUrl(item.get("goods_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);
                                }

                                if (item.containsKey("goods_id")) {
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(getContext(), TuanGoodDetailActivity.class).putExtra("goods_id", item.get("goods_id").toString());
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    // Clears any listener left on a reused row, so tapping a good
                                    // without goods_id does not open the previous row's item.
                                    v.setOnClickListener(null);
                                }

                                return v;
                            }
                        };
                        // A fresh adapter is built on every response but kept only when the grid
                        // has none. A later response notifies the existing adapter, which already
                        // holds datalist, so it shows the appended goods. After setAdapter(null),
                        // the next non-empty response installs a new one.
                        if (gridViewGoods.getAdapter() instanceof BaseAdapter) {
                            ((BaseAdapter) gridViewGoods.getAdapter()).notifyDataSetChanged();
                        } else {
                            gridViewGoods.setAdapter(adapter);
                        }
                    }
                    break;
                case 2:
                    // Rolling the page back makes the next pull-up ask for the same page again;
                    // page 1 is left as it is.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };
}
