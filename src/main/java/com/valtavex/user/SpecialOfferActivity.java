/*
 * Shows a pageable grid of group-buy goods or services with a banner above it, chosen by the "tag"
 * extra. onCreate maps the tag to a price type and a goods type, builds the views and listeners,
 * then calls loadData. loadData posts a request whose reply goes to getHandler (price types 1 to
 * 4) or qctmHandler (types 5 and 6). Both handlers fill the banner through initViewPager, add
 * items to datalist, rebuild the grid adapter and set isAbleLoadingMore, which gates the
 * scroll-triggered load of the next page. Pull-to-refresh resets the page counter to 1 and
 * reloads, and tapping a grid item or a banner slide opens a detail screen picked by goodsType.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 小羊拼团商品列表
 */
public class SpecialOfferActivity extends BaseActivity implements OnBannerListener {
    private ImageView imgBack;
    private TextView tvTitle;
    private GridView gridview;
    private PtrClassicFrameLayout pcfContent;
    private Banner banner;
    private ObservableScrollView svMain;
    /**
     * Window height in pixels, read once in onCreate; the scroll listener subtracts it from the
     * content height to tell when the bottom is near.
     */
    private int screenHeight;
    private TextView tvLoadTips;
    /**
     * Every item loaded so far across pages. The grid adapters read it by position, and it is
     * cleared only when a page-1 reply arrives.
     */
    private List<Map<String, Object>> datalist = new ArrayList<>();
    /**
     * Banner entries from the last navHeadPic. OnBannerClick maps a slide back to its entry here,
     * so it must stay in step with the slides built in initViewPager.
     */
    private List<Map<String, Object>> bannerlist = new ArrayList<>();
    /**
     * Gate for the next-page load. loadData turns it off at once, so later scroll events send no
     * duplicate request, and the reply handlers decide whether it comes back on.
     */
    private boolean isAbleLoadingMore = true;
    // 加载中页面
    private LinearLayout llLoad;
    /**
     * Full-screen loading overlay, shown from the start until the first successful reply. The
     * failure branches check its visibility to learn whether any content has loaded yet.
     */
    private View vLoad;
    private TextView tvTips;
    /**
     * priceTp and goodsType stay empty unless onCreate matches a known tag, and an empty priceTp
     * makes loadData send nothing.
     */
    private String tag = "", priceTp = "", goodsType = "", pageTitle = "小羊拼团";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_offer);

        Intent intent = getIntent();
        // Both extras are read as soon as either one is present; with neither, the empty tag and
        // the default title are kept.
        if (intent.hasExtra("tag") || intent.hasExtra("name")) {
            tag = intent.getStringExtra("tag");
            pageTitle = intent.getStringExtra("name");
        }

        // Turns the tag into the price type sent to the server and the goods type used for
        // navigation. For example "good_19_9" gives priceTp 2 and goodsType 1, so its items open
        // in TuanGoodDetailActivity. Every case sets both values, and an unknown tag leaves both
        // empty.
        switch (tag) {
            case "service_9_9":
                priceTp = "3";
                goodsType = "4";
                break;
            case "good_9_9":
                priceTp = "1";
                goodsType = "1";
                break;
            case "good_19_9":
                priceTp = "2";
                goodsType = "1";
                break;
            case "service_1":
                priceTp = "4";
                goodsType = "4";
                break;
            case "brand":
                priceTp = "5";
                goodsType = "1";
                break;
            case "quality_goods":
                priceTp = "6";
                goodsType = "1";
                break;
            default:
                break;
        }

        screenHeight = getWindowManager().getDefaultDisplay().getHeight();//获取屏幕高度
        // Views must be bound before initListener attaches to them, and both must happen before
        // loadData, whose handlers write into the grid and the overlay.
        initView();
        initListener();
        loadData();
        // Only installs the pull-to-refresh handler; it does not load anything itself.
        reLoadData();
    }

    private void initView() {
        svMain = (ObservableScrollView) findViewById(R.id.specialOffer_svMain);
        tvLoadTips = (TextView) findViewById(R.id.specialOffer_tvLoadTips);
        gridview = (MyGridView) findViewById(R.id.specialOffer_gridview);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.specialOffer_pcfContent);
        //轮播
        banner = (Banner) findViewById(R.id.specialOffer_banner);
        // Registers the activity with the banner as its lifecycle owner, alongside the explicit
        // start and stop calls in onStart, onStop and onDestroy.
        banner.addBannerLifecycleObserver(this);
        imgBack = (ImageView) findViewById(R.id.specialOffer_imgBack);
        tvTitle = (TextView) findViewById(R.id.specialOffer_tvTitle);
        // Shows the loading overlay before the first request is posted.
        initLoadding();
        tvTitle.setText(pageTitle);
    }

    private void initLoadding() {
        llLoad = findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = findViewById(R.id.error_tvTips);

        // The overlay stays up until a successful reply hides it. The error panel inside it
        // appears only when a request fails while the overlay is still visible.
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);//错误提示隐藏

        vLoad.findViewById(R.id.error_tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Retry reuses the current page value. After a failure the handlers have already stepped
        // page back, so the failed page is requested again.
        vLoad.findViewById(R.id.error_tvRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

    }

    private void initListener() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                //是否加载下一页
                if ((isAbleLoadingMore) && (y > scrollView.getChildAt(0).getHeight() - screenHeight - 360)) {
                    page++;
                    loadData();
                }
            }
        });
    }

    private void initLoadTips() {
        // Called only after a successful reply with a non-empty grid, so the footer shows the flag
        // the handler has just set.
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    private void initViewPager(String str) {
        // bannerlist is cleared before the length check. A navHeadPic shorter than 5 characters
        // therefore leaves no entries for OnBannerClick and keeps the banner's previous adapter.
        bannerlist.clear();
        if (str.length() < 5) {
            return;
        }
        bannerlist = JsonUtil.GetMapList(str);

        List<String> imgsList = new ArrayList<>();
        // Only entries that carry ad_code become slides, each a URL under data/afficheimg/ on
        // Global.urlHost. OnBannerClick uses the same filter to map slide positions back to
        // entries.
        for (int i = 0; i < bannerlist.size(); i++) {
            if (bannerlist.get(i).containsKey("ad_code")) {
                imgsList.add(Global.urlHost + "data/afficheimg/" + bannerlist.get(i).get("ad_code").toString());
            }
        }
        // With no usable entry, a single placeholder slide keeps the banner from being empty. It
        // matches no entry in bannerlist, so clicking it does nothing.
        if (imgsList.size() == 0) {
            imgsList.add(ImageUtil.initUrl("aaaaaa"));
        }

        //设置轮播图
        banner.setAdapter(new BannerImageAdapter<String>(imgsList) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
            }
        }).setOnBannerListener(this).setIndicator(new CircleIndicator(this));
    }

    private void loadData() {
        // Loading more is switched off until a response arrives. Both handlers switch it back on,
        // on success only when the page looked full. A priceTp above 6, or an empty one, sends no
        // request, so it stays off.
        isAbleLoadingMore = false;
        if (priceTp.isEmpty()) {
            return;
        }
        // priceTp 1 to 4 use the saleGoods query, which sends no size, and reply to getHandler. 5
        // and 6 ask for 20 items per page as brandSale or qualitySale and reply to qctmHandler.
        // All of them send the current page counter.
        if (Integer.parseInt(priceTp) < 5) {
            postV2("type=saleGoods&page=" + page + "&priceTp=" + priceTp,
                    "v2/Index/controller/IndexCategoryNav", getHandler);
        } else if (Integer.parseInt(priceTp) == 5) {
            //brandSale
            postV2("type=brandsAndQualityGoods&requestTp=brandSale&size=20&page=" + page,
                    "v2/Index/controller/IndexCategoryNav", qctmHandler);
        } else if (Integer.parseInt(priceTp) == 6) {
            //qualitySale
            postV2("type=brandsAndQualityGoods&requestTp=qualitySale&size=20&page=" + page,
                    "v2/Index/controller/IndexCategoryNav", qctmHandler);
        }
    }


    //品牌或品质商品
    Handler qctmHandler = new Handler() {
        // what 1 carries the JSON reply text in obj, and what 2 carries an error message text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Any success hides the overlay for good. Later failures check this, so the
                    // error panel stays hidden once content is showing.
                    vLoad.setVisibility(View.GONE);
                    //加载成功
                    Map map0 = JsonUtil.Json2Map(msg.obj.toString());
                    if (map0.containsKey("navHeadPic")) {
                        initViewPager(map0.get("navHeadPic").toString());
                    }
                    if (map0.containsKey("goodsList")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map0.get("goodsList").toString());
                        // A page-1 reply replaces the list, whether it came from the first load or
                        // a pull-to-refresh; later pages are appended.
                        if (page == 1) {
                            datalist.clear();
                        }
                        for (int i = 0; i < list.size(); i++) {
                            datalist.add(list.get(i));
                        }
                        // A reply with fewer than 10 items counts as the last page. Brand and
                        // quality requests ask for 20, so a reply of 15 still allows loading more,
                        // while a reply of 8 ends paging.
                        isAbleLoadingMore = list.size() >= 10;
                        // An empty result empties the grid and returns before initLoadTips, so
                        // the tips text is not updated.
                        if (datalist.size() == 0) {
                            gridview.setAdapter(null);
                            return;
                        }

                        // A new adapter is built over the whole datalist on every successful
                        // reply. The from and to arrays are empty, so SimpleAdapter only inflates
                        // the item layout and all binding happens in getView below.
                        SimpleAdapter adapter = new SimpleAdapter(SpecialOfferActivity.this, datalist, R.layout.layout_home_hot_goods_item1, new String[]{}, new int[]{}) {
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tvShopPrice = view.findViewById(R.id.homeHotGoodsItem_tvShopPrice);
                                LinearLayout llEarn = view.findViewById(R.id.llEarn);
                                TextView tvEarn = view.findViewById(R.id.tvEarn);
                                TextView tvName = view.findViewById(R.id.homeHotGoodsItem_tvName);
                                TextView tvPin = view.findViewById(R.id.homeHotGoodsItem_tvPin);
                                final Map map = datalist.get(position);
                                if (map.containsKey("goods_thumb")) {
                                    RecyclerImageView imgGoodPic = view.findViewById(R.id.homeHotGoodsItem_imgGood);
                                    // fit and centerCrop scale the image to the view's size, and
                                    // RGB_565 uses two bytes per pixel instead of the four of
                                    // ARGB_8888.
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(map.get("goods_thumb").toString()))
                                            .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150)
                                            .into(imgGoodPic);
                                } else {
                                    // A recycled row may still have a pending load for an earlier
                                    // item, so that request is cancelled before the placeholder is
                                    // set.
                                    RecyclerImageView imgGoodPic = view.findViewById(R.id.homeHotGoodsItem_imgGood);
                                    Picasso.get().cancelRequest(imgGoodPic);
                                    imgGoodPic.setImageResource(R.drawable.default_150);
                                }
                                // Marketers (Global.isMarketer equal to "1") see the commission in
                                // place of the original price; other users see the original price
                                // struck through.
                                if (Global.isMarketer.equals("1")) {
                                    tvShopPrice.setVisibility(View.GONE);
                                    llEarn.setVisibility(View.VISIBLE);
                                    if (map.containsKey("commission")) {
                                        tvEarn.setText(map.get("commission").toString());
                                    }
                                } else {
                                    if (map.containsKey("shop_price")) {
                                        llEarn.setVisibility(View.GONE);
                                        tvShopPrice.setVisibility(View.VISIBLE);
                                        tvShopPrice.setText("原价:¥" + map.get("shop_price").toString());
                                        // The strike-through flag is ORed into the existing paint
                                        // flags, so the other flags on the view's paint are kept.
                                        tvShopPrice.getPaint().setFlags(tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    }
                                }
                                if (map.containsKey("goods_name")) {
                                    //自营标签
                                    if (map.containsKey("is_official_platform") && map.get("is_official_platform").toString().equals("1")) {
                                        // The prefix is two spaces, 自营 and three spaces, seven
                                        // characters in all. The span covers indices 0 to 5, so
                                        // the rounded red badge spans the first six characters and
                                        // the seventh space separates it from the name.
                                        Spannable mSpan = new SpannableString(
                                                "  自营   " + map.get("goods_name").toString());
                                        mSpan.setSpan(new RoundBackgroundColorSpan(Color
                                                .parseColor("#ff0000"), Color.parseColor("#FFFFFF"),
                                                UnitUtil.sp2px(SpecialOfferActivity.this, 8)), 0, 6,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        tvName.setText(mSpan);
                                    } else {
                                        tvName.setText(map.get("goods_name").toString());
                                    }
                                }
                                if (map.containsKey("goods_id")) {
                                    // The listener captures this row's map, so a tap opens the
                                    // item the row shows at that time.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.putExtra("goods_id", map.get("goods_id").toString());
                                            // goodsType can only be 1 or 4 once rows exist,
                                            // because a tag that leaves it empty also leaves
                                            // priceTp empty and nothing is loaded.
                                            switch (goodsType) {
                                                case "1":
                                                    //商品
                                                    intent.setClass(SpecialOfferActivity.this, TuanGoodDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                case "4":
                                                    //服务
                                                    intent.setClass(SpecialOfferActivity.this, ServiceDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    Toast.makeText(SpecialOfferActivity.this, "未知类型:" + goodsType, Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    // Clearing the listener stops a recycled row from opening the
                                    // item it showed before.
                                    view.setOnClickListener(null);
                                }

                                if (map.containsKey("group_buying")) {
                                    TextView tvGroupPrice = view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);
                                    // Shows the group-buy price with a ¥ prefix; rows without one
                                    // get empty text so that a recycled row shows no old price.
                                    tvGroupPrice.setText("¥" + map.get("group_buying").toString());
                                } else {
                                    ((TextView) view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice)).setText("");
                                }

                                if (map.containsKey("group_status")) {
                                    // group_status "1" marks an item whose group buy is running,
                                    // and only then is the pin label shown.
                                    if (map.get("group_status").equals("1")) {
                                        //团购中
                                        tvPin.setVisibility(View.VISIBLE);
                                    } else {
                                        tvPin.setVisibility(View.GONE);
                                    }
                                }

                                return view;
                            }
                        };
                        gridview.setAdapter(adapter);
                    }
                    // Also reached when goodsList is absent. The footer then follows the false
                    // flag that loadData set, and shows that there is nothing more.
                    initLoadTips();
                    break;
                case 2:
                    // A failure re-enables loading and steps page back, because the scroll
                    // listener had already advanced it. The next scroll near the bottom therefore
                    // asks for the same page again, and page never drops below 1.
                    isAbleLoadingMore = true;
                    if (page > 1) page--;
                    //加载失败
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // The message text picks the hint: a timeout and a missing network each get
                    // their own wording, and any other message gets a generic retry hint.
                    if (msg.obj.toString().equals("请求超时")) {
                        tvTips.setText("加载超时，试试刷新页面~");
                    } else if (msg.obj.toString().equals("没有网络")) {
                        tvTips.setText("加载失败，请检查网络~");
                    } else {
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(SpecialOfferActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles saleGoods replies for priceTp 1 to 4. It binds rows exactly as qctmHandler does, so
     * any change to the item binding or navigation must be made in both.
     */
    Handler getHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Hiding the overlay here is what later keeps a failed next-page request from
                    // showing the error panel over loaded items.
                    vLoad.setVisibility(View.GONE);
                    //加载成功
                    Map map0 = JsonUtil.Json2Map(msg.obj.toString());
                    if (map0.containsKey("navHeadPic")) {
                        initViewPager(map0.get("navHeadPic").toString());
                    }
                    if (map0.containsKey("goodsList")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map0.get("goodsList").toString());
                        // Page-1 replies, from the first load or a pull-to-refresh, start the list
                        // over.
                        if (page == 1) {
                            datalist.clear();
                        }
                        for (int i = 0; i < list.size(); i++) {
                            datalist.add(list.get(i));
                        }
                        // The saleGoods request sends no size, so whether a reply of 10 or more
                        // means there are more pages depends on the server's page size. Any reply
                        // with fewer than 10 items ends paging.
                        isAbleLoadingMore = list.size() >= 10;
                        if (datalist.size() == 0) {
                            gridview.setAdapter(null);
                            return;
                        }

                        // The adapter is rebuilt over the full datalist rather than notifying the
                        // old one, so the grid rebinds every row.
                        SimpleAdapter adapter = new SimpleAdapter(SpecialOfferActivity.this, datalist, R.layout.layout_home_hot_goods_item1, new String[]{}, new int[]{}) {
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tvShopPrice = view.findViewById(R.id.homeHotGoodsItem_tvShopPrice);
                                LinearLayout llEarn = view.findViewById(R.id.llEarn);
                                TextView tvEarn = view.findViewById(R.id.tvEarn);
                                TextView tvName = view.findViewById(R.id.homeHotGoodsItem_tvName);
                                TextView tvPin = view.findViewById(R.id.homeHotGoodsItem_tvPin);
                                final Map map = datalist.get(position);
                                if (map.containsKey("goods_thumb")) {
                                    RecyclerImageView imgGoodPic = view.findViewById(R.id.homeHotGoodsItem_imgGood);
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(map.get("goods_thumb").toString()))
                                            .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150)
                                            .into(imgGoodPic);
                                } else {
                                    RecyclerImageView imgGoodPic = view.findViewById(R.id.homeHotGoodsItem_imgGood);
                                    // Cancelling first keeps a late Picasso load for a previous
                                    // item from landing on this recycled row.
                                    Picasso.get().cancelRequest(imgGoodPic);
                                    imgGoodPic.setImageResource(R.drawable.default_150);
                                }
                                // Marketer rows always hide the price view and show the commission
                                // area; the commission text is set only when the item has one.
                                if (Global.isMarketer.equals("1")) {
                                    tvShopPrice.setVisibility(View.GONE);
                                    llEarn.setVisibility(View.VISIBLE);
                                    if (map.containsKey("commission")) {
                                        tvEarn.setText(map.get("commission").toString());
                                    }
                                } else {
                                    if (map.containsKey("shop_price")) {
                                        llEarn.setVisibility(View.GONE);
                                        tvShopPrice.setVisibility(View.VISIBLE);
                                        tvShopPrice.setText("原价:¥" + map.get("shop_price").toString());
                                        tvShopPrice.getPaint().setFlags(tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    }
                                }
                                if (map.containsKey("goods_name")) {
                                    //自营标签
                                    if (map.containsKey("is_official_platform") && map.get("is_official_platform").toString().equals("1")) {
                                        // Same badge as in qctmHandler: span 0 to 6 colours the
                                        // two spaces, 自营 and two more spaces, and the name follows
                                        // after one plain space.
                                        Spannable mSpan = new SpannableString(
                                                "  自营   " + map.get("goods_name").toString());
                                        mSpan.setSpan(new RoundBackgroundColorSpan(Color
                                                        .parseColor("#ff0000"), Color.parseColor("#FFFFFF"),
                                                UnitUtil.sp2px(SpecialOfferActivity.this, 8)), 0, 6,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        tvName.setText(mSpan);
                                    } else {
                                        tvName.setText(map.get("goods_name").toString());
                                    }
                                }
                                if (map.containsKey("goods_id")) {
                                    // goods_id is read again from the captured map when the tap
                                    // happens, not when the row is bound.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.putExtra("goods_id", map.get("goods_id").toString());
                                            switch (goodsType) {
                                                case "1":
                                                    //商品
                                                    intent.setClass(SpecialOfferActivity.this, TuanGoodDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                case "4":
                                                    //服务
                                                    intent.setClass(SpecialOfferActivity.this, ServiceDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    Toast.makeText(SpecialOfferActivity.this, "未知类型:" + goodsType, Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    // Without goods_id the row is not clickable, even if the
                                    // reused view had a listener before.
                                    view.setOnClickListener(null);
                                }

                                if (map.containsKey("group_buying")) {
                                    TextView tvGroupPrice = view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);
                                    // The group price text is replaced on every bind so that
                                    // recycled rows never keep an earlier item's price.
                                    tvGroupPrice.setText("¥" + map.get("group_buying").toString());
                                } else {
                                    ((TextView) view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice)).setText("");
                                }

                                if (map.containsKey("group_status")) {
                                    if (map.get("group_status").equals("1")) {
                                        //团购中
                                        tvPin.setVisibility(View.VISIBLE);
                                    } else {
                                        tvPin.setVisibility(View.GONE);
                                    }
                                }

                                return view;
                            }
                        };
                        gridview.setAdapter(adapter);
                    }
                    // Updates the footer from the flag set above, either by the reply size or,
                    // without goodsList, by loadData.
                    initLoadTips();
                    break;
                case 2:
                    // Undoes the page step made by the scroll listener, so the next trigger or
                    // Retry asks for the failed page again.
                    isAbleLoadingMore = true;
                    if (page > 1) page--;
                    //加载失败
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // Same message-to-hint mapping as in qctmHandler; the raw message is also
                    // shown as a toast.
                    if (msg.obj.toString().equals("请求超时")) {
                        tvTips.setText("加载超时，试试刷新页面~");
                    } else if (msg.obj.toString().equals("没有网络")) {
                        tvTips.setText("加载失败，请检查网络~");
                    } else {
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(SpecialOfferActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //结束轮播图
        banner.stop();
    }

    /**
     * The banner auto-play is started in onStart and stopped in onStop, so it runs only while the
     * screen is visible; onDestroy stops it once more.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //开始轮播图
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //结束轮播图
        banner.stop();
    }

    @Override
    public void OnBannerClick(Object data, int position) {
        // Slides exist only for entries with ad_code, so the click position counts those entries.
        Map map = null;
        for (Map<String, Object> entry : bannerlist) {
            // position-- runs only after containsKey succeeds, so it counts down over slide-backed
            // entries only. With entries [no ad_code, ad_code, ad_code] and position 1, the second
            // entry brings the count to 0 and the third entry is chosen.
            if (entry.containsKey("ad_code") && position-- == 0) {
                map = entry;
                break;
            }
        }
        // No entry matches for the placeholder slide, or after a short navHeadPic has cleared
        // bannerlist.
        if (map == null) {
            return;
        }
        // Entries without goods_id ignore the tap. Otherwise goodsType picks the detail screen,
        // the same way a grid tap does.
        if (map.containsKey("goods_id")) {
            Intent intent = new Intent();
            intent.putExtra("goods_id", map.get("goods_id").toString());
            switch (goodsType) {
                case "1":
                    //商品
                    intent.setClass(SpecialOfferActivity.this, TuanGoodDetailActivity.class);
                    startActivity(intent);
                    break;
                case "4":
                    //服务
                    intent.setClass(SpecialOfferActivity.this, ServiceDetailActivity.class);
                    startActivity(intent);
                    break;
                default:
                    Toast.makeText(SpecialOfferActivity.this, "未知类型:" + goodsType, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void reLoadData() {
        // Pull-to-refresh handler. It always restarts paging from the first page.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout ptrFrameLayout) {
                // The reload runs after a one-second delay, and the isFinishing check skips it if
                // the activity is closing by then.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        // Resetting page to 1 makes the reply handler replace datalist instead of
                        // appending to it.
                        page = 1;
                        loadData();
                        // refreshComplete is called right after the request is posted, not when
                        // its reply arrives, so the pull header closes before the grid changes.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // A refresh can start only when the content can be pulled down, that is, when it
                // is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }
        });
    }
}
