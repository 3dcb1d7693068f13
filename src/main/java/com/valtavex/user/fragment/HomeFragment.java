/*
 * Builds and drives the home screen. onCreateView inflates the layout once and wires the views. It
 * then either renders the home JSON passed in the "homeData" argument or fetches it through
 * loadData. showData turns that JSON into two horizontally scrolling category rows, a poster list,
 * appended grids of hot goods and an image carousel; loadMore, triggered near the bottom of
 * svMain, appends further pages of hot goods through loadMorehandler and the shared page counter.
 * The city label comes from device location via AMapLocationUtil, or from a manual address pick
 * that is geocoded into Global.latitude and Global.longitude. Broadcasts for login, logout and
 * purchase reload the page, push broadcasts recount unread notices, and onDestroy undoes the
 * receiver and EventBus registrations.
 */
package com.valtavex.user.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.valtavex.user.BargainListActivity;
import com.valtavex.user.CategoryActivity;
import com.valtavex.user.CategorySearchActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.NewsActivity;
import com.valtavex.user.R;
import com.valtavex.user.SearchKeyActivity;
import com.valtavex.user.ServiceCate2Activity;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.SpecialOfferActivity;
import com.valtavex.user.adapter.HomeHotGridViewAdapter;
import com.valtavex.user.callbacks.AMapLocationCallback;
import com.valtavex.user.fragment.notify.HomeNotify;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.itembean.HomeHotItem;
import com.valtavex.user.picker.AddressPickTask;
import com.valtavex.user.util.AMapLocationUtil;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.ObservableHorizontalScrollView;
import com.valtavex.user.view.ObservableScrollView;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, OnBannerListener {
    private LinearLayout    llOrderKey, llLocation, llNavService, llHead, llAdlist, llNavGoods1, llHot;
    private ImageView imgLocation, imgNotice;
    private TextView  tvLocation, tvNoticeTips;
    private ObservableScrollView svMain;
    private RelativeLayout rlTotop, rlNotice, rlBanner, rlSLine, rlGLine;
    private PtrClassicFrameLayout pcfContent;
    private View root;
    /**
     * screenHeight is the display height in pixels and sets the load-more threshold; DP15 is 15dp
     * in pixels and is the largest left margin the scroll indicator lines can get.
     */
    private int screenHeight, DP15;
    private boolean isLoadingMore = false;

    /**
     * Carousel entries parsed from the last "carousel" JSON; OnBannerClick indexes this by banner
     * position, so it must stay in the same order as the image list given to the banner.
     */
    private  List<Map<String, Object>> bannerlist = new ArrayList<>();
    private Banner                     banner;
    private View sline, gline;
    /**
     * Full widths of the service and goods category rows, each item being a fifth of the screen;
     * they are zero until setNavWidthValue runs on filled rows, and while a width is zero its
     * scroll listener leaves the indicator line alone.
     */
    private int SERVICE_WIDTH = 0, GOODS_WIDTH = 0;
    private ObservableHorizontalScrollView hsvService;
    private ObservableHorizontalScrollView hsvGoods;
    private int SCREEN_WIDTH;                       //屏幕宽度
    private float SHOW_TOTOP_HEIGHT;//隐藏置顶布局的滑动距离

    /**
     * Created in onCreateView; clicks, EventBus notices and geocode results call into it, so they
     * rely on the view having been built first.
     */
    private AMapLocationUtil  aMapLocationUtil = null;

    /**
     * Registered for "init_navigation": shows Global.city and saves the current Global coordinates
     * and the shown city to the "latlng" preferences, with commit writing synchronously.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvLocation.setText(Global.city);
            getActivity().getSharedPreferences("latlng", Context.MODE_PRIVATE).edit().putString("lat", Global.latitude).putString("lng", Global.longitude).putString("city", tvLocation.getText().toString()).commit();
        }
    };
    /**
     * Registered for "pgk_buy_success", "logout" and "login_success" in onCreateView.
     */
    BroadcastReceiver br = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the registered events restarts from the first page and reloads the whole
            // page; showData appends the hot goods, so they are cleared first, as on a refresh.
            page = 1;
            llHot.removeAllViews();
            loadData();
        }
    };

    /**
     * Must run after initView, since every listener here is set on views it looked up.
     */
    private void initListener() {
        llOrderKey.setOnClickListener(this);
        llLocation.setOnClickListener(this);
        rlTotop.setOnClickListener(this);
        rlNotice.setOnClickListener(this);
        // Distance in pixels that svMain must scroll before the back-to-top button appears.
        SHOW_TOTOP_HEIGHT = UnitUtil.dp2px(getActivity(), 1000);
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt) {
                rlTotop.setVisibility(t > SHOW_TOTOP_HEIGHT ? View.VISIBLE : View.GONE);
                // Header styling only changes within the first 1000 px. Past 240 px the header
                // turns solid red with white icons, and below that it is transparent with red
                // icons, so a scroll of 300 px gives the red header.
                if (t < 1000) {
                    llHead.setBackgroundColor(Color.parseColor(t > 240 ? "#f62d2d" : "#00000000"));
                    imgNotice.setImageResource(t > 240 ? R.drawable.icon_comment_ffffff : R.drawable.icon_comment_f62d2d);
                    tvNoticeTips.setBackgroundResource(t > 240 ? R.drawable.shape_sffffff_r100 : R.drawable.shape_sf62d2d_r100);
                    tvNoticeTips.setTextColor(Color.parseColor(t > 240 ? "#f62d2d" : "#ffffff"));
                    imgLocation.setImageResource(t > 240 ? R.drawable.icon_down_ffffff : R.drawable.icon_down_f62d2d);
                }
                // Requests the next page once the scroll position comes within 360 px plus one
                // screen of the content end; content 5000 px high on a 1920 px screen triggers
                // past t = 2720. isLoadingMore blocks repeat requests until loadMorehandler clears
                // it.
                if (!isLoadingMore && t > who.getChildAt(0).getHeight() - screenHeight - 360) {
                    isLoadingMore = true;
                    // The page is advanced before the request; loadMorehandler steps it back on
                    // failure so the same page is tried again.
                    page += 1;
                    loadMore();
                }
            }
        });

        hsvService.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (SERVICE_WIDTH > SCREEN_WIDTH) {
                    // Moving the outer scroll off 0 makes checkContentCanBePulledDown in
                    // reLoadData see content that is not at its top, so a horizontal swipe here
                    // does not start a pull-to-refresh.
                    if (svMain.getScrollY() == 0) {
                        svMain.scrollTo(0, 1);
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sline.getLayoutParams();
                    // Maps the row's scroll offset onto 0..DP15. With a 1080 px screen and 8 items
                    // the row is 1728 px and the scroll range is 648, so x = 324 gives a margin of
                    // DP15 / 2; the width check above keeps the divisor positive.
                    params.leftMargin = DP15 * x / (SERVICE_WIDTH - SCREEN_WIDTH);
                    sline.setLayoutParams(params);
                }
            }
        });

        hsvGoods.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (GOODS_WIDTH > SCREEN_WIDTH) {
                    if (svMain.getScrollY() == 0) {
                        svMain.scrollTo(0, 1);
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gline.getLayoutParams();
                    // Same mapping as the service row, using the goods row width.
                    params.leftMargin = DP15 * x / (GOODS_WIDTH - SCREEN_WIDTH);
                    gline.setLayoutParams(params);
                }
            }
        });
    }


    /**
     * Parses nav as a JSON list and appends one item view per entry, to the services row when type
     * is "services" and to the goods row otherwise; it only appends, so showData clears the row
     * before each call.
     */
    private void initNavData(String nav, String type) {
        List<Map<String, Object>> list = JsonUtil.GetMapList(nav);
        for (int adIndex = 0; adIndex < list.size(); adIndex++) {
            View convertView = View.inflate(getContext(), R.layout.layout_home_cate_item, null);
            LinearLayout llItem = convertView.findViewById(R.id.homeCateItem_llItem);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llItem.getLayoutParams();
            // Each item takes a fifth of the screen width, so five fit on screen and the rest are
            // reached by horizontal scrolling.
            params.width = SCREEN_WIDTH / 5;
            llItem.setLayoutParams(params);
            final Map<String, Object> item = list.get(adIndex);
            ImageView imgCate = convertView.findViewById(R.id.homeCateItem_imgCate);
            TextView tvCateName = convertView.findViewById(R.id.homeCateItem_tvCateName);
            if (item.containsKey("name")) {
                tvCateName.setText(item.get("name").toString());
            }
            if (item.containsKey("pic")) {
                // Icons are decoded at 150x150 in RGB_565, which uses two bytes per pixel instead
                // of four.
                Picasso.get().load(ImageUtil.initUrl(item.get("pic").toString())).resize(150, 150).centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150_c).into(imgCate);
            }
            // Entries without both type and alias get no click handler.
            if (item.containsKey("type") && item.containsKey("alias")) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        // Goods entries start their activity inside each case, while service
                        // entries only choose the target and start it once after the inner switch.
                        switch (item.get("type").toString()) {
                            case "goods":
                                switch (item.get("alias").toString()) {
                                    case "quality_goods":
                                    case "brand":
                                    case "good_9_9":
                                    case "good_19_9":
                                        it.setClass(getContext(), SpecialOfferActivity.class)
                                                .putExtra("name", item.get("name").toString())
                                                .putExtra("tag", item.get("alias").toString());
                                        startActivity(it);
                                        break;
                                    case "bargain":
                                        // Bargains need a login: an empty Global.token sends the
                                        // user to LoginActivity instead.
                                        it.setClass(getContext(), Global.token.equals("") ? LoginActivity.class : BargainListActivity.class);
                                        startActivity(it);
                                        break;
                                    // The "全部分类" entry opens the category search with tag "1" for
                                    // goods; the service branch uses tag "4".
                                    case "全部分类":
                                        it.setClass(getContext(), CategorySearchActivity.class).putExtra("tag", "1");
                                        startActivity(it);
                                        break;
                                    default:
                                        // Any other goods alias opens the category page for the
                                        // entry's cid.
                                        it.setClass(getContext(), CategoryActivity.class).putExtra("parent_id", item.get("cid").toString());
                                        startActivity(it);
                                        break;
                                }
                                break;
                            case "service":
                                switch (item.get("alias").toString()) {
                                    case "service_9_9":
                                    case "service_1":
                                        it.setClass(getContext(), SpecialOfferActivity.class)
                                                .putExtra("name", item.get("name").toString())
                                                .putExtra("tag", item.get("alias").toString());
                                        break;
                                    case "全部分类":
                                        it.setClass(getContext(), CategorySearchActivity.class).putExtra("tag", "4");
                                        break;
                                    default:
                                        it.setClass(getContext(), ServiceCate2Activity.class).putExtra("parent_id", item.get("cid").toString());
                                        break;
                                }
                                startActivity(it);
                                break;
                            // Unknown types only show a toast with the type value.
                            default:
                                Toast.makeText(getActivity(), "未知分类type=" + item.get("type").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
            // setScrollLineIsHidden runs for each item with the whole list, so the indicator bar
            // shows only when the list has more than five entries; an empty list leaves the bar as
            // it was.
            if (type.equals("services")) {
                llNavService.addView(convertView);
                setScrollLineIsHidden(rlSLine, list);
            } else {
                llNavGoods1.addView(convertView);
                setScrollLineIsHidden(rlGLine, list);
            }
        }
    }

    /**
     * Counts stored push messages whose isRead is "0" and shows that count on the notice badge,
     * hiding it at zero; an absent "data" preference is read as an empty list.
     */
    private void initPushCount() {
        List<Map<String, Object>> s_pushmsgList = JsonUtil.GetMapList(getActivity().getSharedPreferences("pushdata", Context.MODE_PRIVATE).getString("data", "[]"));
        int pushCount = 0;
        for (int i = 0; i < s_pushmsgList.size(); i++) {
            if (s_pushmsgList.get(i).containsKey("isRead") && s_pushmsgList.get(i).get("isRead").equals("0")) {
                pushCount++;
            }
        }
        tvNoticeTips.setVisibility(pushCount == 0 ? View.GONE : View.VISIBLE);
        tvNoticeTips.setText(pushCount + "");
    }

    private void initView(View view) {
        llHot = view.findViewById(R.id.home_llHot);
        rlBanner = view.findViewById(R.id.home_rlBanner);
        pcfContent = view.findViewById(R.id.home_pcfContent);
        hsvService = view.findViewById(R.id.home_hsvService);
        hsvGoods = view.findViewById(R.id.home_hsvGoods);
        svMain = view.findViewById(R.id.home_svMain);
        llLocation = view.findViewById(R.id.home_llLocation);
        imgLocation = view.findViewById(R.id.home_imgLocation);
        tvLocation = view.findViewById(R.id.home_tvLocation);
        rlTotop = view.findViewById(R.id.home_rlTotop);
        banner = view.findViewById(R.id.home_banner);
        llOrderKey = view.findViewById(R.id.home_llOrderKey);
        llNavService = view.findViewById(R.id.home_llNavService);
        llNavGoods1 = view.findViewById(R.id.home_llNavGoods1);
        imgNotice = view.findViewById(R.id.home_imgNotice);
        tvNoticeTips = view.findViewById(R.id.home_tvNoticeTips);
        llHead = view.findViewById(R.id.home_llHead);
        llAdlist = view.findViewById(R.id.home_llAdlist);
        rlNotice = view.findViewById(R.id.home_rlNotice);
        sline = view.findViewById(R.id.home_sline);
        gline = view.findViewById(R.id.home_gline);
        rlSLine = view.findViewById(R.id.home_rlSLine);
        rlGLine = view.findViewById(R.id.home_rlGLine);

        // Clears the hot-goods container so the grids that showData appends start from nothing.
        llHot.removeAllViews();
        // Lets the banner follow this fragment's lifecycle.
        banner.addBannerLifecycleObserver(this);

        LinearLayoutManager mLinearLayoutManagerGoods = new LinearLayoutManager(getContext());
        mLinearLayoutManagerGoods.setOrientation(LinearLayoutManager.HORIZONTAL);
        llAdlist.removeAllViews();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        SCREEN_WIDTH = dm.widthPixels;
        DP15 = UnitUtil.dp2px(getContext(), 15);
        ViewGroup.LayoutParams params = rlBanner.getLayoutParams();
        // Banner height is 0.446667 of the screen width, so a 1080 px wide screen gives 482 px.
        params.height = (int) (dm.widthPixels * 0.446667);
        rlBanner.setLayoutParams(params);
        // Shows the unread badge before any data loads.
        initPushCount();
    }

    /**
     * Replaces the banner adapter with one that loads each URL through Picasso, and routes clicks
     * to OnBannerClick.
     */
    private void initViewPager(List<String> list) {
        banner.setAdapter(new BannerImageAdapter<String>(list) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
            }
        }).setOnBannerListener(this).setIndicator(new CircleIndicator(getContext()));
    }

    /**
     * Computes both row widths only while both are still zero, that is on the first showData that
     * adds nav items; later loads keep those widths. For example, 7 service items on a 1080 px
     * screen give 1512 px.
     */
    private void setNavWidthValue() {
        if (SERVICE_WIDTH == 0 && GOODS_WIDTH == 0) {
            SERVICE_WIDTH = (SCREEN_WIDTH * llNavService.getChildCount()) / 5;
            GOODS_WIDTH = (SCREEN_WIDTH * llNavGoods1.getChildCount()) / 5;
        }
    }

    private void setScrollLineIsHidden(RelativeLayout lineBg, List<Map<String, Object>> list) {
        // More than five items overflow the screen, so the bar under the row is shown.
        if (list.size() > 5) {
            lineBg.setVisibility(View.VISIBLE);
        } else {
            lineBg.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a province, city and county picker starting at the preset selection passed to execute.
     * The picked name becomes Global.city and the label text, and GeocodeSearch then resolves its
     * coordinates.
     */
    private void showAddress() {
        AddressPickTask task = new AddressPickTask(getActivity());
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // A picked county takes precedence; without one the city name is used.
                if (county == null) {
                    Global.city = city.getAreaName();
                    tvLocation.setText(Global.city);
                    GeocodeSearch(Global.city);
                } else {
                    Global.city = county.getAreaName();
                    tvLocation.setText(Global.city);
                    GeocodeSearch(Global.city);
                }
            }

            @Override
            public void onAddressInitFailed() {
                Toast.makeText(getActivity(), "数据初始化失败", Toast.LENGTH_SHORT).show();
            }
        });
        task.execute("广东","东莞","常平镇");
    }

    /**
     * Renders the home JSON, handling each section only when its key is present. The nav rows,
     * posters and banner are rebuilt, while hot goods are appended to llHot.
     */
    private void showData(String data) {
        Map<String, Object> json = JsonUtil.Json2Map(data);
        if (json.containsKey("sharesseller")) {
            String nav = "";
            // Drops the last character of the list text and closes it again with "]"; a text of
            // one character or less leaves nav empty.
            if (json.get("sharesseller").toString().length() > 1) {
                nav = json.get("sharesseller").toString().substring(0, json.get("sharesseller").toString().length() - 1) + "]";
            }
            llNavGoods1.removeAllViews();
            initNavData(nav, "goods");
        }
        if (json.containsKey("shareshop")) {
            String nav = "";
            if (json.get("shareshop").toString().length() > 1) {
                // Replaces the closing bracket with an extra "全部分类" service entry and a new
                // bracket, so "[{a}]" becomes "[{a},{the 全部分类 entry}]" and the service row ends
                // with that entry.
                nav = json.get("shareshop").toString().substring(0, json.get("shareshop").toString().length() - 1) + ",{ \"alias\": \"全部分类\", \"id\": \"44\", \"url\": \"index.php?r=site/index/household&id=1583\",\"cid\": \"\", \"name\": \"全部分类\", \"type\": \"service\", \"pic\": \"mobile/themes/default/img/order.png\"}]";
            }
            llNavService.removeAllViews();
            initNavData(nav, "services");
        }
        // Runs after both rows are filled, since the widths come from their child counts.
        setNavWidthValue();

        if (json.containsKey("adlist")) {
            llAdlist.removeAllViews();
            List<Map<String, Object>> list = JsonUtil.GetMapList(json.get("adlist").toString());
            for (int adIndex = 0; adIndex < list.size(); adIndex++) {
                Map<String, Object> item = list.get(adIndex);
                View convertView = View.inflate(getContext(), R.layout.layout_home_poster, null);
                ImageView imgGoods = convertView.findViewById(R.id.homePoster_imgGoods);
                TextView tvPrice = convertView.findViewById(R.id.homePoster_tvPrice);
                TextView tvEarn = convertView.findViewById(R.id.homePoster_tvEarn);
                LinearLayout llEarn = convertView.findViewById(R.id.homePoster_llEarn);
                TextView tvGoodsName = convertView.findViewById(R.id.homePoster_tvGoodsName);
                TextView tvGoodsTips = convertView.findViewById(R.id.homePoster_tvGoodsTips);

                if (item.containsKey("img_link")) {
                    Picasso.get().load(ImageUtil.initUrl(item.get("img_link").toString())).fit().centerCrop().placeholder(R.drawable.default_150).transform(new ImageCircleTransformUtil(UnitUtil.dp2px(getContext(), 5))).into(imgGoods);
                }
                // The commission block is shown only when Global.isMarketer is "1".
                llEarn.setVisibility(Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
                // The group-buy price is shown when group_status is "1" and the shop price
                // otherwise; with no group_status the price text stays as laid out.
                if (item.containsKey("group_status")) {
                    if (item.get("group_status").equals("1")) {
                        if (item.containsKey("group_buying")) {
                            tvPrice.setText(item.get("group_buying").toString());
                        }
                    } else {
                        if (item.containsKey("shop_price")) {
                            tvPrice.setText(item.get("shop_price").toString());
                        }
                    }
                }
                if (item.containsKey("commission")) {
                    tvEarn.setText(item.get("commission").toString());
                }
                if (item.containsKey("goods_name")) {
                    if (item.containsKey("is_official_platform") && item.get("is_official_platform").toString().equals("1")) {
                        // The label "  自营   " is 7 characters. The span covers the first 6 (the
                        // label with two spaces each side) as a rounded red badge with white text,
                        // leaving one plain space before the name.
                        Spannable spannableString = new SpannableString("  自营   " + item.get("goods_name").toString());
                        spannableString.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(getContext(), 8)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvGoodsName.setText(spannableString);
                    } else {
                        tvGoodsName.setText(item.get("goods_name").toString());
                    }
                }
                if (item.containsKey("goods_brief")) {
                    tvGoodsTips.setText(item.get("goods_brief").toString());
                }
                if (item.containsKey("goods_id")) {
                    // The goods id is kept in the view tag and read back on click.
                    convertView.setTag(item.get("goods_id").toString());
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent it = new Intent();
                            it.setClass(getContext(), TuanGoodDetailActivity.class).putExtra("goods_id", convertView.getTag().toString());
                            startActivity(it);
                        }
                    });
                }

                llAdlist.addView(convertView);
            }
        }


        if (json.containsKey("recommendgoods")) {
            List<Map<String, Object>> list = JsonUtil.GetMapList(json.get("recommendgoods").toString());
            // An empty page shows a toast and ends showData here.
            if (list.size() == 0) {
                Toast.makeText(getActivity(), "没有更多消息", Toast.LENGTH_SHORT).show();
                return;
            }
            List<HomeHotItem> listHot = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> item = list.get(i);
                // Entries lacking any of these six keys are dropped.
                if (!item.containsKey("goods_name") || !item.containsKey("goods_img") || !item.containsKey("group_buying") || !item.containsKey("shop_price") || !item.containsKey("commission") || !item.containsKey("goods_id")) {
                    continue;
                }
                listHot.add(new HomeHotItem(item.get("goods_name").toString(), item.get("goods_img").toString(), item.get("shop_price").toString(), item.get("group_buying").toString(), item.get("market_price").toString(), item.get("commission").toString(), "1", item.get("goods_id").toString(), item.containsKey("is_official_platform") ? item.get("is_official_platform").toString() : "0", item.get("group_status").toString()));
            }
            // Each page becomes its own grid view, appended below the earlier ones.
            HomeHotGridViewAdapter mHotAdapter = new HomeHotGridViewAdapter(getActivity(), listHot);
            View convertView = View.inflate(getContext(), R.layout.layout_home_hot_gv, null);
            MyGridView gvHot = convertView.findViewById(R.id.home_gvHot);
            gvHot.setAdapter(mHotAdapter);
            llHot.addView(convertView);
        }

        //设置bannerlist
        if (json.containsKey("carousel")) {
            bannerlist.clear();
            List<String> listBanner = new ArrayList<>();
            // bannerlist is replaced by the parsed list, and listBanner is built from it in the
            // same order, so banner positions map back to entries.
            bannerlist = JsonUtil.GetMapList(json.get("carousel").toString());
            for (int i = 0; i < bannerlist.size(); i++) {
                listBanner.add(ImageUtil.initUrl(bannerlist.get(i).get("img").toString()));
            }
            initViewPager(listBanner);
        }
    }

    /**
     * Starts an asynchronous geocode of the place name, used as both address and city, with the
     * result arriving in onGeocodeSearched; an exception while building or sending the query shows
     * a failure toast.
     */
    public void GeocodeSearch(String name) {
        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(this);
            GeocodeQuery query = new GeocodeQuery(name, name);
            geocodeSearch.getFromLocationNameAsyn(query);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnBannerClick(Object data, int position) {
        // position indexes bannerlist, which showData fills in the same order as the images.
        Map<String, Object> map = bannerlist.get(position);
        if (map.containsKey("type") && map.containsKey("goods_id")) {
            Intent it = new Intent();
            it.putExtra("goods_id", map.get("goods_id").toString());
            // Type "1" opens the group-goods detail and "4" the service detail, both receiving
            // goods_id; other types only show a toast.
            switch (map.get("type").toString()) {
                case "1":
                    it.setClass(getActivity(), TuanGoodDetailActivity.class);
                    startActivity(it);
                    break;
                case "4":
                    it.setClass(getActivity(), ServiceDetailActivity.class);
                    startActivity(it);
                    break;
                default:
                    Toast.makeText(getContext(), ("未知类型:" + map.get("type").toString()), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {
        Intent mIntent = new Intent();
        switch (v.getId()) {
            case R.id.home_llLocation:
                // When the location permission rationale should be shown, the user picks an
                // address by hand. Otherwise device location is requested, and beginLocation and
                // endLocation update the label.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showAddress();
                } else {
                    aMapLocationUtil.getLocation();
                }
                break;
            case R.id.home_rlNotice:
                // Notices need a login: an empty token opens LoginActivity, otherwise the badge is
                // hidden and the notices open.
                if (Global.token.equals("")) {
                    mIntent.setClass(getContext(), LoginActivity.class);
                    startActivity(mIntent);
                } else {
                    tvNoticeTips.setVisibility(View.GONE);
                    mIntent.setClass(getContext(), NewsActivity.class);
                    startActivity(mIntent);
                }

                break;
            case R.id.home_llOrderKey:     //跳转订单搜索页
                mIntent.setClass(getContext(), SearchKeyActivity.class);
                startActivity(mIntent);
                break;
            case R.id.home_rlTotop:         //进入页面滑动到顶部
                // Scrolls to 1 rather than 0, keeping the content just off its top edge as the
                // horizontal row listeners do.
                svMain.smoothScrollTo(0, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and kept across view re-creation; later calls reuse it.
        if (root == null) {
            screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            root = inflater.inflate(R.layout.fragment_home, container, false);
            initView(root);
            initListener();
            // An empty Global.city is set to the default city and the label stays as laid out;
            // otherwise the label shows the stored city.
            if (Global.city.equals("")) {
                Global.city = "东莞";
            } else {
                tvLocation.setText(Global.city);
            }
            // Location callbacks only update the label.
            aMapLocationUtil = new AMapLocationUtil(getContext(), new AMapLocationCallback() {
                @Override
                public void beginLocation() {
                    tvLocation.setText("定位中");
                }

                @Override
                public void endLocation(String city) {
                    tvLocation.setText(city);
                }
            });
            Bundle arg = getArguments();
            // Data passed in as "homeData" is rendered directly, and an empty string fetches the
            // page instead.
            if (arg.getString("homeData").equals("")) {
                loadData();
            } else {
                showData(arg.getString("homeData"));
            }
            // Installs the pull-to-refresh handler.
            reLoadData();
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("init_navigation"));
            getActivity().registerReceiver(br, new IntentFilter("pgk_buy_success"));
            getActivity().registerReceiver(br, new IntentFilter("logout"));
            getActivity().registerReceiver(br, new IntentFilter("login_success"));
            // pushbr recounts the badge on a new push and on logout.
            getActivity().registerReceiver(pushbr, new IntentFilter("get_new_push"));
            getActivity().registerReceiver(pushbr, new IntentFilter("logout"));
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before it is returned for reuse.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }


    BroadcastReceiver pushbr = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            initPushCount();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception here, for example from unregistering, is swallowed, and the steps after it
        // are skipped.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
            getActivity().unregisterReceiver(br);
            getActivity().unregisterReceiver(pushbr);
            aMapLocationUtil.destroyLocation();
            if (banner != null) {
                banner.destroy();
            }
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        // Only result code 1000 with at least one address is used: the first match's coordinates
        // go into Global and ongoing location updates stop. Any other code shows a failure toast.
        if (rCode == 1000) {
            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null && geocodeResult.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                LatLonPoint latLonPoint = address.getLatLonPoint();
                Global.latitude = "" + latLonPoint.getLatitude();
                Global.longitude = "" + latLonPoint.getLongitude();
                // Global.city takes the label's text, which showAddress has already set to the
                // picked name.
                Global.city = tvLocation.getText().toString();
                aMapLocationUtil.stopLocation();
            }
        } else {
            Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the main-page request: what 1 carries the page JSON for showData and what 2 an error
     * text for a toast. Nothing is drawn once the fragment has no activity.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    showData(msg.obj.toString());
                    break;
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler loadMorehandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            isLoadingMore = false;
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Here the payload is the goods list itself rather than the full page JSON,
                    // filtered by the same six keys as in showData.
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    if (list.size() == 0) {
                        Toast.makeText(getActivity(), "没有更多信息", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<HomeHotItem> listHot = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> item = list.get(i);
                        if (!item.containsKey("goods_name") || !item.containsKey("goods_img") || !item.containsKey("group_buying") || !item.containsKey("shop_price") || !item.containsKey("commission") || !item.containsKey("goods_id")) {
                            continue;
                        }
                        listHot.add(new HomeHotItem(item.get("goods_name").toString(), item.get("goods_img").toString(), item.get("shop_price").toString(), item.get("group_buying").toString(), item.get("market_price").toString(), item.get("commission").toString(), "1", item.get("goods_id").toString(), item.containsKey("is_official_platform") ? item.get("is_official_platform").toString() : "0", item.get("group_status").toString()));
                    }
                    HomeHotGridViewAdapter mHotAdapter = new HomeHotGridViewAdapter(getActivity(), listHot);
                    View convertView = View.inflate(getContext(), R.layout.layout_home_hot_gv, null);
                    MyGridView gvHot = convertView.findViewById(R.id.home_gvHot);
                    gvHot.setAdapter(mHotAdapter);
                    llHot.addView(convertView);
                    break;
                case 2:
                    // Reverts the increment made before the request.
                    page -= 1;
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Banner autoplay runs only while the fragment is started.
        banner.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stop();
    }

    private void loadData() {
        // Fetches the full home page; handler passes the result to showData.
        postV2("type=V21MainPage", "v2/Index/controller/Index", handler);
    }

    private void loadMore() {
        // Fetches one page of hot goods using the current page counter.
        postV2("type=getGoodsListByPage&page=" + page, "v2/Index/controller/Index", loadMorehandler);
    }

    private void reLoadData() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // After a one-second delay the hot list restarts from page 1 and the whole page
                // reloads; refreshComplete is called right after the request is issued, not when
                // it returns.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        llHot.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the content is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * An EventBus HomeNotify, delivered on the main thread, starts a location request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void aMapNotify(HomeNotify notify){
        aMapLocationUtil.getLocation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
