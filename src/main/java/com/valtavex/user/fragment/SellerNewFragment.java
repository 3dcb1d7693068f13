/*
 * Shows one seller's goods in a grid that loads page by page through the base class's post call,
 * with pull-down refresh and pull-up load more. onCreateView inflates the layout once, reads the
 * seller id from the hosting SellerIndexActivity and requests page 1; later calls hand back the
 * same root view without reloading. Each reply reaches the handler, which appends the returned
 * goods to datalist and then either builds the grid adapter or notifies it. A failure reply is
 * toasted and steps the page back. The refresh path resets page and datalist before reloading, and
 * onResume sizes a top spacer from a height value held by the activity.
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

public class SellerNewFragment extends BaseFragment {

    /**
     * Inflated once and kept for the fragment's life, so the grid and the goods already loaded
     * survive when onCreateView is called again.
     */
    private View root;
    private GridView gridViewGoods;
    private PtrClassicFrameLayout pcfScroll;//刷新控件
    private LinearLayout llNoData;//无数据界面
    private String sel;

    private String shop_id;
    private String status;
    /**
     * Backing list shared by the adapter and getView. Each page is appended to it, and only the
     * pull-down refresh clears it.
     */
    private List<Map<String, Object>> datalist = new ArrayList<>();
    /**
     * Current page number: initView sets it to 1, load more raises it before the request, and a
     * failure reply lowers it again when it is above 1.
     */
    private int page = 0;

    private View vNewTop;
    private LinearLayout.LayoutParams lpvNewTop;

    /**
     * Receives the reply of post on the main thread: what 1 carries the JSON text of a page and
     * what 2 a message to show. The getActivity check drops replies that arrive after the fragment
     * has left its activity, before any view is touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(getActivity() == null){
                return;
            }

            switch (msg.what) {
                case 2:
                    // A failed load more undoes its increment so the next pull asks for the same
                    // page again. For example, a failure on page 3 leaves page 2, and the next
                    // pull asks for page 3 again. Page 1 is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    Toast toast = Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 1:
                    Map map = JsonUtil.Json2Map(msg.obj.toString());

                    // Without a count_goods key the no-data view is shown and the grid keeps what
                    // it already has. The check runs for every page, not only the first.
                    if(!map.containsKey("count_goods"))
                    {
                        llNoData.setVisibility(View.VISIBLE);
                        return;
                    }
                    llNoData.setVisibility(View.GONE);

                    List<Map<String, Object>> goods = JsonUtil.GetMapList(map.get("count_goods").toString());

                    for (int i = 0; i < goods.size(); i++) {
                        datalist.add(goods.get(i));
                    }

                    // With nothing collected so far no adapter is built, so an empty first page
                    // leaves the grid without an adapter until a later reply brings goods.
                    if(datalist.size() == 0){
                        return;
                    }

                    // The adapter is built for the first page and notified for later ones. The from
                    // and to arrays are empty, so SimpleAdapter binds nothing itself and getView
                    // fills each field by hand from the shared datalist.
                    if(gridViewGoods.getAdapter() != null){
                        ((SimpleAdapter) gridViewGoods.getAdapter()).notifyDataSetChanged();
                        break;
                    }
                    final SimpleAdapter adapter = new SimpleAdapter(getContext(), datalist, R.layout.layout_seller_good_item, new String[]{}, new int[]{}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // The item comes from datalist, the same list given to the adapter, so
                            // rows appended by later pages are read here after
                            // notifyDataSetChanged.
                            final Map item = datalist.get(position);
                            // super.getView inflates a new item layout or reuses convertView.
                            // Because no from/to mapping is given, the views below are filled only
                            // by this method.
                            View view = super.getView(position, convertView, parent);
                            TextView tvMarketPrice = (TextView) view.findViewById(R.id.sellerGoodItem_tvMarketPrice);//市场价
                            TextView tvShopPrice = (TextView) view.findViewById(R.id.sellerGoodItem_tvShopPrice);//商品价格
                            ImageView imgGood = (ImageView) view.findViewById(R.id.sellerGoodItem_imgGood);
                            LinearLayout llEarn = (LinearLayout) view.findViewById(R.id.llEarn);
                            TextView tvEarn = (TextView) view.findViewById(R.id.tvEarn);
                            TextView tvStatePin = (TextView) view.findViewById(R.id.sellerIndex_tvStatePin);

                            // group_status 1 marks a group-buy item: the marker label is shown and
                            // the price text comes from group_buying. Any other status hides the
                            // marker and uses shop_price. Without group_status the price text is
                            // not set here.
                            if(item.containsKey("group_status")){
                                String status = item.get("group_status").toString();
                                if(status.equals("1")){
                                    tvStatePin.setVisibility(View.VISIBLE);

                                    if(item.containsKey("group_buying")){
                                        String grouPrice = item.get("group_buying").toString();
                                        tvShopPrice.setText("¥" + grouPrice);
                                    }
                                        }
                                    else
                                {
                                    tvStatePin.setVisibility(View.GONE);


                                    if(item.containsKey("shop_price")) {
                                        String shop_price = item.get("shop_price").toString();
                                        tvShopPrice.setText("¥" + shop_price);
                                    }
                                }
                            }

                            if (item.containsKey("goods_name")) {
                                TextView tvGoodName = (TextView) view.findViewById(R.id.sellerGoodItem_tvGoodName);
                             // When is_official_platform is 1 the name gets a seven-character
                             // prefix of two spaces, a two-character label and three spaces. The
                             // span from 0 to 6 covers all of it but the last space, which keeps
                             // the badge apart from the name. Red, white and an 8sp size are
                             // passed to RoundBackgroundColorSpan.
                             if (item.containsKey("is_official_platform")){
                                 if (item.get("is_official_platform").toString().equals("1")) {
                                        Spannable span = new SpannableString("  自营   " + item.get("goods_name").toString());
                                        span.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(getContext(), 8)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        tvGoodName.setText(span);
                                    }
                                    else {
                                        tvGoodName.setText(item.get("goods_name").toString());
                                    }
                             }
                              else {
                                     tvGoodName.setText(item.get("goods_name").toString());
                                 }
                            }
                            // When Global.isMarketer is "1" the market price is hidden and the
                            // commission area is shown. For other users the market price line is
                            // shown only when market_price is present.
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
                                    // setFlags adds strike-through to the paint's existing flags.
                                    tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                            }


                            if (item.containsKey("goods_img")) {
                                final String imgurl = item.get("goods_img").toString();
                                // Picasso loads the URL built by ImageUtil.initUrl, scales it to
                                // the view size with a centre crop and decodes it as RGB_565. It
                                // shows default_150 until the image arrives.
                                Picasso.get()
                                        .load(ImageUtil.initUrl(imgurl))//服务器图片url
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)//设置色彩显示模式
                                        .placeholder(R.drawable.default_150)
                                        .into(imgGood);
                            }

                            // The listener is set again on every bind and cleared when goods_id is
                            // absent, so a reused item view never opens the detail page of the
                            // item it showed before.
                            if (item.containsKey("goods_id")) {
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), TuanGoodDetailActivity.class)
                                                .putExtra("goods_id", item.get("goods_id").toString());
                                        startActivity(intent);
                                    }
                                });

                            } else {
                                view.setOnClickListener(null);
                            }

                            return view;
                        }
                    };

                    gridViewGoods.setAdapter(adapter);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Finds the grid, refresh layout and no-data view, then fixes the request fields: the seller
     * id read from the hosting activity, status "2" and page 1. The cast means the fragment has to
     * be shown inside SellerIndexActivity.
     */
    private void initView(View view) {
        gridViewGoods = (GridView) view.findViewById(R.id.sellerNew_gridViewGoods);
        pcfScroll = (PtrClassicFrameLayout) view.findViewById(R.id.sellerNew_pcfScroll);
        llNoData = (LinearLayout) view.findViewById(R.id.sellerNew_llNoData);

        shop_id = ((SellerIndexActivity) getContext()).sellerId;
        status = "2";
        page = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call builds the views, sets up refresh and starts the first load. Later calls
        // detach the kept root from its old parent, because a view can have only one parent, and
        // return it without reloading.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_seller_new, container, false);
            initView(root);
            initRefresh();
            loadData();
        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        // onResume can run many times, so the spacer view and its layout params are looked up once
        // and then reused.
        if(vNewTop == null){
            vNewTop = root.findViewById(R.id.sellerNew_vNewTop);
        }

        if(lpvNewTop == null){
            lpvNewTop = (LinearLayout.LayoutParams)vNewTop.getLayoutParams();
        }

        // The height is read again on every resume, so a change in the activity's
        // fragmentTopViewHeightVal is applied when the fragment comes back into view.
        lpvNewTop.height = ((SellerIndexActivity)getActivity()).fragmentTopViewHeightVal;
        vNewTop.setLayoutParams(lpvNewTop);

        super.onResume();
    }

    private void initRefresh() {
        // PtrDefaultHandler2 gives the same layout both a pull-down refresh and a pull-up load
        // more.
        pcfScroll.setPtrHandler(new PtrDefaultHandler2(pcfScroll) {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                if(getActivity() == null){
                    return;
                }

                // Clearing the list and notifying the adapter before the request empties the grid
                // at once, and the reply then fills it from page 1. refreshComplete runs right
                // after the request is sent, not when the reply arrives.
                page = 1;
                datalist.clear();
                if(gridViewGoods.getAdapter() != null){
                    ((SimpleAdapter) gridViewGoods.getAdapter()).notifyDataSetChanged();
                }
                loadData();
                pcfScroll.refreshComplete();
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout ptrFrameLayout) {
                // Load more waits 1000 ms, ends the footer animation and then asks for the next
                // page. The handler appends that page to datalist.
                pcfScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null){
                            return;
                        }

                        pcfScroll.refreshComplete();
                        page += 1;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down refresh is allowed only when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Builds the request body: the seller id as ru_id, the fixed status, sel as goods, and the
     * current page. The reply goes to handler.
     */
    private void loadData() {
        String param = "";
        param += "type=sellerindex";
        param += "&ru_id=" + shop_id;
        param += "&status=" + status;
        param += "&goods=" + sel;
        param += "&page=" + page;

        super.post(param, handler);
    }

}
