/*
 * Shows a shop's home page inside SellerIndexActivity: one post fetches the shop details and a
 * page of goods, the shop part fills the host activity's header views and share model, and the
 * goods are shown in a grid. The sort buttons, pull-to-refresh and load-more all change the shared
 * fields sel and page and then call loadData. Its reply reaches handler, which appends the goods
 * to datalist and rebuilds the grid adapter. The favourite button posts add or cancel requests
 * whose replies update isCollect, collectNum and the icon. Scrolling resizes and recolours the
 * host's header.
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
import com.valtavex.user.LoginActivity;
import com.valtavex.user.R;
import com.valtavex.user.SellerIndexActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by SellerIndexActivity, since several methods cast getActivity() or getContext()
 * to it and look up its header views by id.
 */
public class SellerHomeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated once and kept across onCreateView calls, so the views and loaded goods survive when
     * the fragment's view is recreated.
     */
    private View root;

    private ImageView imgPriceSort;
    private GridView gridViewGoods;
    /**
     * The fields from imgSellerBg down to tvPlatfrom, and llFav, belong to the host activity's
     * layout, not to this fragment's root.
     */
    private ImageView imgSellerBg;
    private ImageView imgLogo;
    private TextView tvTui;
    private TextView tvSalesVolume;
    private TextView tvNew;
    private TextView tvPrice;
    private LinearLayout llFav;
    private ImageView imgFav;
    private TextView tvFavQty;
    private TextView tvSellerName;
    private TextView tvPlatfrom;
    //排序：5 推荐 6：销量 7：最新 8：价格降序 9：价格升序
    private String sel;
    /**
     * Sent as the status parameter; initView sets it to "0" and nothing here changes it.
     */
    private String status;
    /**
     * Seller id read from the host activity and sent as ru_id in every request.
     */
    private String shop_id;
    private ObservableScrollView svmain;//滚动视图

    private PtrClassicFrameLayout pcfScroll;//刷新视图
    /**
     * Goods gathered across all loaded pages; each reply appends to it and the adapter reads it
     * directly, so clearing it before a reload is what makes a first-page reply replace the grid
     * instead of extending it.
     */
    private List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
    /**
     * Starts at 1 once initView runs; load-more raises it and a failed load lowers it again.
     */
    private int page = 0;//页数
    /**
     * True means the next price tap switches to ascending (sel 9); see dosel.
     */
    private boolean priceDesc = true;
    /**
     * Follower count shown in tvFavQty; seeded from count_gaze and then adjusted locally after
     * each add or cancel reply instead of being fetched again.
     */
    private int collectNum = 0;
    private Boolean isCollect = false;

    /*
     加载数据
     */
    private void loadData() {
        // Every request carries the current shop, sort code and page, so callers must set sel and
        // page before calling; the reply is handed to handler.
        String param = "type=sellerindex&ru_id=" + shop_id + "&status=" + status + "&goods=" + sel + "&page=" + page + "&token=" + Global.token;
        post(param, handler);
    }

    /*
      切换排序
     */
    private void dosel() {
        // Back to the first page with an empty list, so goods in the new order are not appended to
        // those of the old order.
        page = 1;
        datalist.clear();
        // All four labels are greyed first, then only the chosen one is painted red.
        tvTui.setTextColor(getResources().getColor(R.color.c0f0f0f));
        tvSalesVolume.setTextColor(getResources().getColor(R.color.c0f0f0f));
        tvNew.setTextColor(getResources().getColor(R.color.c0f0f0f));
        tvPrice.setTextColor(getResources().getColor(R.color.c0f0f0f));
        if (sel.equals("5")) {
            tvTui.setTextColor(getResources().getColor(R.color.ff2626));
        } else if (sel.equals("6")) {
            tvSalesVolume.setTextColor(getResources().getColor(R.color.ff2626));
        } else if (sel.equals("7")) {
            tvNew.setTextColor(getResources().getColor(R.color.ff2626));
        } else if (sel.equals("8")) {
            tvPrice.setTextColor(getResources().getColor(R.color.ff2626));
            // Price taps always arrive with sel "8", so the real direction comes from priceDesc:
            // the first tap gives sel 9 with price_up, the next gives sel 8 with price_down, and
            // so on alternately.
            if (priceDesc) {
                sel = "9";
                priceDesc = false;
                imgPriceSort.setImageResource(R.drawable.price_up);
            } else {
                priceDesc = true;
                sel = "8";
                imgPriceSort.setImageResource(R.drawable.price_down);
            }
        }
        loadData();
    }

    private void initListener() {
        llFav.setOnClickListener(this);
        tvTui.setOnClickListener(this);
        tvSalesVolume.setOnClickListener(this);
        tvNew.setOnClickListener(this);
        tvPrice.setOnClickListener(this);

        // Pixel sizes for the header: full height 220dp, collapsed height 70dp, and the 155dp
        // range over which the fragment's top offset shrinks.
        final int initH = UnitUtil.dp2px(getContext(), 220);
        final int endH = UnitUtil.dp2px(getContext(), 70);
        final int initT = UnitUtil.dp2px(getContext(), 155);
        // The host's rlmain params are fetched once, and that same object is changed and set again
        // on every scroll event.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((SellerIndexActivity) getActivity()).rlmain.getLayoutParams();
        svmain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                //y固定是取该区域内最上面的偏移量
                ((SellerIndexActivity) getActivity()).llHead.setBackgroundColor(Color.parseColor(y * 3 > endH ? "#f62d2d" : "#00000000"));
                ((SellerIndexActivity) getActivity()).imgBack.setImageResource(y * 3 > endH ? R.drawable.icon_left_white : R.drawable.icon_left_f72d2d);
                // While y stays within 155dp the top offset is initT-y, e.g. y=55dp gives 100dp;
                // past that no call is made, so the last value set remains.
                if (y <= initT) {
                    ((SellerIndexActivity) getActivity()).setFragmentTopHeight(initT - y);
                }
                // The height follows 220dp-y until y reaches 150dp, where it equals endH, and then
                // stays at 70dp, so the switch has no jump.
                layoutParams.height = y <= initH - endH ? initH - y : endH;
                ((SellerIndexActivity) getActivity()).rlmain.setLayoutParams(layoutParams);

            }
        });
    }

    private void initView(View v) {
        gridViewGoods = (GridView) v.findViewById(R.id.sellerHome_gridViewGoods);
        imgPriceSort = (ImageView) v.findViewById(R.id.sellerHome_imgPriceSort);
        tvTui = (TextView) v.findViewById(R.id.sellerHome_tvTui);
        tvSalesVolume = (TextView) v.findViewById(R.id.sellerHome_tvSalesVolume);
        tvNew = (TextView) v.findViewById(R.id.sellerHome_tvNew);
        tvPrice = (TextView) v.findViewById(R.id.sellerHome_tvPrice);
        pcfScroll = (PtrClassicFrameLayout) v.findViewById(R.id.sellerHome_pcfScroll);
        svmain = (ObservableScrollView) v.findViewById(R.id.sellerHome_svmain);
        // getContext() is cast to the host, so the fragment must already be attached when initView
        // runs.
        shop_id = ((SellerIndexActivity) getContext()).sellerId;
        tvSellerName = (TextView) getActivity().findViewById(R.id.sellerIndex_tvSellerName);
        imgSellerBg = (ImageView) getActivity().findViewById(R.id.sellerIndex_imgSellerBg);
        tvPlatfrom = (TextView) getActivity().findViewById(R.id.sellerIndex_tvPlatfrom);
        llFav = (LinearLayout) getActivity().findViewById(R.id.sellerIndex_llFav);
        imgLogo = (ImageView) getActivity().findViewById(R.id.sellerIndex_imgLogo);
        tvFavQty = (TextView) getActivity().findViewById(R.id.sellerIndex_tvFavQty);
        imgFav = (ImageView) getActivity().findViewById(R.id.sellerIndex_imgFav);

        // Default query: status 0, sorted by sales (6), first page.
        status = "0";
        sel = "6";
        page = 1;
    }

    /**
     * Tapping the sort already in use does nothing, except price, which always reloads so that its
     * direction flips on each tap.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sellerHome_tvTui:
                if (sel.equals("5")) return;
                sel = "5";
                dosel();
                break;
            case R.id.sellerHome_tvSalesVolume:
                if (sel.equals("6")) return;
                sel = "6";
                dosel();
                break;
            case R.id.sellerHome_tvNew:
                if (sel.equals("7")) return;
                sel = "7";
                dosel();
                break;
            case R.id.sellerHome_tvPrice:
                // Set to "8" only as a marker for dosel, which at once turns it into 8 or 9
                // according to priceDesc.
                sel = "8";
                dosel();
                break;
            case R.id.sellerIndex_llFav:
                // Without a token the login screen opens and no favourite request is sent.
                if (Global.token.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // isCollect chooses the request, and it changes only when a reply reports success.
                if (isCollect) {
                    cancelFav();
                } else {
                    addFav();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The first call builds the views, wires the listeners and starts the first load; later
        // calls reuse root and load nothing.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_seller_home, container, false);
            initView(root);
            initListener();
            initRefresh();
            loadData();

        } else {
            // 缓存的rootView需要判断是否已经被加过parent，
            // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    /**
     * The reply goes to addFavHandler, which raises the count and updates the icon on success.
     */
    private void addFav() {
        String param = "token=" + Global.token + "&type=addstorecollect&ru_id=" + shop_id;
        post(param, addFavHandler);
    }

    /**
     * The reply goes to cancelHandler, which lowers the count and updates the icon on success.
     */
    private void cancelFav() {
        String param = "token=" + Global.token + "&type=delstorecollect&ru_id=" + shop_id;
        post(param, cancelHandler);
    }

    //取消收藏
    Handler cancelHandler = new Handler() {
        // Case 1 clears the flag and lowers the count, never below zero; case 2 shows msg.obj as a
        // toast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    isCollect = false;
                    if (collectNum > 0) {
                        collectNum--;
                    }
                    tvFavQty.setText(collectNum + "\n粉丝人数");
                    showFavUi();
                    break;
                case 2:
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    //添加收藏
    Handler addFavHandler = new Handler() {
        // Case 1 sets the flag and raises the count by one; case 2 shows msg.obj as a toast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    isCollect = true;
                    collectNum++;
                    tvFavQty.setText(collectNum + "\n粉丝人数");
                    showFavUi();
                    break;
                case 2:
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initRefresh() {
        pcfScroll.setPtrHandler(new PtrDefaultHandler2(pcfScroll) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Does nothing once the fragment is detached, since loadData and its reply need
                // the activity.
                if (getActivity() == null) return;
                page = 1;
                datalist.clear();
                loadData();
                // The pull header closes right after the request is sent, not when the reply
                // arrives.
                pcfScroll.refreshComplete();
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Load-more waits one second, then closes the footer and asks for the next page;
                // page is raised before the request, and handler lowers it again if that request
                // fails.
                pcfScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        pcfScroll.refreshComplete();
                        page++;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 默认实现
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Handles replies to loadData: case 1 has the JSON body in obj, case 2 an error message.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            // Replies can arrive after the fragment has been detached; the code below needs the
            // activity and context, so it returns early.
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // Shop details come with every page, so they are applied again on each load.
                    if (map.containsKey("shopinformation")) {
                        Map<String, Object> shopinformation = JsonUtil.Json2Map(map.get("shopinformation").toString());
                        if (shopinformation.containsKey("ifcollection")) {
                            // Only the string "true" turns on the collected state; any other value
                            // leaves isCollect as it is.
                            if (shopinformation.get("ifcollection").equals("true")) {
                                llFav.setTag("1");
                                isCollect = true;
                                showFavUi();
                            }
                        }
                        if (shopinformation.containsKey("is_official_platform")) {
                            if (shopinformation.get("is_official_platform").toString().equals("1")) {
                                tvPlatfrom.setVisibility(View.VISIBLE);
                            }
                        }
                        if (shopinformation.containsKey("count_gaze")) {
                            // count_gaze must parse as an int, or parseInt throws
                            // NumberFormatException.
                            collectNum = Integer.parseInt(shopinformation.get("count_gaze").toString());
                            tvFavQty.setText(shopinformation.get("count_gaze").toString() + "\n粉丝人数");
                        }
                        if (shopinformation.containsKey("shop_logo")) {
                            // The logo is cropped and rounded by ImageCircleTransformUtil(15), and
                            // the same URL also becomes the share image.
                            Picasso.get()
                                    .load(ImageUtil.initUrl(shopinformation.get("shop_logo").toString()))
                                    .fit()
                                    .centerCrop()
                                    .transform(new ImageCircleTransformUtil(15))
                                    .placeholder(R.drawable.default_150)
                                    .into(imgLogo);
                            ((SellerIndexActivity) getContext()).shareModel.setImgUrl(ImageUtil.initUrl(shopinformation.get("shop_logo").toString()));
                        }
                        if (shopinformation.containsKey("shop_bg")) {
                            // RGB_565 uses half the memory per pixel of ARGB_8888 for the large
                            // background picture.
                            Picasso.get()
                                    .load(ImageUtil.initUrl(shopinformation.get("shop_bg").toString()))
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .placeholder(R.drawable.default_150)
                                    .into(imgSellerBg);
                        }
                        if (shopinformation.containsKey("street_desc")) {
                            ((SellerIndexActivity) getContext()).shareModel.setDesc(shopinformation.get("street_desc").toString());
                        }
                        if (shopinformation.containsKey("rz_shopName")) {
                            tvSellerName.setText(shopinformation.get("rz_shopName").toString());
                            ((SellerIndexActivity) getContext()).shareModel.setTitle(shopinformation.get("rz_shopName").toString());
                        }
                    }
                    if (map.containsKey("count_goods")) {
                        // The new page is appended to datalist, the list the adapter shares.
                        List<Map<String, Object>> Datalist = JsonUtil.GetMapList(map.get("count_goods").toString());
                        for (int i = 0; i < Datalist.size(); i++) {
                            datalist.add(Datalist.get(i));
                        }
                        // When nothing has been gathered at all, no adapter is built and the grid
                        // is emptied, as the old adapter's list was cleared under it.
                        if (datalist.size() == 0) {
                            // Ends the whole reply here, so no adapter is built for an empty list.
                            gridViewGoods.setAdapter(null);
                            return;
                        }
                        // With empty from and to arrays the base SimpleAdapter binds nothing;
                        // super.getView only inflates or reuses the item layout, and every field
                        // is filled in by hand below.
                        SimpleAdapter adapter = new SimpleAdapter(getContext(), datalist, R.layout.layout_seller_good_item, new String[]{}, new int[]{}) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // Row data for this position; it shadows the reply map of the same
                                // name above.
                                final Map<String, Object> map = datalist.get(position);
                                View v = super.getView(position, convertView, parent);
                                TextView tvShopPrice = (TextView) v.findViewById(R.id.sellerGoodItem_tvShopPrice);
                                TextView tvMarketPrice = (TextView) v.findViewById(R.id.sellerGoodItem_tvMarketPrice);
                                TextView tvStatePin = (TextView) v.findViewById(R.id.sellerIndex_tvStatePin);
                                ImageView imgGood = (ImageView) v.findViewById(R.id.sellerGoodItem_imgGood);
                                LinearLayout llEarn = v.findViewById(R.id.llEarn);
                                TextView tvEarn = v.findViewById(R.id.tvEarn);
                                // Group-buy rows show the pin label and the group_buying price;
                                // other rows hide the label and show shop_price.
                                if (map.containsKey("group_status")) {
                                    if (map.get("group_status").toString().equals("1")) {
                                        tvStatePin.setVisibility(View.VISIBLE);
                                        if (map.containsKey("group_buying")) {
                                            tvShopPrice.setText("¥" + map.get("group_buying").toString());
                                        }
                                    } else {
                                        tvStatePin.setVisibility(View.GONE);
                                        if (map.containsKey("shop_price")) {
                                            tvShopPrice.setText("¥" + map.get("shop_price").toString());
                                        }
                                    }
                                }
                                if (map.containsKey("goods_name")) {
                                    TextView tvGoodName = (TextView) v.findViewById(R.id.sellerGoodItem_tvGoodName);
                                    if (map.containsKey("is_official_platform") && map.get("is_official_platform").toString().equals("1")) {
                                        // The label text is two spaces, two characters and three
                                        // spaces; the span covers the first six, so the rounded
                                        // red badge wraps the label and one space is left before
                                        // the name.
                                        Spannable word = new SpannableString("  自营   " + map.get("goods_name").toString());
                                        word.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(getContext(), 8)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        tvGoodName.setText(word);
                                    } else {
                                        tvGoodName.setText(map.get("goods_name").toString());
                                    }
                                }
                                if (map.containsKey("goods_img")) {
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(map.get("goods_img").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgGood);
                                }
                                // Marketers see the commission in llEarn in place of the
                                // crossed-out market price.
                                if (Global.isMarketer.equals("1")) {
                                    tvMarketPrice.setVisibility(View.GONE);
                                    llEarn.setVisibility(View.VISIBLE);
                                    if (map.containsKey("commission")) {
                                        tvEarn.setText(map.get("commission").toString());
                                    }
                                } else {
                                    if (map.containsKey("market_price")) {
                                        llEarn.setVisibility(View.GONE);
                                        tvMarketPrice.setVisibility(View.VISIBLE);
                                        tvMarketPrice.setText("原价:¥" + map.get("market_price").toString());
                                        // OR-ing keeps the paint's other flags while adding the
                                        // strike-through.
                                        tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    }
                                }
                                // Tapping opens TuanGoodDetailActivity with goods_id; rows without
                                // an id clear the listener so that a reused view does not keep an
                                // earlier row's click.
                                if (map.containsKey("goods_id")) {
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.setClass(getContext(), TuanGoodDetailActivity.class).putExtra("goods_id", map.get("goods_id").toString());
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    v.setOnClickListener(null);
                                }
                                return v;
                            }
                        };
                        // A new adapter is set for every reply, so the grid redraws the whole
                        // gathered list.
                        gridViewGoods.setAdapter(adapter);
                    }
                    break;
                case 2:
                    // A failed page is undone so the next load-more asks for the same page again;
                    // page 1 is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The icon follows isCollect alone; the callers set the count text.
     */
    private void showFavUi() {
        imgFav.setImageResource(isCollect ? R.drawable.common_icon_faved3 : R.drawable.seller_index_fav);
    }
}
