/*
 * Lists nearby shops for the coordinates held in Global, requesting them page by page from the
 * Shop endpoint. Each shop gets a card with its logo, category, region and distance, address, and
 * a nested row per listed goods item. Loading is driven by scrolling near the bottom,
 * pull-to-refresh, three broadcasts, and the location helper, whose completion starts an automatic
 * refresh. Both reset paths, refresh and broadcast, set page to 1, increment loadGeneration and
 * clear the cards before calling loadData. The handler updates the shared page counter and the
 * isAbleLoadingMore flag, treating what 1 as a JSON shop list and what 2 as an error text.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.ServiceIndexActivity;
import com.valtavex.user.ServiceIndexAllCommentActivity;
import com.valtavex.user.callbacks.AMapLocationCallback;
import com.valtavex.user.fragment.notify.HomeNotify;
import com.valtavex.user.util.AMapLocationUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 附近商家 列表
 */
public class NearbyStoreFragment extends BaseFragment {

    private View root;
    /**
     * Gates scroll-triggered paging; only the handler sets it back to true, after a full page or a
     * failed later page.
     */
    private boolean isAbleLoadingMore = true;

    private PtrClassicFrameLayout pcfContent;
    private ObservableScrollView svMain;
    private TextView tvLoadTips;
    private LinearLayout llContent;
    private View vBattery;
    private int screenHeight;
    private LinearLayout llLocation;
    private TextView tvLocation;
    private TextView tvTitle;

    /**
     * Holds only the most recently received page; cards already on screen are not rebuilt from it.
     */
    private List<Map<String, Object>> itemsList;


    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (isAbleLoadingMore) {
                    // Fires within 360 px of the end. For example, with content 4000 px tall on a
                    // 1920 px screen, it loads once the scroll offset passes 1720.
                    if (y > scrollView.getChildAt(0).getHeight() - screenHeight - 360) {
                        // Cleared here even if loadData then skips the request for lack of an
                        // activity, so scrolling stops asking for pages until the handler
                        // re-enables it.
                        isAbleLoadingMore = false;
                        page++;
                        loadData();
                    }
                }
            }
        });
        llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A location fix is requested unless the system says a rationale should be shown.
                // In that case a toast tells the user the permission was refused and must be
                // enabled in settings.
                if(!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    aMapLocationUtil.getLocation();
                }else{
                    Toast.makeText(getContext(), "您拒绝了权限，请去设置打开定位权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void intiView() {
        vBattery = root.findViewById(R.id.nearbyStore_vBattery);
        llContent = root.findViewById(R.id.nearbyStore_llContent);
        tvLoadTips = root.findViewById(R.id.category_tvLoadTips);
        tvTitle = root.findViewById(R.id.nearbyStore_tvTitle);
        pcfContent = root.findViewById(R.id.nearbyStore_pcfContent);
        svMain = root.findViewById(R.id.nearbyStore_svMain);
        llLocation = root.findViewById(R.id.nearbyStore_llLocation);
        tvLocation = root.findViewById(R.id.nearbyStore_tvLocation);

        tvTitle.setText("附近商家");
        tvLocation.setText(Global.city);

        // The battery spacer is kept only when the hosting activity's simple class name is exactly
        // "MainActivity"; inside any other host it is removed from layout.
        String currentActivityName = getActivity().getClass().getSimpleName();
        if(!currentActivityName.equals("MainActivity")){
            vBattery.setVisibility(View.GONE);
        }
    }


    private void loadData() {
        // Without an attached activity no request is sent and the flag is left as it was.
        if(getActivity() != null){
            isAbleLoadingMore = false;
            // The query sends the global longitude and latitude with the current page.
            String url = "type=nearbyShop&lng="+ Global.longitude +"&lat="+Global.latitude +"&page="+page;
            postV2(url, "v2/Index/controller/Shop", ofThisLoad(handler));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_nearby_store, container, false);
            // Display height in pixels, used by the scroll listener to judge how near the bottom
            // the user is.
            this.screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            intiView();

            // The first page is requested 2000 ms after the view is built, on a Handler created on
            // the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 2000);

            initListener();
            initRefresh();
            // One receiver is registered three times, once per action, so a purchase, logout or
            // login broadcast all trigger the same reset.
            getActivity().registerReceiver(br, new IntentFilter("pgk_buy_success"));
            getActivity().registerReceiver(br, new IntentFilter("logout"));
            getActivity().registerReceiver(br, new IntentFilter("login_success"));
            // 注册
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // The helper is created after the receivers; the location row's click and HomeNotify
            // events both call getLocation on it.
            aMapLocationUtil = new AMapLocationUtil(getContext(), new AMapLocationCallback() {
                @Override
                public void endLocation(String locationStr) {
                    tvLocation.setText(locationStr);
                    // autoRefresh runs the refresh handler set in initRefresh, which reloads page
                    // 1 for the new location.
                    pcfContent.autoRefresh();
                }

                @Override
                public void beginLocation() {
                    tvLocation.setText("定位中");
                }
            });

        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    private AMapLocationUtil aMapLocationUtil = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A single unregister call removes the receiver for all three registered actions; any
            // exception from it is swallowed.
            getActivity().unregisterReceiver(br);
        } catch (Exception e) {

        }
        // 注销
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Releases the location helper built in onCreateView.
        aMapLocationUtil.destroyLocation();
    }

    private void initLoadTips() {
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // On failure of page 1 paging stops. On a later page the flag is re-enabled
                    // and the page stepped back, e.g. a failed page 4 returns to 3 so the next
                    // scroll asks for 4 again.
                    if (page == 1) {
                        isAbleLoadingMore = false;
                    } else {
                        isAbleLoadingMore = true;
                    }
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    itemsList = JsonUtil.GetMapList(msg.obj.toString());

                    // A page shorter than 10 shops is taken as the last one: 10 keep paging on,
                    // while 6 stop it.
                    if(itemsList.size() < 10){
                        isAbleLoadingMore = false;
                    }else{
                        isAbleLoadingMore = true;
                    }
                    for(int i=0; i< itemsList.size(); i++){
                        Map<String, Object> itemMap = itemsList.get(i);
                        View storeItemView = View.inflate(getActivity(), R.layout.layout_store_list_item, null);
                        ImageView sli_imgStore = storeItemView.findViewById(R.id.sli_imgStore);
                        TextView sli_tvServiceType = storeItemView.findViewById(R.id.sli_tvServiceType);
                        TextView sli_tvDistance = storeItemView.findViewById(R.id.sli_tvDistance);
                        TextView sli_tvStoreName = storeItemView.findViewById(R.id.sli_tvStoreName);
                        LinearLayout sli_llService = storeItemView.findViewById(R.id.sli_llService);
                        TextView sli_tvMore = storeItemView.findViewById(R.id.sli_tvMore);
                        TextView sli_tvAddress = storeItemView.findViewById(R.id.sli_tvAddress);

                        if (itemMap.containsKey("logo_thumb")){
                            // The logo is scaled to fit the image view, cropped from the centre,
                            // decoded as RGB_565 to halve memory per pixel, and shows a
                            // placeholder until loaded.
                            Picasso.get()
                                    .load(ImageUtil.initUrl(itemMap.get("logo_thumb").toString()))
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .placeholder(R.drawable.default_150)
                                    .into(sli_imgStore);
                        }
                        if (itemMap.containsKey("shopMainCat")){
                            sli_tvServiceType.setText(itemMap.get("shopMainCat").toString());
                        }
                        // The distance line is set only when both region and distance are present.
                        if (itemMap.containsKey("region_name") && itemMap.containsKey("distance_um")){
                            String distance = "";
                            Double distanceD = Double.parseDouble(itemMap.get("distance_um").toString());
                            // Values over 1000 are shown in km with one decimal, e.g. 2460 becomes
                            // "2.5km". Up to 1000 the raw string gets an "m" suffix, so "850"
                            // shows "850m" and 1000 still shows in metres.
                            if(distanceD > 1000){
                                DecimalFormat df = new DecimalFormat("######0.0");
                                distanceD = distanceD/1000;
                                distance = df.format(distanceD) + "km";
                            }else{
                                distance = itemMap.get("distance_um").toString() + "m";
                            }
                            sli_tvDistance.setText(itemMap.get("region_name").toString()+ "  " + distance);
                        }
                        if (itemMap.containsKey("shop_address")){
                            sli_tvAddress.setText(itemMap.get("shop_address").toString());
                        }
                        if (itemMap.containsKey("shop_name")){
                            sli_tvStoreName.setText(itemMap.get("shop_name").toString());
                        }
                        if (itemMap.containsKey("ru_id")){
                            // The shop id is captured by both listeners. The "more" link opens the
                            // all-comments screen, and a tap anywhere else on the card opens the
                            // shop page. A shop without ru_id gets neither listener.
                            String shopId = itemMap.get("ru_id").toString();
                            sli_tvMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent=new Intent();
                                    intent.setClass(getContext(), ServiceIndexAllCommentActivity.class).putExtra("shopId", shopId);
                                    startActivity(intent);
                                }
                            });

                            storeItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent=new Intent();
                                    intent.setClass(getContext(), ServiceIndexActivity.class).putExtra("shopId", shopId);
                                    startActivity(intent);
                                }
                            });
                        }

                        // The "more" link shows only when goodsSurplus exists and is not the
                        // string "0"; a missing key hides it too.
                        if (itemMap.containsKey("goodsSurplus") && !itemMap.get("goodsSurplus").toString().equals("0")){
                            sli_tvMore.setVisibility(View.VISIBLE);
                        }else{
                            sli_tvMore.setVisibility(View.GONE);
                        }
                        if (itemMap.containsKey("goodsList")){
                            List<Map<String, Object>> goodsList = JsonUtil.GetMapList(itemMap.get("goodsList").toString());
                            for(int j=0; j<goodsList.size(); j++){
                                // The local variable named View hides the class name, so the
                                // static inflate call needs the fully qualified class.
                                View View = android.view.View.inflate(getContext(), R.layout.layout_nearby_service_item, null);
                                TextView nearby_service_tvPrice = (TextView) View.findViewById(R.id.nearby_service_tvPrice);//活动价格
                                TextView nearby_service_tvMarketPrice = (TextView) View.findViewById(R.id.nearby_service_tvMarketPrice);//市场价
                                TextView nearby_service_tvServiceName = (TextView) View.findViewById(R.id.nearby_service_tvServiceName);//商品名称

                                // A group_status of "1" shows the group-buy price, and any other
                                // status shows the shop price. Without group_status the price text
                                // is left as inflated.
                                if(goodsList.get(j).containsKey("group_status")){
                                    if(goodsList.get(j).get("group_status").toString().equals("1")) {
                                        if(goodsList.get(j).containsKey("group_buying")){
                                            nearby_service_tvPrice.setText("¥" + goodsList.get(j).get("group_buying").toString());
                                        }
                                    } else {
                                        if(goodsList.get(j).containsKey("shop_price")){
                                            nearby_service_tvPrice.setText("¥" + goodsList.get(j).get("shop_price").toString());
                                        }
                                    }
                                }
                                if(goodsList.get(j).containsKey("market_price")){
                                    nearby_service_tvMarketPrice.setText("¥" + goodsList.get(j).get("market_price").toString());
                                }
                                // The market price is struck through on every row, whether or not
                                // it was filled in.
                                nearby_service_tvMarketPrice.getPaint().setFlags(nearby_service_tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                                if(goodsList.get(j).containsKey("goods_name")){
                                    nearby_service_tvServiceName.setText(goodsList.get(j).get("goods_name").toString());
                                }

                                if(goodsList.get(j).containsKey("goods_id")){
                                    // Each goods row opens its own detail screen with the captured
                                    // goods_id; rows without it are not clickable.
                                    String goodsId = goodsList.get(j).get("goods_id").toString();
                                    View.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent=new Intent();
                                            intent.setClass(getContext(), ServiceDetailActivity.class).putExtra("goods_id", goodsId);
                                            startActivity(intent);
                                        }
                                    });
                                }

                                sli_llService.addView(View);
                            }
                        }
                        // Cards are appended, so earlier pages stay until a refresh or broadcast
                        // clears them.
                        llContent.addView(storeItemView);
                    }
                    break;
            }
            initLoadTips();
        }
    };

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload is deferred by 1000 ms and skipped if the fragment has lost its
                // activity in the meantime.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        page = 1;
                        // The generation counter is advanced before the cards are cleared and page
                        // 1 is requested.
                        loadGeneration++;

                        llContent.removeAllViews();

                        loadData();
                        // Called right after the request is posted, so the refresh header closes
                        // without waiting for the response.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the content can be pulled down, as judged by the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a purchase, login or logout broadcast, loading restarts from page 1 with an empty
            // list, as on a refresh.
            page = 1;
            loadGeneration++;
            llContent.removeAllViews();
            loadData();
        }
    };

    /**
     * 收到通知后重新定位
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void aMapNotify(HomeNotify homeNotify) {
        // Each HomeNotify event, delivered on the main thread, starts a new location fix whose
        // completion refreshes the list.
        aMapLocationUtil.getLocation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
