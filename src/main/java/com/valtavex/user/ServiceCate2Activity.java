/*
 * Drives a service-category screen for the category passed in as parent_id. loadData posts a
 * request and handler parses the reply. A page-one reply fills a banner, a paged grid of
 * sub-categories, three promoted goods and a list of shops, while later pages only append shops.
 * The page counter and the isAbleLoadingMore flag tie the parts together: the scroll listener
 * raises page and loads near the bottom, initShopList decides from the reply size whether more can
 * load, and a failure rolls page back. Pull-to-refresh resets page to one, and a location lookup
 * or manual area picker updates the area label.
 */
package com.valtavex.user;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.valtavex.user.adapter.Cate2GridViewAdpter;
import com.valtavex.user.adapter.MyViewPagerAdapter;
import com.valtavex.user.callbacks.AMapLocationCallback;
import com.valtavex.user.picker.AddressPickTask;
import com.valtavex.user.util.AMapLocationUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceCate2Activity extends BaseActivity implements View.OnClickListener, OnBannerListener{
    private ImageView imgBack;
    private ImageView imgcx, imgxr, imgTe;
    private ViewPagerForScrollView viewpagerCates;
    private String parent_id;
    private LinearLayout llLoad, llCatePointer, llContent, llTopBar;
    private PtrClassicFrameLayout pcfContent;
    /**
     * All shop rows shown so far, across every loaded page; initShopList clears it only when page
     * is 1 and redraws the whole list from it after each reply.
     */
    private List<Map<String, Object>> datalist = new ArrayList<>();
    /**
     * Replaced wholesale by initViewPager on each page-one reply, and empty until the first reply
     * arrives.
     */
    private List<Map<String, Object>> bannerlist = new ArrayList<>();
    private List<View> viewPagerList;
    private TextView tvArea, tvcxservicename, tvxrservicename, tvTeservicename, tvTips, tvLoadTips;
    private Banner banner;
    private LinearLayout llArea;
    private EditText etSearch;
    private View vLoad, vStatus;
    /**
     * Gate for the scroll-triggered load: loadData and the scroll listener clear it before a
     * request goes out, and it is set again by initShopList when 10 or more shops arrive or by a
     * failed request. initLoadTips mirrors it in the footer text.
     */
    private boolean isAbleLoadingMore = true;//是否允许加载更多
    private ObservableScrollView svMain;
    private AMapLocationUtil aMapLocationUtil = null;
    /**
     * Display height in pixels, read once in onCreate and used by the scroll listener to place the
     * auto-load threshold.
     */
    private int screenHeight;

    /**
     * Maps the clicked position to the matching bannerlist entry and opens ServiceDetailActivity
     * with its goods_id; an entry without goods_id does nothing.
     */
    @Override
    public void OnBannerClick(Object data, int position) {
        Map map = bannerlist.get(position);
        if (map.containsKey("goods_id")) {
            Intent intent = new Intent();
            intent.putExtra("goods_id", map.get("goods_id").toString());
            intent.setClass(ServiceCate2Activity.this, ServiceDetailActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Receives the reply for every loadData call. It is constructed on the thread that creates the
     * activity, so it runs on the UI thread and may touch views. A what of 1 carries the reply
     * JSON text in obj and a what of 2 carries an error text; the progress indicator is hidden for
     * both.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ServiceCate2Activity.this.hideProgress();
            switch (msg.what) {
                case 1:
                    vLoad.setVisibility(View.GONE);
                    // Parsed for every successful reply, but only the page-one branch reads it.
                    final Map map = JsonUtil.Json2Map(msg.obj.toString());
                    Map adMap;
                    // Later pages reply with a bare shop array, so the whole text goes to
                    // initShopList; returning here skips the final initLoadTips, which
                    // initShopList has already called.
                    if(page>1){
                        initShopList(msg.obj.toString());
                        return;
                    }else {
                        if (map.containsKey("slider")) {
                            initViewPager(map.get("slider").toString());
                        }
                        // nav holds the sub-category list, which initNav pages eight to a screen.
                        if(map.containsKey("nav")){
                            List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("nav").toString());
                            initNav(list);
                        }
                        // Each ad slot is filled from its own key: adbk feeds imgxr and its
                        // caption, adtj feeds imgTe, and adjx feeds imgcx. A slot whose value is
                        // an empty string or boolean false is left as it was, and within a slot
                        // the image, click target and caption are each set only when their keys
                        // exist.
                        if (map.containsKey("ad")){
                            adMap = JsonUtil.Json2Map(map.get("ad").toString());
                            if(adMap.containsKey("adbk")&&!adMap.get("adbk").equals("")&&!adMap.get("adbk").equals(false)){
                                Map tempMap = JsonUtil.Json2Map(adMap.get("adbk").toString());
                                if(tempMap.containsKey("goods_thumb")){
                                    Picasso.get().load(ImageUtil.initUrl(tempMap.get("goods_thumb").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgxr);
                                }
                                if (tempMap.containsKey("goods_id")){
                                    String goods_id = tempMap.get("goods_id").toString();
                                    imgxr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(ServiceCate2Activity.this, ServiceDetailActivity.class).putExtra("goods_id",goods_id);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if(tempMap.containsKey("goods_name")&&tempMap.containsKey("group_buying")){
                                    // The caption joins the name, three spaces, the group-buy
                                    // label and the price, so name A with group_buying 99 gives "A
                                    // 拼团价¥99".
                                    tvxrservicename.setText(tempMap.get("goods_name").toString()+"   "+"拼团价"+"¥"+tempMap.get("group_buying").toString());
                                }
                            }
                            if(adMap.containsKey("adtj")&&!adMap.get("adtj").equals("")&&!adMap.get("adtj").equals(false)){
                                Map tempMap = JsonUtil.Json2Map(adMap.get("adtj").toString());
                                if(tempMap.containsKey("goods_thumb")){
                                    Picasso.get().load(ImageUtil.initUrl(tempMap.get("goods_thumb").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgTe);
                                }
                                if (tempMap.containsKey("goods_id")){
                                    String goods_id = tempMap.get("goods_id").toString();
                                    imgTe.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(ServiceCate2Activity.this, ServiceDetailActivity.class).putExtra("goods_id",goods_id);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if(tempMap.containsKey("goods_name")&&tempMap.containsKey("group_buying")){
                                    tvTeservicename.setText(tempMap.get("goods_name").toString()+"   "+"拼团价"+"¥"+tempMap.get("group_buying").toString());
                                }
                            }
                            if(adMap.containsKey("adjx")&&!adMap.get("adjx").equals("")&&!adMap.get("adjx").equals(false)){
                                Map tempMap = JsonUtil.Json2Map(adMap.get("adjx").toString());
                                if(tempMap.containsKey("goods_thumb")){
                                    Picasso.get().load(ImageUtil.initUrl(tempMap.get("goods_thumb").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgcx);
                                }
                                if (tempMap.containsKey("goods_id")){
                                    String goods_id = tempMap.get("goods_id").toString();
                                    imgcx.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(ServiceCate2Activity.this, ServiceDetailActivity.class).putExtra("goods_id",goods_id);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if(tempMap.containsKey("goods_name")&&tempMap.containsKey("group_buying")){
                                    tvcxservicename.setText(tempMap.get("goods_name").toString()+"   "+"拼团价"+"¥"+tempMap.get("group_buying").toString());
                                }
                            }
                        }
                        // The first page's shops arrive nested under shopList, unlike the bare
                        // array that later pages return.
                        if (map.containsKey("shopList")) {
                            initShopList(map.get("shopList").toString());
                        }
                    }

                    break;
                case 2:
                    // A failed request re-enables loading and, for pages past the first, steps
                    // page back so the next scroll trigger asks for the same page again.
                    isAbleLoadingMore = true;
                    if (page > 1) {
                        page--;
                    }
                    // vLoad is hidden only after a successful reply, so the error panel with its
                    // back and refresh buttons appears only when nothing has loaded yet; later
                    // failures just show the toast.
                    if(vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // The tip is chosen by an exact match on the error text, and any other text
                    // falls back to the generic refresh hint.
                    if(msg.obj.toString().equals("请求超时")){
                        tvTips.setText("加载超时，试试刷新页面~");
                    }else if(msg.obj.toString().equals("没有网络")){
                        tvTips.setText("加载失败，请检查网络~");
                    }else{
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(ServiceCate2Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs after both cases so the footer matches isAbleLoadingMore; for example, it reads
            // "上拉加载更多" after a failure because case 2 set the flag to true.
            initLoadTips();
        }
    };

    /**
     * Makes one request per missing location or storage permission, each under its own request
     * code from 1000 to 1003.
     */
    private void doCheckPermission(){
        if (ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.ACCESS_COARSE_LOCATION"},1000);
        }
        if (ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.ACCESS_FINE_LOCATION"},1001);
        }
        if (ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},1002);
        }
        if (ContextCompat.checkSelfPermission(this,"android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.READ_EXTERNAL_STORAGE"},1003);
        }

    }

    /**
     * Starts a location lookup on every permission result, whatever the request code and whether
     * or not access was granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        aMapLocationUtil.getLocation();
    }

    /**
     * Wires the back, search and area clicks to onClick and installs the scroll listener that
     * recolours the top bar and drives paging; it must run after initView because it uses the
     * bound views.
     */
    private void initListener() {
        imgBack.setOnClickListener(this);
        etSearch.setOnClickListener(this);
        llArea.setOnClickListener(this);
        // Moves the scroll view down one pixel when it sits exactly at the top; initNav repeats
        // the same nudge while the category pager scrolls.
        if (svMain.getScrollY() == 0){
            svMain.scrollTo(0, 1);
        }
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener(){
            @Override
            public void onScrollChanged(ObservableScrollView who,
                                        int l, int t, int oldl, int oldt){
                //滑动距离t大于240时导航栏显示红色背景，否则透明
                vStatus.setBackgroundColor(Color.parseColor(t > 240 ? "#F62D2D" : "#00000000"));
                llTopBar.setBackgroundColor(Color.parseColor(t <= 240 ? "#00000000" : "#F62D2D"));
                //当可加载更多时监听滚动距离，滚动到底部自动加载
                if(isAbleLoadingMore) {
                    //如果当前滑动距离大于（scrollview中的组件总高度 - 屏幕高度 - 360）即可自动加载下一页
                    if(t > who.getChildAt(0).getHeight() - screenHeight - 360) {
                        // The gate is cleared before page is raised so the following stream of
                        // scroll events cannot send another request past the same threshold. For
                        // example, a content height of 3000 and a screenHeight of 1920 give a
                        // threshold of 3000 - 1920 - 360 = 720, so the first event with t of 721
                        // loads the next page.
                        isAbleLoadingMore = false;
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * Binds the full-screen loading and error layer, showing the loading view and keeping the
     * error panel hidden until a first-load failure reveals it.
     */
    private void initLoadding() {
        llLoad = (LinearLayout) findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = (TextView) findViewById(R.id.error_tvTips);
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);

        TextView tvBack = (TextView) vLoad.findViewById(R.id.error_tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvRefresh = (TextView) vLoad.findViewById(R.id.error_tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the request for the current page value without resetting it.
                loadData();
            }
        });
    }

    /**
     * Splits the category list into ViewPager pages, one GridView per page; each grid's adapter
     * gets the whole list, its page index and a page size of 8.
     */
    private void initNav(final List<Map<String, Object>> list) {
        // Eight or fewer entries fit on one page, so the page pointer row is hidden.
        if (list.size() <= 8){
            llCatePointer.setVisibility(View.GONE);
        }
        // Rounds up: 13 categories give ceil(13 / 8.0) = 2 pages, 8 give 1 page, and an empty list
        // gives 0 pages and an empty pager.
        int pageCount = (int) Math.ceil(list.size() * 1.0 / 8);
        viewPagerList = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = (GridView) View.inflate(this, R.layout.layout_cate2_gridview_item, null);
            gridView.setAdapter(new Cate2GridViewAdpter(this, list, i, 8));
            viewPagerList.add(gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list index is read from the ViewHolder tagged on the tapped cell, not
                    // from the click position; an entry lacking cat_id or name only shows a toast.
                    Cate2GridViewAdpter.ViewHolder holder = (Cate2GridViewAdpter.ViewHolder) view.getTag();
                    int indexinlst = holder.indexinlst;
                    if (list.get(indexinlst).containsKey("cat_id") && list.get(indexinlst).containsKey("name")) {
                        Intent intent = new Intent();
                        intent.setClass(ServiceCate2Activity.this, ServiceSubCategoryListActivity.class)
                                .putExtra("cat_id", list.get(indexinlst).get("cat_id").toString())
                                .putExtra("cat_name", list.get(indexinlst).get("name").toString());
                        startActivity(intent);
                    }else {
                        Toast.makeText(ServiceCate2Activity.this, "该分类缺少必要的参数", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        viewpagerCates.setAdapter(new MyViewPagerAdapter(viewPagerList));
        // onPageScrolled repeats initListener's one-pixel nudge of the scroll view while pages are
        // swiped.
        viewpagerCates.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                super.onPageScrolled(arg0, arg1, arg2);
                if (svMain.getScrollY() == 0) {
                    svMain.scrollTo(0, 1);
                }
            }
        });
    }

    /**
     * Appends one reply's shops to datalist and rebuilds every row from scratch, so each call
     * inflates one row per shop shown so far. For example, page 1 with 10 shops then page 2 with 7
     * leaves 17 rows and disables further loading.
     */
    private void initShopList(String obj) {
        List<Map<String, Object>> list = JsonUtil.GetMapList(obj);
        llContent.removeAllViews();
        if (page == 1) {
            datalist.clear();
        }
        for (int i=0;i<list.size();i++) {
            datalist.add(list.get(i));
        }

        //如果返回的数据不够则禁止加载更多
        if(list.size() < 10) {
            // Exactly 10 shops still allows another page, so a last page of exactly 10 costs one
            // more request before loading stops.
            isAbleLoadingMore = false;
        } else {
            isAbleLoadingMore = true;
        }
        // The footer is updated before the empty check, so it still reads "没有更多内容了" when page one
        // has no shops.
        initLoadTips();
        if(datalist.size()==0){
            return;
        }
        for(int i=0;i<datalist.size();i++){
            Map map = datalist.get(i);
            View viewStoreItem = View.inflate(this, R.layout.layout_store_list_item, null);
            ImageView imgGoods = viewStoreItem.findViewById(R.id.sli_imgStore);
            TextView tvStoreCate = viewStoreItem.findViewById(R.id.sli_tvServiceType);
            TextView tvDistance = viewStoreItem.findViewById(R.id.sli_tvDistance);
            TextView tvGoodsName = viewStoreItem.findViewById(R.id.sli_tvStoreName);
            LinearLayout llService = viewStoreItem.findViewById(R.id.sli_llService);
            TextView tvMore = viewStoreItem.findViewById(R.id.sli_tvMore);
            TextView tvStoreAddress = viewStoreItem.findViewById(R.id.sli_tvAddress);
            String ru_id="";
            if (map.containsKey("logo_thumb")) {
                Picasso.get().load(ImageUtil.initUrl(map.get("logo_thumb").toString()))
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgGoods);
            }
            if (map.containsKey("shopMainCat")){
                tvStoreCate.setText(map.get("shopMainCat").toString());
            }
            // Distance shows only when both region_name and distance_um exist. Values above 1000
            // become kilometres with one decimal, so 1534 gives "1.5km", while 1000 and below keep
            // the raw text plus "m", as in "800m". A non-numeric distance_um makes parseDouble
            // throw.
            if (map.containsKey("region_name")&&map.containsKey("distance_um")){
                String distance = "";
                Double tempd = Double.parseDouble(map.get("distance_um").toString());
                if(tempd>1000){
                    DecimalFormat df = new DecimalFormat("######0.0");
                    distance = df.format(tempd/1000)+"km";
                }else {
                    distance = map.get("distance_um").toString()+"m";
                }
                tvDistance.setText(map.get("region_name").toString()+"  "+distance);
            }
            if (map.containsKey("shop_address")){
                tvStoreAddress.setText(map.get("shop_address").toString());
            }
            if (map.containsKey("shop_name")){
                tvGoodsName.setText(map.get("shop_name").toString());
            }
            // Without ru_id, neither the row nor its more link gets a click handler.
            if (map.containsKey("ru_id")){
                ru_id = map.get("ru_id").toString();
                String finalRu_id = ru_id;
                tvMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ServiceCate2Activity.this, ServiceIndexActivity.class).putExtra("shopId", finalRu_id);
                        startActivity(intent);
                    }
                });
                viewStoreItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ServiceCate2Activity.this, ServiceIndexActivity.class).putExtra("shopId", finalRu_id);
                        startActivity(intent);
                    }
                });
            }
            // The more link shows only when goodsSurplus exists and is not the text "0".
            if (map.containsKey("goodsSurplus") && !map.get("goodsSurplus").toString().equals("0")) {
                tvMore.setVisibility(View.VISIBLE);
            } else {
                tvMore.setVisibility(View.GONE);
            }
            if(map.containsKey("goodsList")){
                List<Map<String,Object>> listServiceTemp = JsonUtil.GetMapList(map.get("goodsList").toString());
                for(int j=0;j<listServiceTemp.size();j++){
                    Map map1 = listServiceTemp.get(j);
                    View viewService = View.inflate(this, R.layout.layout_store_service_item, null);
                    TextView tvServicePrice = viewService.findViewById(R.id.sli_tvPrice);
                    TextView tvServiceName = viewService.findViewById(R.id.sli_tvServiceName);
                    // The price follows group_status: "1" shows group_buying, any other value
                    // shows shop_price, and a missing group_status leaves the price text as
                    // inflated.
                    if (map1.containsKey("group_status")){
                        String type = map1.get("group_status").toString();
                        if (type.equals("1")){   //正在拼团
                            if(map1.containsKey("group_buying")){
                                tvServicePrice.setText("¥"+map1.get("group_buying").toString());
                            }
                        }else {     //非拼团
                            if(map1.containsKey("shop_price")){
                                tvServicePrice.setText("¥"+map1.get("shop_price").toString());
                            }
                        }
                    }
                    if(map1.containsKey("goods_name")){
                        tvServiceName.setText(map1.get("goods_name").toString());
                    }
                    if (map1.containsKey("goods_id")){
                        String goods_id = map1.get("goods_id").toString();
                        viewService.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(ServiceCate2Activity.this,ServiceDetailActivity.class).putExtra("goods_id",goods_id);
                                startActivity(intent);
                            }
                        });
                    }
                    llService.addView(viewService);
                }
            }
            llContent.addView(viewStoreItem);
        }
    }
    /**
     * Binds every view field from activity_servicecate2, ties the banner to the activity
     * lifecycle, shows the stored city and prepares the loading layer. It must run before
     * initListener, initRefresh and loadData, which all use these fields.
     */
    private void initView() {
        tvLoadTips = (TextView) findViewById(R.id.category_tvLoadTips);
        banner = (Banner) findViewById(R.id.serviceCate2_banner);
        banner.addBannerLifecycleObserver(this);//添加生命周期观察者
        tvArea = (TextView) findViewById(R.id.serviceCate2_tvArea);
        llArea = (LinearLayout) findViewById(R.id.serviceCate2_llArea);
        etSearch = (EditText) findViewById(R.id.serviceCate2_etSearch);
        imgBack = (ImageView) findViewById(R.id.serviceCate_imgBack);
        llContent = (LinearLayout) findViewById(R.id.car_llContent);
        viewpagerCates = (ViewPagerForScrollView) findViewById(R.id.serviceCate2_viewpagerCates);
        llCatePointer = (LinearLayout) findViewById(R.id.serviceCate2_llCatePointer);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.servicecate_pcfContent);
        imgxr = (ImageView) findViewById(R.id.category_imgxr);
        imgTe = (ImageView) findViewById(R.id.category_imgTe);
        imgcx = (ImageView) findViewById(R.id.category_imgcx);
        vStatus = findViewById(R.id.serviceCate_vStatus);
        llTopBar = (LinearLayout) findViewById(R.id.serviceCate_llTopBar);
        tvcxservicename = (TextView) findViewById(R.id.category_tvcxservicename);
        tvxrservicename = (TextView) findViewById(R.id.category_tvxrservicename);
        tvTeservicename = (TextView) findViewById(R.id.category_tvTeservicename);
        svMain = (ObservableScrollView) findViewById(R.id.servicecate_svMain);
        tvArea.setText(Global.city);
        initLoadding();
        llContent.removeAllViews();
    }

    private void initViewPager(String jsonpics) {
        bannerlist.clear();
        // Any slider text shorter than 5 characters, such as "[]" or "", is treated as no banners
        // and leaves bannerlist empty.
        // bannerlist is kept as a field because OnBannerClick looks up the clicked entry by its
        // position in it.
        if(jsonpics.length()>=5) {
            bannerlist = JsonUtil.GetMapList(jsonpics);
        }
        // Only entries with an img key contribute an image, and each one is passed through
        // ImageUtil.initUrl.
        List<String> imgList = new ArrayList<>();
        for (int i = 0; i < bannerlist.size(); i++) {
            if (bannerlist.get(i).containsKey("img")) {
                imgList.add(ImageUtil.initUrl(bannerlist.get(i).get("img").toString()));
            }
        }
        // Banner clicks go to this activity's OnBannerClick, and CircleIndicator supplies the page
        // dots.
        banner.setAdapter(new BannerImageAdapter<String>(imgList) {
                    @Override
                    public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                        Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
                    }
                })
                .setIndicator(new CircleIndicator(this))
                .setOnClickListener(this);
    }

    /**
     * Posts the category id and the Global coordinates to the Shop endpoint, and both kinds of
     * reply come back through handler. Page 1 asks for the whole screen with serviceMainCatDetail,
     * while later pages ask only for that page of the shop list.
     */
    private void loadData() {
        // Blocks scroll-triggered loads while this request is pending; the reply or the failure
        // reopens the gate.
        isAbleLoadingMore = false;
        if (page == 1) {
            postV2("type=serviceMainCatDetail&catMainID=" + parent_id + "&lng=" + Global.longitude + "&lat=" + Global.latitude, "v2/Index/controller/Shop", handler);
        } else {
            postV2("type=getServiceMainCatShopList&catMainID=" + parent_id + "&lng=" + Global.longitude + "&lat=" + Global.latitude + "&page=" + page, "v2/Index/controller/Shop", handler);
        }
    }

    /**
     * Opens the province, city and county picker on a fixed preselected area, then stores the
     * chosen name in Global.city and the area label; it does not reload the shop list.
     */
    private void showAddress() {
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // The county name is used when one is returned, and the city name otherwise.
                if (county == null) {
                    Global.city = city.getAreaName();
                    tvArea.setText(Global.city);
                } else {
                    Global.city = county.getAreaName();
                    tvArea.setText(Global.city);
                }
            }
            @Override
            public void onAddressInitFailed() {
                Toast.makeText(ServiceCate2Activity.this, "数据初始化失败", Toast.LENGTH_SHORT).show();
            }
        });
        task.execute("广东", "东莞", "常平镇");
    }

    /**
     * Routes the three clicks wired in initListener by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.serviceCate_imgBack:
                finish();
                break;
            case R.id.serviceCate2_etSearch:
                Intent intent2 = new Intent();
                intent2.setClass(ServiceCate2Activity.this, SearchKeyActivity.class);
                startActivity(intent2);
                break;
            case R.id.serviceCate2_llArea:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上先判断定位权限，否则直接手动选择地区
                    boolean shouldProvideRationale =
                            shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
                    // 如果已经请求过权限，且用户拒绝了请求.
                    if (shouldProvideRationale) {
                        showAddress();
                    } else {
                        // Starts the location lookup, whose callback built in onCreate updates the
                        // label and triggers a refresh.
                        aMapLocationUtil.getLocation();
                    }
                } else {
                    showAddress();
                }
                break;
        }
    }

    /**
     * Order matters here: the parent_id check returns before any view is bound, views, listeners
     * and refresh handling are set up before the first loadData, and the location helper is built
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under a transparent status bar; the scroll listener then colours
        // vStatus and llTopBar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_servicecate2);
        Intent intent = getIntent();
        // Without parent_id no request can be formed, so the screen closes at once; calling finish
        // from onCreate skips onStart, and the null checks in onDestroy cover the fields left
        // unbound.
        if (!intent.hasExtra("parent_id")) {
            Toast.makeText(ServiceCate2Activity.this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WindowManager wm = this.getWindowManager();
        screenHeight = wm.getDefaultDisplay().getHeight();
        parent_id = intent.getStringExtra("parent_id");
        initView();
        initListener();
        initRefresh();
        loadData();
        aMapLocationUtil = new AMapLocationUtil(ServiceCate2Activity.this, new AMapLocationCallback() {
            @Override
            public void endLocation(String city) {
                tvArea.setText(city);
                // Triggers the pull-to-refresh handler, which reloads page one for the new
                // location.
                pcfContent.autoRefresh();
            }
            @Override
            public void beginLocation() {
                tvArea.setText("定位中");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both checks cover the early finish in onCreate, which leaves banner and aMapLocationUtil
        // null.
        if (banner != null) {
            banner.destroy();
        }
        if (aMapLocationUtil != null) {
            aMapLocationUtil.destroyLocation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Banner playback follows visibility: it starts here and stops in onStop.
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        banner.stop();
    }

    private void initLoadTips() {
        // The footer text reflects isAbleLoadingMore at the moment of the call.
        if (isAbleLoadingMore) {
            tvLoadTips.setText("上拉加载更多");
        } else {
            tvLoadTips.setText("没有更多内容了");
        }
    }

    private void initRefresh() {
        // Pull-to-refresh waits one second, then resets page to 1 and reloads; the isFinishing
        // check drops the reload if the activity is closing during that delay.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        page = 1;
                        loadData();
                        // The header closes as soon as the request is sent, not when handler gets
                        // the reply.
                        pcfContent.refreshComplete();
                    }
                }, 1000);

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the content can scroll no further up, as decided by
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }
}
