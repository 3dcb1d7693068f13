/*
 * Builds one category page from the parent_id extra: a banner slider, paged grids of sub-category
 * shortcuts, and a goods grid that grows as the user scrolls. loadData sends one request keyed by
 * parent_id, the selected tab (cate_tag) and page, and hands it to post together with handler.
 * handler's what 1 splits the reply into slider, nav and goods parts, and what 2 rolls the page
 * back and shows the error panel. The scroll listener, the three tabs, the error panel's refresh
 * button and pull-to-refresh all call loadData, and they share page, cate_tag and
 * isAbleLoadingMore.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.Cate2GridViewAdpter;
import com.valtavex.user.adapter.MyViewPagerAdapter;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.RecyclerImageView;
import com.valtavex.user.view.ViewPagerForScrollView;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements OnBannerListener so that taps on a banner slide arrive in OnBannerClick with the
 * slide's position.
 */
public class CategoryActivity extends BaseActivity implements View.OnClickListener, OnBannerListener {

    private ObservableScrollView svMain;
    private LinearLayout llTopBar;
    private View vStatus;
    private EditText etSearch;
    private ImageView imgBack;
    private GridView gvGoods;
    private ViewPagerForScrollView categoryViewPagerCates;
    private TextView tvJing, tvTe, tvHot, tvLoadTips;
    private Banner banner;
    /**
     * Read once in onCreate and sent with every request built by loadData.
     */
    private String parent_id;
    /**
     * Full display height in pixels, which the scroll listener uses to decide when the bottom of
     * the content is close.
     */
    private int screenHeight;

    private LinearLayout llLoad;
    private View vLoad;
    private TextView tvTips;

    /**
     * Holds the goods from every page loaded so far. A reply for page 1 clears it first, and later
     * pages are appended to it.
     */
    private List<Map<String, Object>> datalist = new ArrayList<>();
    /**
     * Holds only the slides that have an "img" key, in banner order, so a banner position indexes
     * straight into it.
     */
    private List<Map<String, Object>> bannerlist = new ArrayList<>();
    List<View> viewPagerList;
    /**
     * Selected tab value, "1", "2" or "3", sent as the status parameter. It starts on the first
     * tab.
     */
    private String cate_tag = "1";

    private PtrClassicFrameLayout pcfContent;

    /**
     * Cleared by loadData as soon as a request goes out, so further scroll events cannot start
     * another load until a reply sets it again.
     */
    private boolean isAbleLoadingMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_category);
        super.onCreate(savedInstanceState);

        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        //判断数据是否传递过来了
        Intent intent = getIntent();
        // Without parent_id the activity finishes before any view is looked up, so banner is still
        // null when onDestroy runs.
        if (!intent.hasExtra("parent_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WindowManager manager = this.getWindowManager();
        Display display = manager.getDefaultDisplay();
        // Stored for the load-more threshold in the scroll listener.
        screenHeight = display.getHeight();

        parent_id = intent.getStringExtra("parent_id");
        initView();
        initListener();
        // Loads page 1 with the default tab straight away. reLoadData only installs the
        // pull-to-refresh handler and does not load anything itself.
        loadData();//第一次进入加载数据
        reLoadData();
    }

    private void initListener() {
        tvJing.setOnClickListener(new TabClickListener("1"));//精选
        tvTe.setOnClickListener(new TabClickListener("2"));//特卖
        tvHot.setOnClickListener(new TabClickListener("3"));//热卖
        etSearch.setOnClickListener(this);
        imgBack.setOnClickListener(this);

        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView v, int l, int t, int oldl, int oldt) {
                // Past 240 px of scroll, the status strip and the top bar turn solid red, and they
                // return to transparent above that.
                vStatus.setBackgroundColor(Color.parseColor(t > 240 ? "#F62D2D" : "#00000000"));
                llTopBar.setBackgroundColor(Color.parseColor(t > 240 ? "#F62D2D" : "#00000000"));

                if (isAbleLoadingMore) {
                    View contentView = v.getChildAt(0);
                    // Loads the next page once the scroll offset comes within 360 px of the
                    // bottom. Example: content 3000 px tall on a 1920 px screen gives 3000 − 1920
                    // − 360 = 720, so any t above 720 triggers the load.
                    if (t > (contentView.getHeight() - screenHeight - 360)) {
                        // page moves forward before the request. If the request fails, handler's
                        // what 2 branch moves it back.
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * Each tab gets its own listener, which carries that tab's value in val.
     */
    private class TabClickListener extends BaseClick implements View.OnClickListener {

        public TabClickListener(String value) {
            this.val = value;
        }

        @Override
        public void onClick(View v) {
            // All three tabs go back to grey with no underline first, so only the chosen tab ends
            // up highlighted.
            tvJing.setTextColor(getResources().getColor(R.color.c878787));
            tvTe.setTextColor(getResources().getColor(R.color.c878787));
            tvHot.setTextColor(getResources().getColor(R.color.c878787));

            tvJing.setCompoundDrawables(null, null, null, null);
            tvTe.setCompoundDrawables(null, null, null, null);
            tvHot.setCompoundDrawables(null, null, null, null);

            Drawable drawable = getResources().getDrawable(R.drawable.line_e34646);
            // setCompoundDrawables draws a drawable only inside its bounds, so the underline needs
            // bounds set before it is attached.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            if (val.equals("1")) {
                tvJing.setTextColor(getResources().getColor(R.color.e34646));
                tvJing.setCompoundDrawables(null, null, null, drawable);
            } else if (val.equals("2")) {
                tvTe.setTextColor(getResources().getColor(R.color.e34646));
                tvTe.setCompoundDrawables(null, null, null, drawable);
            } else if (val.equals("3")) {
                tvHot.setTextColor(getResources().getColor(R.color.e34646));
                tvHot.setCompoundDrawables(null, null, null, drawable);
            }
            cate_tag = val;
            // Switching tabs starts again at page 1, and that page-1 reply clears datalist before
            // filling it with the new tab's goods.
            page = 1;
            loadData();
        }
    }

    /**
     * vLoad starts visible and covers the page until the first successful reply hides it. llLoad
     * is the error part inside it and stays hidden until a load fails.
     */
    private void initLoadding() {
        llLoad = findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = findViewById(R.id.error_tvTips);
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);

        TextView tvBack = vLoad.findViewById(R.id.error_tvBack);
        TextView tvRefresh = vLoad.findViewById(R.id.error_tvRefresh);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current page, which the failure branch has already rolled back.
                loadData();
            }
        });
    }

    private void initView() {
        gvGoods = findViewById(R.id.category_gvGoods);
        tvLoadTips = findViewById(R.id.category_tvLoadTips);
        banner = findViewById(R.id.category_banner);
        // Lets the banner follow this activity's lifecycle, alongside the explicit start and stop
        // in onStart and onStop.
        banner.addBannerLifecycleObserver(this);

        etSearch = findViewById(R.id.category_etSearch);
        imgBack = findViewById(R.id.category_imgBack);
        tvJing = findViewById(R.id.category_tvJing);

        categoryViewPagerCates = findViewById(R.id.categoryViewPagerCates);
        tvTe = findViewById(R.id.category_tvTe);
        tvHot = findViewById(R.id.category_tvHot);
        llTopBar = findViewById(R.id.category_llTopBar);
        vStatus = findViewById(R.id.category_vStatus);

        pcfContent = findViewById(R.id.category_pcfContent);
        svMain = findViewById(R.id.category_svMain);
        initLoadding();
    }


    @Override
    public void OnBannerClick(Object data, int position) {
        // The banner adapter's urls were built in the same order as bannerlist, so position picks
        // the matching slide map.
        Map<String, Object> map = bannerlist.get(position);
        if (map.containsKey("goods_id")) {
            Intent intent = new Intent();
            intent.setClass(this, TuanGoodDetailActivity.class).putExtra("goods_id", map.get("goods_id").toString());
            startActivity(intent);
        }
    }

    /**
     * Receives the reply from post. what 1 carries the response body as msg.obj, and what 2
     * carries an error text that is matched and shown in a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the switch, so the progress indicator is hidden on success and on
            // failure alike.
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The first successful reply removes the loading cover for good. After that,
                    // later failures show only a toast and the tips text.
                    vLoad.setVisibility(View.GONE);
                    Map<String, Object> all = JsonUtil.Json2Map(msg.obj.toString());
                    if (all.containsKey("slider")) {
                        initViewPager(all.get("slider").toString());
                    }
                    if (all.containsKey("nav")) {
                        initNav(JsonUtil.GetMapList(all.get("nav").toString()));
                    }
                    if (all.containsKey("goods")) {
                        List<Map<String, Object>> temp = JsonUtil.GetMapList(all.get("goods").toString());
                        // A page-1 reply replaces the list, and any later page is appended to it.
                        if (page == 1) datalist.clear();
                        for (int i = 0; i < temp.size(); i++) {
                            datalist.add(temp.get(i));
                        }
                        // A page with fewer than 10 goods is taken as the last page. Example: 7
                        // items give false, and the tips then read that there is no more content.
                        isAbleLoadingMore = temp.size() < 10 ? false : true;
                        initLoadTips();
                        if (datalist.size() == 0) {
                            // An empty result detaches the adapter and skips the adapter build
                            // below.
                            gvGoods.setAdapter(null);
                            return;
                        }
                        // The from and to arrays are empty, so super.getView only inflates or
                        // reuses the row layout, and every field is bound by hand below.
                        SimpleAdapter sa = new SimpleAdapter(CategoryActivity.this, datalist, R.layout.layout_home_hot_goods_item1, new String[]{}, new int[]{}) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View v = super.getView(position, convertView, parent);

                                        TextView homeHotGoodsItem_tvShopPrice = (TextView) v.findViewById(R.id.homeHotGoodsItem_tvShopPrice);
                                        LinearLayout llEarn = (LinearLayout) v.findViewById(R.id.llEarn);
                                        TextView tvEarn = (TextView) v.findViewById(R.id.tvEarn);
                                        TextView homeHotGoodsItem_tvName = (TextView) v.findViewById(R.id.homeHotGoodsItem_tvName);
                                        TextView homeHotGoodsItem_tvPin = (TextView) v.findViewById(R.id.homeHotGoodsItem_tvPin);

                                        // Reads the row from datalist rather than from the
                                        // adapter's data, which is the same list here.
                                        Map<String, Object> tMap = datalist.get(position);
                                        //处理商品图片
                                        if (tMap.containsKey("goods_thumb")) {
                                            RecyclerImageView homeHotGoodsItem_imgGood = (RecyclerImageView) v.findViewById(R.id.homeHotGoodsItem_imgGood);
                                            Picasso.get().load(ImageUtil.initUrl(tMap.get("goods_thumb").toString())).fit().config(Bitmap.Config.RGB_565).centerCrop().placeholder(R.drawable.default_150).into(homeHotGoodsItem_imgGood);
                                        }
                                        //处理商城价格（原价）
                                        if (Global.isMarketer.equals("1")) {
                                            //是营销员
                                            homeHotGoodsItem_tvShopPrice.setVisibility(View.GONE);
                                            // Marketers see their commission in place of the
                                            // struck-through original price. loadData also adds
                                            // their token to the request.
                                            llEarn.setVisibility(View.VISIBLE);
                                            if (tMap.containsKey("commission")) {
                                                tvEarn.setText(tMap.get("commission").toString());
                                            }
                                        } else {
                                            if (tMap.containsKey("market_price")) {
                                                llEarn.setVisibility(View.GONE);
                                                homeHotGoodsItem_tvShopPrice.setVisibility(View.VISIBLE);
                                                homeHotGoodsItem_tvShopPrice.setText("原价:¥" + tMap.get("market_price").toString());
                                                // setFlags adds strike-through to the paint's flags.
                                                homeHotGoodsItem_tvShopPrice.getPaint().setFlags(homeHotGoodsItem_tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                            }
                                        }

                                        if (tMap.containsKey("goods_name")) {
                                            //区分是否是自营
                                            if (tMap.containsKey("is_official_platform") && tMap.get("is_official_platform").toString().equals("1")) {
                                                //是自营
                                                String str = "  自营   " + tMap.get("goods_name").toString();
                                                // The label prefix is two spaces, two label
                                                // characters and three spaces. The span covers
                                                // indices 0 to 6, so the badge takes the first six
                                                // characters and one space is left before the name.
                                                SpannableString spannableString = new SpannableString(str);
                                                spannableString.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"),
                                                        Color.parseColor("#FFFFFF"), UnitUtil.sp2px(CategoryActivity.this, 8)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                homeHotGoodsItem_tvName.setText(spannableString);
                                            } else {
                                                homeHotGoodsItem_tvName.setText(tMap.get("goods_name").toString());
                                            }
                                        }
                                        // Rows are reused as convertView, so a row without
                                        // goods_id has its click listener cleared; otherwise it
                                        // would still open an earlier row's goods.
                                        if (tMap.containsKey("goods_id")) {
                                            v.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    //跳转到商品详情
                                                    Intent intent = new Intent();
                                                    intent.setClass(CategoryActivity.this, TuanGoodDetailActivity.class)
                                                            .putExtra("goods_id", tMap.get("goods_id").toString());
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            v.setOnClickListener(null);
                                        }
                                        TextView homeHotGoodsItem_tvGroupPrice = (TextView) v.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);
                                        //处理拼团内容
                                        if (tMap.containsKey("group_status")) {
                                            // When group_status is "1", the tag is shown with the
                                            // group_buying price. Otherwise the tag is hidden and
                                            // the same text view shows shop_price.
                                            if (tMap.get("group_status").equals("1")) {
                                                homeHotGoodsItem_tvPin.setVisibility(View.VISIBLE);
                                                if (tMap.containsKey("group_buying")) {
                                                    homeHotGoodsItem_tvGroupPrice.setText("¥" + tMap.get("group_buying").toString());
                                                }
                                            } else {
                                                homeHotGoodsItem_tvPin.setVisibility(View.GONE);
                                                //更改原商城价格展示位
                                                if (tMap.containsKey("shop_price"))
                                                    homeHotGoodsItem_tvGroupPrice.setText(tMap.get("shop_price").toString());
                                            }
                                        }
                                        return v;
                                    }
                                };
                        // A new adapter over the whole datalist is set after every successful
                        // reply, including load-more pages.
                        gvGoods.setAdapter(sa);
                    }
                    break;
                case 2:
                    // A failed request lets loading happen again and undoes the page++ from the
                    // scroll listener, but never drops page below 1.
                    isAbleLoadingMore = true;
                    if (page > 1) {
                        page--;
                    }
                    // The error panel appears only while the loading cover is still up, which
                    // means no load has succeeded yet.
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // Only the two known error texts get their own tip, and any other text falls
                    // back to the generic reload tip.
                    if (msg.obj.toString().equals("请求超时")) {
                        tvTips.setText("加载超时，试试刷新页面~");
                    } else if (msg.obj.toString().equals("没有网络")) {
                        tvTips.setText("加载失败，请检查网络~");
                    } else {
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(CategoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initNav(List<Map<String, Object>> navList) {
        int pageSize = 8;
        //滑动页总数量
        int pageCount = (int) Math.ceil(navList.size() * 1.0 / pageSize);
        viewPagerList = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = (GridView) View.inflate(this, R.layout.layout_cate2_gridview_item, null);
            // Every page's adapter gets the whole navList plus its page index i and the page size.
            gridView.setAdapter(new Cate2GridViewAdpter(CategoryActivity.this, navList, i, pageSize));
            viewPagerList.add(gridView);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // The index into navList comes from the row's ViewHolder tag rather than from
                    // position, because position counts only within one page.
                    int indexinlst = ((Cate2GridViewAdpter.ViewHolder) view.getTag()).indexinlst;
                    intent.setClass(CategoryActivity.this, CategorySecondActivity.class)
                            .putExtra("cat_id", navList.get(indexinlst).get("cat_id").toString())
                            .putExtra("cat_name", navList.get(indexinlst).get("name").toString());
                    startActivity(intent);
                }
            });
        }
        categoryViewPagerCates.setAdapter(new MyViewPagerAdapter(viewPagerList));
        categoryViewPagerCates.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // While the scroll view sits exactly at the top, swiping the pager nudges it down
                // by one pixel.
                if(svMain.getScrollY()==0){
                    svMain.scrollTo(0,1);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    /**
     * Every caller sets page and cate_tag before calling this, because both are read here when the
     * request is built.
     */
    private void loadData() {
        // Cleared before sending. Only handler sets it again: from the page size on success, or
        // true on failure.
        isAbleLoadingMore = false;
        String params = "type=householdcls&parent_id=" + parent_id + "&status=" + cate_tag;
        if (Global.isMarketer.equals("1")) {
            params += "&token=" + Global.token;
        }
        // page comes last, after the optional marketer token.
        params += "&page=" + page;
        post(params, handler);
    }

    /**
     * Called with the raw slider text from each successful reply, so every reply rebuilds the
     * banner.
     */
    private void initViewPager(String slider) {
        bannerlist.clear();
        // This replaces the list that OnBannerClick indexes into. Slides without "img" are left
        // out of both urls and bannerlist.
        List<Map<String, Object>> slides = JsonUtil.GetMapList(slider);
        bannerlist = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).containsKey("img")) {
                bannerlist.add(slides.get(i));
                urls.add(ImageUtil.initUrl(slides.get(i).get("img").toString()));
            }
        }

        // The adapter gets urls that already went through ImageUtil.initUrl, and onBindView passes
        // each one through it again before loading.
        banner.setAdapter(new BannerImageAdapter<String>(urls) {
            @Override
            public void onBindView(BannerImageHolder holder, String url, int position, int size) {
                Picasso.get().load(ImageUtil.initUrl(url)).placeholder(R.drawable.default_150).into(holder.imageView);
            }
        }).setOnBannerListener(this).setIndicator(new CircleIndicator(this));
    }

    @Override
    public void onClick(View v) {
        // The back arrow closes the page. The search field does not take text input here and only
        // opens SearchKeyActivity.
        switch (v.getId()) {
            case R.id.category_imgBack:
                finish();
                break;
            case R.id.category_etSearch:
                Intent intent = new Intent();
                intent.setClass(this, SearchKeyActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 处理加载完毕
     */
    private void initLoadTips() {
        // Reflects the value that handler has just set for isAbleLoadingMore.
        this.tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    //设置下拉通知
    private void reLoadData() {
        // Pulling down waits 1000 ms and then reloads page 1 with the current tab.
        PtrDefaultHandler ptrDefaultHandler = new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //执行刷新操作
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the reload when the activity is already closing by the time the
                        // delay ends.
                        if (isFinishing()) {
                            return;
                        }
                        page = 1;
                        loadData();
                        // The refresh header is closed as soon as the request is handed to post,
                        // not when the reply arrives.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content can no longer scroll up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        };
        pcfContent.setPtrHandler(ptrDefaultHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate may finish before the banner is set up
        if (banner != null) {
            banner.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the banner each time the page becomes visible again. onStop pauses it.
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the banner while the page is not visible.
        banner.stop();
    }
}
