/*
 * Shows the detail page for one service goods item. loadData requests the detail JSON, and handler
 * spreads it over the banner, prices, group-buy list with countdowns, description WebViews, shop
 * info, comments, recommendations, favourite state and cart badge. The same reload runs on
 * pull-to-refresh, on the error panel's refresh button, on the pay_success and login_success
 * broadcasts, and on every MineNotify event. Each buy button records goodDetailButtonType and
 * buytype and opens an attribute dialog through showProperty; doSubmit later turns that choice
 * into a request, and payNowHandler sends its reply either to order entry or to the cart badge.
 * The shop location opens either an external map app or the AMap navigation page, the latter after
 * permission and GPS checks.
 */
package com.valtavex.user;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.valtavex.user.callbacks.MapItemClickCallBack;
import com.valtavex.user.dialog.AttrBuyDialog;
import com.valtavex.user.dialog.AttrBuyDialogOld;
import com.valtavex.user.dialog.MapSelDialog;
import com.valtavex.user.dialog.PreViewDialog;
import com.valtavex.user.dialog.ShareLinkDialog;
import com.valtavex.user.dialog.ShareTypeDialog;
import com.valtavex.user.dialog.ShowPicDialog;
import com.valtavex.user.dialog.TuanPersonsDialog;
import com.valtavex.user.enums.GoodDetailButtonType;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.goods.notify.GoodsDetailBuyNumChanged;
import com.valtavex.user.helper.ThirdPartyMapsGuide;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.model.ShareModel;
import com.valtavex.user.shopcarts.ShopCartActivity;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.NumberUtil;
import com.valtavex.user.util.TimeUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.CircleTextView;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.SlowScrollView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so that the views wired in initListener share one onClick
 * switch. It implements INaviInfoCallback so the activity itself can be handed to the AMap
 * navigation page in goNaviPage.
 */
public class ServiceDetailActivity extends BaseActivity implements View.OnClickListener, INaviInfoCallback {

    /**
     * The purchase action the user last chose. onClick sets it just before showProperty opens a
     * dialog. doSubmit reads it to pick the request type, and payNowHandler reads it to choose
     * between opening order entry and updating the cart badge.
     */
    private GoodDetailButtonType goodDetailButtonType;


    /**
     * Chooses the attribute dialog. It is 1 when goodsmsg has g_version equal to "1": attributes
     * then come from the nested v2_attrs and open AttrBuyDialog. Otherwise it is 0: they come from
     * attr and attr_stock and open AttrBuyDialogOld.
     */
    private int stockUseTag = 0;

    private LinearLayout llGoSellerIndex, llHome;

    /**
     * Raw price strings from goodsmsg. In group mode single_price holds shop_price and
     * groups_price holds group_buying. Outside group mode both hold shop_price. They go to the
     * attribute dialog, and groups_price also builds the fallback share title.
     */
    private String single_price = "", groups_price = "";

    private String goods_img = "";

    /**
     * Stock count copied from goods_number. Like goodslimit and xiangou_num below, it starts at
     * "0" and keeps its last value when a later response lacks the key.
     */
    public String goodsStock = "0";

    public String goodslimit = "0";

    public String xiangou_num = "0";

    private LinearLayout llAllComment;

    private WebView webServiceDesc, webBuyNotice;

    private LinearLayout llServiceContent, llPinMore, llTuanPersons;

    private LinearLayout llShare, llEarn, llShopCar, llLoad, llkefu;

    private TextView tvPersonsQty, tvPinPrice, tvSimplePrice, tvFreeBuy, tvAddress, tvTips;

    private RelativeLayout rlPinInfo;

    private LinearLayout llStar, llCommentContent, llFav, llPinBuy, llSingleBuy, llServiceIndex;

    /**
     * Attribute stock JSON, passed unchanged to the attribute dialog. Which response key fills it
     * depends on stockUseTag.
     */
    private String stockJson = "";

    private TextView tvSaledQty, tvGoodName, tvGoodDesc, tvPrice, tvDetailInfo, tvStar, tvAllCommentQty, tvMarketPrice, tvFavGood;

    private LinearLayout llSellerName;

    private TextView tvSellerName;

    private SlowScrollView scTuanPersons;

    private String goods_id;

    private ShareModel shareModel = null;

    /**
     * Besides the meaning in the inline note, payNowHandler turns "0" into goods_type2 "3" and "1"
     * into goods_type2 "1" on the order intent.
     */
    private String buytype = "";//拼团类型：0为普通拼团 1是自己购买

    /**
     * The group list exactly as received, without the padding added for the scrolling rows.
     * TuanPersonsDialog gets this full list.
     */
    private String piningJson = "";

    private TextView tvBottomBuy1, tvBottomBuy2;

    private String shopId;

    /**
     * Null until a response carries both lat and lng. While it is null, the seller-name click
     * shows a toast instead of the map chooser.
     */
    private LatLng latLng;

    private String shopname = "";

    private ImageView imgBack, imgFavGood, imgCall;

    private ObservableScrollView svmain;

    /**
     * 56dp converted to pixels in onCreate. The group-list scroll listener divides the scroll
     * offset by it to fade pairs of rows.
     */
    private int fadeDistancePx;

    /**
     * True while no scroll-animation thread is running, and a new thread starts only while it is
     * true. The handler clears it before starting one, and the thread's UI step sets it back when
     * there are too few rows. It is volatile because the worker thread polls it.
     */
    private volatile boolean isStopPinAnimal = true;

    /**
     * Set when the launching intent has a "free" extra. It shows tvFreeBuy, skips building the
     * group list, and adds free=1 to the order intent for group purchases.
     */
    private boolean ispzfree = false;

    private View vTop, vLoad;

    private RelativeLayout rlTitle;

    /**
     * Set as the first step of onDestroy so the animation and countdown threads leave their loops.
     * It is volatile because those threads poll it.
     */
    private volatile boolean isActivityonDestroy = false;

    /**
     * Bumped each time the group list is rebuilt. Each countdown thread captures the value when it
     * starts and stops once the field differs, so threads for discarded rows do not keep running.
     * Example: a reload moves it from 3 to 4, and threads holding 3 exit on their next check.
     */
    private volatile int personListVersion = 0;

    /**
     * Attribute definition JSON for the attribute dialog. Like stockJson, it is overwritten only
     * when its key is present.
     */
    private String attrJson;

    private CircleTextView ctShopCart;

    private TextView tvEarn;

    private ShowPicDialog showPicDialog;

    /**
     * Mirrors the server's ifcollection flag and the result of the last add or cancel request.
     * onClick uses it to choose between addFav and cancelFav.
     */
    private boolean isCollect = false;

    /**
     * Shop phone number. It is set only when shopInfo carries mobile, which is also the only case
     * in which imgCall gets its click listener.
     */
    private String mobile;

    /**
     * Image URLs that initdesc extracts from the description. The JavaScript bridge opens the
     * preview only when this list is non-empty.
     */
    private List<String> webimages = new ArrayList<>();

    /**
     * Description HTML with the purchase notes appended. ServiceDetailImgTextActivity receives it
     * when the detail-info text is tapped.
     */
    private String html;

    /**
     * Whether the goods is sold in group mode, taken from group_status "1". It stays true until a
     * response says otherwise. It decides the button labels, the buy types chosen in onClick and
     * the request that doSubmit builds.
     */
    private boolean isGrouping = true;

    private PtrClassicFrameLayout pcfContent;

    /**
     * Latest quantity reported through GoodsDetailBuyNumChanged. After a successful add-to-cart it
     * is added to the cart badge.
     */
    private int buyChangedNum = 0;

    private Banner banner;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity starts. A grant dials at once. A denial with no rationale to show, which
     * usually means the system will no longer prompt, offers this app's settings page; any other
     * denial only shows a toast.
     */
    private final ActivityResultLauncher<String> launcher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted.equals(true)) {
                    callMobile();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        new AlertDialog.Builder(this)
                                .setTitle("权限设置")
                                .setMessage("缺乏拨打电话权限，是否前往手动授予该权限？")
                                .setPositiveButton("前往", (di, which) -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The "package" scheme with this app's package name points the
                                    // details-settings screen at this app.
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                })
                                .setNegativeButton("取消", null)
                                .create().show();
                    } else {
                        Toast.makeText(this, "您拒绝了拨打电话的权限", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    /**
     * Reached only once CALL_PHONE is granted. ACTION_CALL starts the call directly instead of
     * opening the dialer for confirmation. An empty number shows a toast and returns without
     * dialing.
     */
    private void callMobile() {
        if (mobile.equals("")) {
            Toast.makeText(ServiceDetailActivity.this, "此商家未提供电话号码！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        startActivity(intent1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int sdk = Build.VERSION.SDK_INT;
        // A translucent, transparent status bar, plus layout-fullscreen from API 23, lets the top
        // of the page draw behind the status bar. The title strip then fades in through the scroll
        // listener set in initListener.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (sdk >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_service_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // goods_id is required. Without it the page finishes before any receiver, EventBus
        // registration or view lookup happens, which is why onDestroy guards each of those steps.
        if (!intent.hasExtra("goods_id")) {
            Toast.makeText(this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            if (intent.hasExtra("free")) {
                ispzfree = true;
            }
            this.goods_id = intent.getStringExtra("goods_id");
        }
        // Both broadcasts use the same brReload, so a successful payment or a login elsewhere
        // reloads this page's data.
        registerReceiver(brReload, new IntentFilter("pay_success"));
        registerReceiver(brReload, new IntentFilter("login_success"));
        fadeDistancePx = UnitUtil.dp2px(this, 56);
        // Views must be found and listeners wired before loadData, because the response handler
        // writes straight into those fields.
        initView();
        initListener();
        loadData();
        initRefresh();
        shareModel = new ShareModel();
        // Default share link built from the goods id. A non-empty shareLink in the response
        // replaces it.
        shareModel.setLinkUrl(Global.urlHost + "mobile/index.php?r=groupbuy/Index&id=" + goods_id);
        // The isRegistered check is needed because EventBus throws if the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Reloads the detail data for each pay_success or login_success broadcast, using the current
     * token.
     */
    BroadcastReceiver brReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    @Override
    protected void onDestroy() {
        // Set before the rest of the teardown so the background loops stop as early as possible.
        isActivityonDestroy = true;
        super.onDestroy();
        // Kept in a try block because unregisterReceiver throws when the receiver was never
        // registered, as happens when onCreate finished early for a missing goods_id.
        try {
            unregisterReceiver(brReload);
        } catch (Exception e) {

        }
        // banner is still null when onCreate returned before initView ran.
        if (banner != null) {
            banner.destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Looks up every view used by the handlers and listeners. Most are fields filled only here, so
     * code running before this would see nulls.
     */
    private void initView() {
        svmain = (ObservableScrollView) findViewById(R.id.serviceDetail_svmain);
        llHome = findViewById(R.id.serviceDetail_llHome);
        llShopCar = findViewById(R.id.serviceDetail_llShopCar);
        tvMarketPrice = findViewById(R.id.serviceDetail_tvMarketPrice);
        banner = findViewById(R.id.serviceDetail_banner);
        // Lets the banner follow the activity lifecycle in addition to the explicit start, stop
        // and destroy calls in onStart, onStop and onDestroy.
        banner.addBannerLifecycleObserver(this);
        llSellerName = findViewById(R.id.servicedetail_llSellerName);
        llkefu = findViewById(R.id.serviceDetail_llkefu);
        tvFreeBuy = findViewById(R.id.tuanGoodDetail_tvFreeBuy);
        imgFavGood = findViewById(R.id.serviceDetail_imgFavGood);
        imgBack = findViewById(R.id.title_imgBack);
        tvGoodName = findViewById(R.id.serviceDetail_tvGoodName);
        tvGoodDesc = findViewById(R.id.serviceDetail_tvGoodDesc);
        tvSellerName = findViewById(R.id.servicedetail_tvSellerName);
        tvPrice = findViewById(R.id.serviceDetail_tvPrice);
        tvSaledQty = findViewById(R.id.serviceOrderDetail_tvSaledQty);
        tvAddress = findViewById(R.id.serviceDetail_tvAddress);
        tvDetailInfo = findViewById(R.id.serviceDetail_tvDetailInfo);
        tvStar = findViewById(R.id.serviceDetail_tvStar);
        tvAllCommentQty = findViewById(R.id.serviceDetail_tvAllCommentQty);
        imgCall = findViewById(R.id.serviceDetail_imgCall);
        llSingleBuy = findViewById(R.id.serviceDetail_llSingleBuy);
        llServiceIndex = findViewById(R.id.serviceDetail_llServiceIndex);
        llFav = findViewById(R.id.serviceDetail_llFav);
        llPinBuy = findViewById(R.id.serviceDetail_llPinNow);
        tvSimplePrice = findViewById(R.id.service_price_simple);
        tvPinPrice = findViewById(R.id.service_price_pin);
        llAllComment = findViewById(R.id.servicedetail_llAllComment);
        llStar = findViewById(R.id.servicedetail_llStar);
        llCommentContent = findViewById(R.id.serviceDetail_llCommentContent);
        webBuyNotice = (WebView) findViewById(R.id.serviceDetail_webBuyNotice);
        webServiceDesc = (WebView) findViewById(R.id.serviceDetail_webServiceDesc);
        llServiceContent = findViewById(R.id.servicedetail_llServiceContent);
        tvPersonsQty = findViewById(R.id.tuanGoodDetail_tvPersonsQty);
        llTuanPersons = findViewById(R.id.servicedetail_llTuanPersons);
        rlPinInfo = (RelativeLayout) findViewById(R.id.serviceDetail_rlPinInfo);
        llPinMore = findViewById(R.id.serviceDetail_llPinMore);
        tvFavGood = findViewById(R.id.serviceDetail_tvFavGood);
        llShare = findViewById(R.id.serviceDetail_llShare);
        llEarn = findViewById(R.id.serviecDetail_llEarn);
        tvEarn = findViewById(R.id.homePoster_tvEarn);

        scTuanPersons = findViewById(R.id.servicedetail_scTuanPersons);
        pcfContent = findViewById(R.id.serviceDetail_pcfContent);

        vTop = findViewById(R.id.serviceDetail_vTop);
        rlTitle = findViewById(R.id.serviceDetail_rlTitle);

        llGoSellerIndex = findViewById(R.id.servicedetail_llGoSellerIndex);

        tvBottomBuy1 = findViewById(R.id.serviceDetail_tvBottomBuy1);
        tvBottomBuy2 = findViewById(R.id.serviceDetail_tvBottomBuy2);
        ctShopCart = findViewById(R.id.serviceDetail_ctShopCart);

        // Shows the loading overlay, so the page stays covered until the first successful response
        // hides it.
        initLoadding();
        llStar.removeAllViews();
        if (ispzfree) {
            tvFreeBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires most clickable views to the shared onClick switch. The shop index and cart entries,
     * and the two scroll views, get their own listeners here.
     */
    private void initListener() {
        llSellerName.setOnClickListener(this);
        llkefu.setOnClickListener(this);
        llAllComment.setOnClickListener(this);
        tvDetailInfo.setOnClickListener(this);
        llServiceIndex.setOnClickListener(this);
        llSingleBuy.setOnClickListener(this);
        llFav.setOnClickListener(this);
        llPinBuy.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        llPinMore.setOnClickListener(this);
        tvFreeBuy.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llHome.setOnClickListener(this);
        // Consuming long presses on the description WebView suppresses its default long-press
        // behaviour, such as text selection.
        webServiceDesc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Fades the group-list rows in pairs: rows 2k and 2k+1 get alpha 1 + 0.5 * (2k - t /
        // fadeDistancePx). Example: rows 0 and 1 sit at 1.0 when t is 0 and drop to 0.5 once t
        // reaches fadeDistancePx.
        scTuanPersons.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt) {
                for (int i = 0; i < llTuanPersons.getChildCount(); i++) {
                    float y = t;
                    float alpha = ((float) (i - i % 2) - (float) y / (float) fadeDistancePx);
                    llTuanPersons.getChildAt(i).setAlpha(1 + (float) (0.5) * alpha);
                }
            }
        });

        // The title strip and the top spacer fade in over the first 960px of scroll while the back
        // icon fades out by the same fraction. At t = 480 all three sit at 0.5.
        svmain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt) {
                vTop.setAlpha((float) (float) t / 960);
                rlTitle.setAlpha((float) (float) t / 960);
                imgBack.setAlpha(1 - (float) (float) t / 960);
            }
        });

        // Opens the seller's service index with shopId. shopId is null until a response has
        // carried shop_id.
        llGoSellerIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ServiceDetailActivity.this, ServiceIndexActivity.class).putExtra("shopId", shopId);
                startActivity(intent);
            }
        });

        llShopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goShopCartActivitty();
            }
        });

    }

    /**
     * Pull-to-refresh waits one second, issues loadData and releases the header at once, so the
     * spinner does not wait for the reply. The isFinishing check skips the reload when the page is
     * already closing.
     */
    private void initRefresh() {
        PtrDefaultHandler ptrHandler = new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        };
        pcfContent.setPtrHandler(ptrHandler);
    }

    /**
     * Initialises the loading overlay with its error panel hidden. The back button closes the page
     * and the refresh button retries loadData.
     */
    private void initLoadding() {
        llLoad = findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = findViewById(R.id.error_tvTips);
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);
        ((TextView) vLoad.findViewById(R.id.error_tvBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) vLoad.findViewById(R.id.error_tvRefresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }

    /**
     * msg.what 1 carries the detail JSON in obj and 2 carries an error text. Every top-level block
     * is optional and is applied only when present, so a reply that omits a key leaves the earlier
     * values on screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Hides the loading overlay and the group info block. The group block comes
                    // back only if the group list turns out to be non-empty.
                    vLoad.setVisibility(View.GONE);
                    rlPinInfo.setVisibility(View.GONE);

                    Map<String, Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    if (maps.containsKey("goodslbt")) {
                        //设置viewpage数据并显示
                        initViewPager(maps.get("goodslbt").toString());
                    }

                    if (maps.containsKey("goodsmsg")) {
                        Map<String, Object> maps1 = JsonUtil.Json2Map(maps.get("goodsmsg").toString());
                        if (maps1.containsKey("market_price")) {
                            tvMarketPrice.setText("¥" + maps1.get("market_price").toString());
                            // ORs the strike-through flag into the existing paint flags, so other
                            // flags on the market price stay set.
                            tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        if (maps1.containsKey("single_limit")) {
                            goodslimit = maps1.get("single_limit").toString();
                        }
                        if (maps1.containsKey("xiangou_num")) {
                            xiangou_num = maps1.get("xiangou_num").toString();
                        }
                        if (maps1.containsKey("group_status")) {
                            // Group mode shows the shop-index entry and hides the cart. Normal
                            // mode does the reverse, relabels the bottom buttons as add-to-cart
                            // and buy-now, and hides both price tags.
                            isGrouping = maps1.get("group_status").toString().equals("1");
                            if (isGrouping) {//显示拼团相关信息
                                llServiceIndex.setVisibility(View.VISIBLE);
                                llShopCar.setVisibility(View.GONE);
                                if (maps1.containsKey("group_buying")) {
                                    groups_price = maps1.get("group_buying").toString();
                                    tvPrice.setText(maps1.get("group_buying").toString());
                                    tvPinPrice.setText("¥" + maps1.get("group_buying").toString());
                                }
                                if (maps1.containsKey("shop_price")) {
                                    tvSimplePrice.setText("¥" + maps1.get("shop_price").toString());
                                    single_price = maps1.get("shop_price").toString();
                                }
                            } else {
                                llServiceIndex.setVisibility(View.GONE);
                                llShopCar.setVisibility(View.VISIBLE);

                                if (maps1.containsKey("shop_price")) {
                                    tvSimplePrice.setText("¥" + maps1.get("shop_price").toString());
                                    single_price = maps1.get("shop_price").toString();
                                    groups_price = maps1.get("shop_price").toString();
                                    tvPrice.setText(maps1.get("shop_price").toString());
                                }
                                tvBottomBuy1.setText("加入购物车");
                                tvBottomBuy2.setText("立即购买");
                                tvSimplePrice.setVisibility(View.GONE);
                                tvPinPrice.setVisibility(View.GONE);
                            }

                        }
                        if (maps1.containsKey("goods_number")) {
                            goodsStock = maps1.get("goods_number").toString();
                        }
                        if (maps1.containsKey("goods_name")) {
                            // The goods name becomes both the share title and the share
                            // description. A non-empty brief below then replaces the description.
                            shareModel.setDesc(maps1.get("goods_name").toString());
                            shareModel.setTitle(maps1.get("goods_name").toString());
                            tvGoodName.setText(maps1.get("goods_name").toString());
                        }
                        if (maps1.containsKey("goods_brief")) {
                            // An empty brief hides the brief text and leaves the share description
                            // as the goods name.
                            if (maps1.get("goods_brief").toString().equals("")) {
                                tvGoodDesc.setVisibility(View.GONE);
                            } else {
                                shareModel.setDesc(maps1.get("goods_brief").toString());
                                tvGoodDesc.setText(maps1.get("goods_brief").toString());
                            }
                        }
                        if (maps1.containsKey("sales_volume")) {
                            tvSaledQty.setText("已售：" + maps1.get("sales_volume").toString());
                        }
                        // attrJson and stockJson are overwritten only when their key exists. A
                        // field can therefore keep a value parsed from the other format in an
                        // earlier response.
                        if (maps1.containsKey("g_version") && maps1.get("g_version").equals("1")) {
                            stockUseTag = 1;
                            Map<String, Object> attrMap = JsonUtil.Json2Map(maps1.get("v2_attrs").toString());
                            if (attrMap.containsKey("attr_info")) {
                                attrJson = attrMap.get("attr_info").toString();
                            }
                            if (attrMap.containsKey("attr_stock")) {
                                stockJson = attrMap.get("attr_stock").toString();
                            }
                        } else {
                            stockUseTag = 0;

                            if (maps1.containsKey("attr")) {
                                attrJson = maps1.get("attr").toString();
                            }
                            if (maps1.containsKey("attr_stock")) {
                                stockJson = maps1.get("attr_stock").toString();
                            }
                        }
                        if (maps1.containsKey("goods_thumb")) {
                            goods_img = maps1.get("goods_thumb").toString();
                        }
                    }
                    if (maps.containsKey("groupdetail")) {
                        Map<String, Object> maps2 = JsonUtil.Json2Map(maps.get("groupdetail").toString());
                        if (maps2.containsKey("ordernum")) {
                            // ordernum is the number of people currently in a group, shown in the
                            // group info header.
                            tvPersonsQty.setText(maps2.get("ordernum").toString() + "人在拼单，可直接参与");
                        }
                    }
                    // The group list is skipped entirely in free mode, which also keeps rlPinInfo
                    // hidden.
                    if (maps.containsKey("num") && !ispzfree) {
                        // Rows are cleared and the version is bumped before the rebuild, so the
                        // countdown threads of the old rows stop on their next check.
                        llTuanPersons.removeAllViews();
                        personListVersion++;
                        piningJson = maps.get("num").toString();
                        List<Map<String, Object>> maps2 = JsonUtil.GetMapList(piningJson);
                        if (maps2.size() > 0) {
                            rlPinInfo.setVisibility(View.VISIBLE);
                        }
                        List<Map<String, Object>> mapList = new ArrayList<>();
                        // With more than two entries the list is padded for a looping scroll. Its
                        // length is size + 2 when size is even and 2 * size + 2 when size is odd,
                        // filled by cycling through the indexes. Example: 3 entries give 8 rows in
                        // the order 0,1,2,0,1,2,0,1, and 4 entries give 6 rows 0,1,2,3,0,1. Either
                        // way the count is even and the last two rows repeat the first two.
                        if (maps2.size() > 2) {
                            for (int i = 0; i < (maps2.size() % 2 == 1 ? maps2.size() * 2 : maps2.size()) + 2; i++) {
                                mapList.add(maps2.get(i % maps2.size()));//循环加入取余map，当i=下标时，重新从0开始
                            }
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scTuanPersons.getLayoutParams();
                            // Fixes the scroller to 112dp, the same distance the animation
                            // advances per step.
                            layoutParams.height = UnitUtil.dp2px(ServiceDetailActivity.this, 112);
                            scTuanPersons.setLayoutParams(layoutParams);
                            if (isStopPinAnimal) {
                                isStopPinAnimal = false;
                                // Every 5 seconds this thread advances the scroller one 112dp
                                // step. cur cycles modulo (rows / 2 - 1), and a return to 0 first
                                // jumps to the top, which blends in because the padded tail
                                // repeats the head. Example with 8 rows: cur runs 0, 1, 2 with
                                // targets 112, 224 and 336dp, then it jumps to 0 and scrolls to
                                // 112 again.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int[] cur = {0};
                                        while (!isActivityonDestroy && !isStopPinAnimal) {
                                            try {
                                                // An interrupted sleep is reported to the crash
                                                // service, and the loop goes on to the next step.
                                                Thread.currentThread().sleep(5000);
                                            } catch (InterruptedException e) {
                                                CrashReport.postCatchedException(e);
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (cur[0] == 0) {
                                                        scTuanPersons.scrollTo(0, 0);
                                                    }
                                                    scTuanPersons.smoothScrollToSlow(0, UnitUtil.dp2px(ServiceDetailActivity.this, (cur[0] + 1) * 112), 1500);
                                                    // With fewer than four rows the modulus would be
                                                    // zero or negative, so the thread is told to stop
                                                    // instead.
                                                    if (llTuanPersons.getChildCount() / 2 - 1 <= 0) {
                                                        isStopPinAnimal = true;
                                                    } else {
                                                        cur[0] = (cur[0] + 1) % (llTuanPersons.getChildCount() / 2 - 1);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                            // The rows below are built from the padded list. With two or fewer
                            // entries the original list is used and no animation starts.
                            maps2 = mapList;
                        }

                        for (int i = 0; i < maps2.size(); i++) {
                            Map<String, Object> map = maps2.get(i);
                            View v = View.inflate(ServiceDetailActivity.this, R.layout.layout_tuan_good_detail_person_item, null);
                            ImageView imageView = v.findViewById(R.id.tuanOrderDetailPItem_imgPic);
                            TextView tvName = v.findViewById(R.id.tuanOrderDetailPItem_tvName);
                            TextView tvLeftPerson = v.findViewById(R.id.tuanOrderDetailPItem_tvLeftPerson);
                            TextView tvLeftTime = v.findViewById(R.id.tuanOrderDetailPItem_tvLeftTime);
                            if (map.containsKey("alias")) {
                                tvName.setText(map.get("alias").toString());
                            }
                            if (map.containsKey("order_id")) {
                                // The row's order id is kept as its tag for the click handler
                                // below.
                                v.setTag(map.get("order_id"));
                            }
                            if (map.containsKey("user_picture")) {
                                Picasso.get().load(ImageUtil.initUrl(map.get("user_picture").toString())).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imageView);
                            }
                            if (map.containsKey("time")) {
                                // The version is captured before the thread starts so that thread
                                // can tell when its row has been replaced.
                                final int listVersion = personListVersion;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String ntimes = map.get("time").toString();
                                        // time is an end timestamp in Unix seconds. The loop runs
                                        // until it passes, the page is destroyed or the list is
                                        // rebuilt, and it refreshes the label every 100ms.
                                        while ((Long.parseLong(ntimes) - System.currentTimeMillis() / 1000 > 0) && (!isActivityonDestroy) && listVersion == personListVersion) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // times counts tenths of a second left: 36000 per
                                                    // hour, 600 per minute and 10 per second. Example:
                                                    // 3725.4 seconds left gives times = 37254, which
                                                    // yields hour 1, minute 2, second 5 and tenth 4,
                                                    // shown as 01:02:05.4 after zero-padding. The tenths
                                                    // digit is not padded.
                                                    Long times = Long.parseLong(ntimes) * 10 - System.currentTimeMillis() / 100;
                                                    String hour = String.valueOf((int) (times / 36000));
                                                    String minute = String.valueOf((int) (times % 36000 / 600));
                                                    String sec = String.valueOf((int) (times % 600 / 10));
                                                    String millisecond = String.valueOf((int) (times % 10));
                                                    String s = "剩余" + ((int) (times / 36000) < 10 ? ("0" + hour) : hour) + ":" + (((int) (times % 36000 / 600) < 10) ? ("0" + minute) : minute) + ":" + (((int) (times % 600 / 10) < 10) ? ("0" + sec) : (sec)) + "." + millisecond;
                                                    tvLeftTime.setText(Html.fromHtml(s));
                                                }
                                            });
                                            try {
                                                Thread.currentThread().sleep(100);
                                            } catch (InterruptedException e) {
                                                CrashReport.postCatchedException(e);
                                            }
                                        }
                                        // Every loop exit, whether by expiry, destroy or rebuild,
                                        // writes the ended text.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvLeftTime.setText("该拼单已经结束");
                                            }
                                        });

                                    }
                                }).start();
                            }
                            if (map.containsKey("num")) {
                                // The missing-people count is wrapped in red font markup, which
                                // Html.fromHtml renders.
                                tvLeftPerson.setText(Html.fromHtml("还差" + "<font color='#FF0000'>" + map.get("num").toString() + "人" + "</font>" + "拼成"));
                            }
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent it = new Intent();
                                    // Joining a group needs a login. Without a token the row opens
                                    // the login page; with one it opens InvitePinActivity for the
                                    // order id stored in the row tag.
                                    if (Global.token.equals("")) {
                                        it.setClass(ServiceDetailActivity.this, LoginActivity.class);
                                    } else {
                                        it.setClass(ServiceDetailActivity.this, InvitePinActivity.class).putExtra("order_id", view.getTag().toString());
                                    }
                                    startActivity(it);
                                }
                            });
                            llTuanPersons.addView(v);
                        }


                    }
                    if (maps.containsKey("textimg")) {
                        Map<String, Object> textmap = JsonUtil.Json2Map(maps.get("textimg").toString());
                        if (textmap.containsKey("goods_desc")) {
                            String s = textmap.get("goods_desc").toString();
                            // initdesc reads the image URLs from the description before the path
                            // rewrite below, so the preview list is built from the original src
                            // values.
                            initdesc(s);
                            // Relative image paths become absolute on Global.urlHost. "../images"
                            // is first reduced to "/images", and the regex then rewrites "/images"
                            // only where it is not preceded by a word character, dot, colon, slash
                            // or hyphen, so URLs that already contain a host are left alone.
                            // quoteReplacement stops any $ or backslash in the host from being
                            // read as group references.
                            s = s.replace("../images", "/images");
                            s = s.replaceAll("(?<![\\w.:/-])/images", Matcher.quoteReplacement(Global.urlHost + "images"));
                            html = "<style>p{margin:0px;}</style>" + s;
                            webServiceDesc.loadDataWithBaseURL(null, ("<style>p{margin:0px;}</style>" + s), "text/html", "UTF-8", null);
                            // JavaScript and the imagelistener bridge are required by the scripts
                            // that onPageFinished injects.
                            webServiceDesc.getSettings().setJavaScriptEnabled(true);
                            webServiceDesc.addJavascriptInterface(new ShowImagesInterface(), "imagelistener");
                            webServiceDesc.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Both scripts run after the load so they see every img
                                    // element in the finished document.
                                    super.onPageFinished(view, url);
                                    // 重置webview中img标签的图片大小
                                    webServiceDesc.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName('img');"
                                            + "for(var i=0;i<objs.length;i++)  " + "{"
                                            + "var img = objs[i];   "
                                            + "img.style.width = '100%'; img.style.height = 'auto';" + "}" + "})()");
                                    // The second script makes each image call openImage with its
                                    // own src when tapped. window.imagelistener matches the name
                                    // given to addJavascriptInterface.
                                    webServiceDesc.loadUrl("javascript:(function(){" +
                                            "var objs = document.getElementsByTagName('img'); " +
                                            "for(var i=0;i<objs.length;i++)  " +
                                            "{" +
                                            "    objs[i].onclick=function()  " +
                                            "    {  " +
                                            "        window.imagelistener.openImage(this.src);  " +
                                            "    }  " +
                                            "}" +
                                            "})()");
                                }

                                // Returning true keeps the WebView from navigating away. Links are
                                // handed to whatever app handles ACTION_VIEW, and a failure such
                                // as having no handler is reported to the crash service instead of
                                // crashing the page.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.getContext().getResources();
                                    try {
                                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(linkIntent);
                                    } catch (Exception e) {
                                        CrashReport.postCatchedException(e);
                                    }

                                    return true;
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }
                            });
                        }
                        if (textmap.containsKey("goods_shipai")) {
                            // The purchase notes get their own WebView and are also appended to
                            // html for the full description page.
                            html += textmap.get("goods_shipai").toString();
                            webBuyNotice.loadDataWithBaseURL(null, textmap.get("goods_shipai").toString(), "text/html", "UTF-8", null);
                        }
                    }
                    if (maps.containsKey("shopInfo")) {
                        // The shop data sits two levels deep, as a shopInfo object inside the
                        // top-level shopInfo block.
                        Map<String, Object> shopMap = JsonUtil.Json2Map(maps.get("shopInfo").toString());
                        if (shopMap.containsKey("shopInfo")) {
                            Map<String, Object> maps1 = JsonUtil.Json2Map(shopMap.get("shopInfo").toString());
                            if (maps1.containsKey("shop_name")) {
                                tvSellerName.setText(maps1.get("shop_name").toString());
                                shopname = maps1.get("shop_name").toString();
                            }
                            if (maps1.containsKey("lat") && maps1.containsKey("lng")) {
                                // Both coordinates must be present. Otherwise latLng keeps its
                                // previous value, or null.
                                latLng = new LatLng(Double.parseDouble(maps1.get("lat").toString()), Double.parseDouble(maps1.get("lng").toString()));
                            }
                            if (maps1.containsKey("shop_id")) {
                                shopId = maps1.get("shop_id").toString();
                            }
                            if (maps1.containsKey("shop_address")) {
                                tvAddress.setText(maps1.get("shop_address").toString());
                            }
                            if (maps1.containsKey("mobile")) {
                                mobile = maps1.get("mobile").toString();
                                // When the permission is already granted the number is dialled
                                // directly. Below API 23 permissions are granted at install time,
                                // so the runtime request is made only on API 23 and higher.
                                imgCall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (ContextCompat.checkSelfPermission(ServiceDetailActivity.this,
                                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                            callMobile();
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                launcher.launch(Manifest.permission.CALL_PHONE);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    }
                    if (maps.containsKey("goodscomment")) {
                        //评论
                        Map<String, Object> maps3 = JsonUtil.Json2Map(maps.get("goodscomment").toString());
                        if (maps3.containsKey("commentnum")) {
                            tvAllCommentQty.setText(maps3.get("commentnum").toString() + "条评论");
                        }
                        if (maps3.containsKey("score")) {
                            tvStar.setText(maps3.get("score").toString() + "分");
                            // The score text is cut at its last dot to get whole stars. Example:
                            // "4.5" becomes 4, giving four filled stars and one empty star out of
                            // five.
                            int x = (maps3.get("score").toString()).trim().lastIndexOf(".");
                            String del0 = x == -1 ? (maps3.get("score").toString()).trim() : (maps3.get("score").toString()).trim().substring(0, x);
                            llStar.removeAllViews();
                            for (int i = 0; i < 5; i++) {
                                View v = View.inflate(ServiceDetailActivity.this, R.layout.activity_star_item, null);
                                ImageView imgStar = v.findViewById(R.id.starItem_imgStar);
                                if (i < Integer.valueOf(del0)) {
                                    imgStar.setImageResource(R.drawable.comment_icon_star1);
                                } else {
                                    imgStar.setImageResource(R.drawable.comment_icon_star0);
                                }
                                llStar.addView(v);
                            }
                        }
                        //评论列表
                        if (maps3.containsKey("items")) {
                            llCommentContent.removeAllViews();
                            List<Map<String, Object>> commentList = JsonUtil.GetMapList(maps3.get("items").toString());
                            for (Map<String, Object> comment : commentList) {
                                View viewComment = View.inflate(ServiceDetailActivity.this, R.layout.activity_comment_item_no_reply, null);
                                // This local star row belongs to one comment and hides the
                                // page-level llStar field inside the loop.
                                LinearLayout llStar = viewComment.findViewById(R.id.commentItem_llStar);
                                ImageView imgUserface = viewComment.findViewById(R.id.commentItem_imgUserFace);
                                TextView tvUserName = viewComment.findViewById(R.id.commentItem_tvUserName);
                                TextView tvCommentTime = viewComment.findViewById(R.id.commentItem_tvCommentTime);
                                TextView tvContent = viewComment.findViewById(R.id.commentItem_tvContent);
                                ImageView imgCommentPic = viewComment.findViewById(R.id.commentItem_imgCommentPic);
                                if (comment.containsKey("comment_rank")) {
                                    llStar.removeAllViews();
                                    // The rank is cut at its last dot the same way. Example: "3.0"
                                    // gives three star icons, and text with no dot is used whole.
                                    int x = (comment.get("comment_rank").toString()).trim().lastIndexOf(".");
                                    String del0 = x > 0 ? (comment.get("comment_rank").toString()).trim().substring(0, x) : (comment.get("comment_rank").toString()).trim();
                                    for (int i = 0; i < Integer.valueOf(del0); i++) {
                                        llStar.addView(View.inflate(ServiceDetailActivity.this, R.layout.activity_star_item, null));
                                    }
                                }
                                if (comment.containsKey("comment_img")) {
                                    imgCommentPic.setVisibility(View.VISIBLE);
                                    Picasso.get().load(ImageUtil.initUrl(comment.get("comment_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgCommentPic);
                                    // The image URL is stored as the tag so the shared click
                                    // handler can open the enlarged picture for this comment.
                                    imgCommentPic.setTag(comment.get("comment_img").toString());
                                    imgCommentPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showCommentPic(view.getTag().toString());
                                        }
                                    });
                                }
                                if (comment.containsKey("content")) {
                                    tvContent.setText(comment.get("content").toString());
                                }

                                if (comment.containsKey("alias")) {
                                    // An empty alias falls back to user_name. If the alias key is
                                    // missing entirely, no name is set.
                                    if (comment.get("alias").toString().equals("")) {
                                        if (comment.containsKey("user_name")) {
                                            tvUserName.setText(comment.get("user_name").toString());
                                        }
                                    } else {
                                        tvUserName.setText(comment.get("alias").toString());
                                    }
                                }
                                if (comment.containsKey("user_picture")) {
                                    Picasso.get().load(ImageUtil.initUrl(comment.get("user_picture").toString())).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUserface);
                                }
                                if (comment.containsKey("add_time")) {
                                    tvCommentTime.setText(TimeUtil.stampToDate(comment.get("add_time").toString()));
                                }
                                llCommentContent.addView(viewComment);
                            }
                        }
                    }
                        //配置商品推荐
                        if (maps.containsKey("recommend")) {
                            // Rebuilds the recommended-goods rows from scratch on each response.
                            List<Map<String, Object>> list1 = JsonUtil.GetMapList(maps.get("recommend").toString());
                            llServiceContent.removeAllViews();
                            for (Map<String, Object> map4 : list1) {
                                View vItem = View.inflate(ServiceDetailActivity.this, R.layout.layout_service_index_item, null);
                                TextView tvGoodName = vItem.findViewById(R.id.serviceItem_tvGoodName);
                                TextView tvServiceDesc = vItem.findViewById(R.id.serviceItem_tvServiceDesc);
                                TextView tvPrice = vItem.findViewById(R.id.serviceItem_tvPrice);
                                TextView tvSaledQty = vItem.findViewById(R.id.serviceItem_tvSaledQty);
                                TextView tvIsGroup = vItem.findViewById(R.id.serviceItem_tvIsGroup);
                                ImageView imgGood = vItem.findViewById(R.id.serviceItem_imgGood);

                                LinearLayout llEarn = vItem.findViewById(R.id.llEarn);
                                TextView tvEarn = vItem.findViewById(R.id.tvEarn);
                                // Commission rows are shown only when Global.isMarketer is "1".
                                llEarn.setVisibility(Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
                                if (map4.containsKey("commission")) {
                                    tvEarn.setText("¥" + map4.get("commission").toString());
                                }

                                if (map4.containsKey("goods_id")) {
                                    vItem.setTag(map4.get("goods_id").toString());
                                    // Tapping a recommendation opens a new detail page for that
                                    // goods id on top of this one.
                                    vItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.setClass(ServiceDetailActivity.this, ServiceDetailActivity.class).putExtra("goods_id", view.getTag().toString());
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if (map4.containsKey("goods_brief")) {
                                    tvServiceDesc.setText(map4.get("goods_brief").toString());
                                }
                                if (map4.containsKey("goods_name")) {
                                    tvGoodName.setText(map4.get("goods_name").toString());
                                }
                                if (map4.containsKey("goods_img")) {
                                    Picasso.get().load(ImageUtil.initUrl(map4.get("goods_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);
                                }
                                if (map4.containsKey("group_status")) {
                                    // Group items show the group badge and group_buying price.
                                    // Other items show shop_price instead.
                                    if (map4.get("group_status").toString().equals("1")) {
                                        tvIsGroup.setVisibility(View.VISIBLE);
                                        if (map4.containsKey("group_buying")) {
                                            tvPrice.setText("¥" + map4.get("group_buying").toString());
                                        }
                                    } else {
                                        tvIsGroup.setVisibility(View.GONE);
                                        if (map4.containsKey("shop_price")) {
                                            tvPrice.setText("¥" + map4.get("shop_price").toString());
                                        }
                                    }
                                }
                                if (map4.containsKey("ypnum")) {
                                    tvSaledQty.setText("已售" + map4.get("ypnum").toString());
                                }
                                llServiceContent.addView(vItem);
                            }
                        }
                        if (maps.containsKey("ifcollection")) {
                            // The value counts as collected when its text contains "true".
                            isCollect = maps.get("ifcollection").toString().contains("true");
                            showFavUI();
                        }
                        if (maps.containsKey("goodsCommission")) {
                            tvEarn.setText(maps.get("goodsCommission").toString());
                        }
                        if (maps.containsKey("isMarketer")) {
                            // Hands the flag to DataUtil.upIsMarketer. The marketer checks in this
                            // class read Global.isMarketer.
                            DataUtil.upIsMarketer(ServiceDetailActivity.this, maps.get("isMarketer").toString());
                        }
                        if (maps.containsKey("shareLink")) {
                            if (!maps.get("shareLink").toString().equals("")) {
                                shareModel.setLinkUrl(maps.get("shareLink").toString());
                            }
                        }
                    // The badge falls back to "0" when cart_num is absent. payNowHandler later
                    // parses this text as an int.
                    if (maps.containsKey("cart_num")) {
                        ctShopCart.setText(maps.get("cart_num").toString());
                    } else {
                        ctShopCart.setText("0");
                    }
                    break;
                case 2:
                    // The off-shelf message opens a dialog that cannot be cancelled and whose only
                    // button closes the page.
                    if (msg.obj.toString().equals("商品已经下架了")) {
                        AlertDialog dialog = new AlertDialog.Builder(ServiceDetailActivity.this).setTitle("示例商城").setPositiveButton("离开", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setMessage("商品已经下架了").create();
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // The error panel appears only while the loading overlay is still visible,
                        // that is, before any successful load. Later failures only show a toast.
                        if (vLoad.getVisibility() == View.VISIBLE) {
                            llLoad.setVisibility(View.VISIBLE);
                        }
                        // Timeout and no-network texts get their own tips, and any other error
                        // gets a generic retry tip.
                        if (msg.obj.toString().equals("请求超时")) {
                            tvTips.setText("加载超时，试试刷新页面~");
                        } else if (msg.obj.toString().equals("没有网络")) {
                            tvTips.setText("加载失败，请检查网络~");
                        } else {
                            tvTips.setText("加载失败，试试刷新页面~");
                        }
                        Toast.makeText(ServiceDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Updates the marketer-only earn entry, then posts the detail request, whose reply goes to
     * handler. The token is read at call time, so reloads triggered by a login send the new one.
     */
    private void loadData() {
        llEarn.setVisibility(Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
        String info = "type=groupsgoodsdetail&goodstype=4&joyid=0&goods_id=" + goods_id + "&token=" + Global.token;
        post(info, handler);
    }

    /**
     * Collects the carousel image URLs, skipping entries without img_url, and binds them to the
     * banner with a circle indicator.
     */
    private void initViewPager(String maps) {
        List<Map<String, Object>> goodslbt = JsonUtil.GetMapList(maps);
        List<String> iamges = new ArrayList<>();
        for (int i = 0; i < goodslbt.size(); i++) {
            if (goodslbt.get(i).containsKey("img_url")) {
                iamges.add(ImageUtil.initUrl(goodslbt.get(i).get("img_url").toString()));
            }
        }
        banner.setAdapter(new BannerImageAdapter<String>(iamges) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
            }
        }).setIndicator(new CircleIndicator(this));
    }

    /**
     * Splits the description on "src=" and, for each piece containing .jpg or .png, drops its
     * first character (the opening quote) and keeps the text up to that extension. Example: the
     * piece "/images/a.jpg" width=1 becomes /images/a, goes through ImageUtil.initUrl, and gets
     * ".jpg" back. A piece containing both extensions adds two entries.
     */
    private void initdesc(String desc) {
        String imgDes[] = desc.split("src=");
        String wbImageJson = "[";
        for (int i = 0; i < imgDes.length; i++) {
            if (imgDes[i].contains(".jpg")) {
                wbImageJson = wbImageJson + "\"" + ImageUtil.initUrl(imgDes[i].substring(1, imgDes[i].indexOf(".jpg"))) + ".jpg" + "\",";
            }
            if (imgDes[i].contains(".png")) {
                wbImageJson = wbImageJson + "\"" + ImageUtil.initUrl(imgDes[i].substring(1, imgDes[i].indexOf(".png"))) + ".png" + "\",";
            }
        }
        // Drops the trailing comma when at least one URL was added. A lone "[" is left as is, so
        // no images gives "[]".
        wbImageJson = wbImageJson.length() > 3 ? wbImageJson.substring(0, wbImageJson.length() - 1) : wbImageJson;
        wbImageJson += "]";
        try {
            // A parse failure is reported and leaves webimages as it was.
            webimages = JsonUtil.getList(wbImageJson);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Carousel paging runs only while the page is visible: it starts here and stops in onStop.
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        banner.stop();
    }

    /**
     * Shows a comment image in a centred dialog 30dp narrower than the screen. An empty URL shows
     * a toast instead.
     */
    private void showCommentPic(String url) {
        if (url.equals("")) {
            Toast.makeText(this, "图片信息错误", Toast.LENGTH_SHORT).show();
            return;
        }
        showPicDialog = new ShowPicDialog(this, url);
        showPicDialog.getWindow().setGravity(Gravity.CENTER);
        Window dialogWindow = showPicDialog.getWindow();
        WindowManager windowManager = dialogWindow.getWindowManager();
        WindowManager.LayoutParams attr = dialogWindow.getAttributes();
        attr.width = windowManager.getDefaultDisplay().getWidth() - UnitUtil.dp2px(ServiceDetailActivity.this, 30);
        showPicDialog.getWindow().setAttributes(attr);
        showPicDialog.show();
    }

    /**
     * Sends the remove-from-favourites request for this goods with the current token. The reply
     * goes to cancelHandler.
     */
    private void cancelFav() {
        String param = "type=delgoodsCollection&goods_id=" + goods_id + "&token=" + Global.token;
        post(param, cancelHandler);
    }

    /**
     * On success clears the flag and repaints. The MineNotify posted in showFavUiAndNotify also
     * reloads this page through shopCartNumChanged. On failure the error text is toasted.
     */
    Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    isCollect = false;
                    showFavUiAndNotify();
                    break;
                case 2:
                    Toast.makeText(ServiceDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Sends the add-to-favourites request. The reply goes to addFavHandler, which mirrors
     * cancelHandler with the flag set to true.
     */
    private void addFav() {
        String param = "type=addgoodscollect&goods_id=" + goods_id + "&token=" + Global.token;
        post(param, addFavHandler);
    }

    Handler addFavHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    isCollect = true;
                    showFavUiAndNotify();
                    break;
                case 2:
                    Toast.makeText(ServiceDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Red text and the filled icon mark a collected item; grey text and the outline icon mark one
     * that is not collected.
     */
    private void showFavUI() {
        tvFavGood.setTextColor(Color.parseColor(isCollect ? "#d81e06" : "#707070"));
        imgFavGood.setImageResource(isCollect ? R.drawable.common_icon_faved : R.drawable.good_detail_fav);
    }

    /**
     * Repaints the favourite state and tells every MineNotify subscriber, including this activity,
     * that the user's data changed.
     */
    private void showFavUiAndNotify() {
        showFavUI();
        EventBus.getDefault().post(new MineNotify());
    }

    /**
     * Handles the reply to the request doSubmit posts.
     */
    Handler payNowHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The three buy types go to order entry with the reply JSON. Any other type,
                    // meaning add-to-cart, stays on this page.
                    if (goodDetailButtonType == GoodDetailButtonType.groupingBuy || goodDetailButtonType == GoodDetailButtonType.normalBuyNow || goodDetailButtonType == GoodDetailButtonType.groupingSingleBuy) {
                        //自己购买或者自己开团
                        Intent intent = new Intent();
                        intent.putExtra("data", msg.obj.toString());
                        if (buytype.equals("0")) {
                            intent.putExtra("goods_type2", "3");
                            if (ispzfree) {
                                intent.putExtra("free", "1");
                            }
                        } else if (buytype.equals("1")) {
                            intent.putExtra("goods_type2", "1");
                        }
                        intent.setClass(ServiceDetailActivity.this, ServiceOrderAddActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ServiceDetailActivity.this, "成功加入购物车!", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new MineNotify());
                        // The badge is bumped only when it already shows more than zero. Example:
                        // a badge of 2 with buyChangedNum 3 becomes 5. A badge of 0 is left for
                        // the reload that the MineNotify above triggers.
                        int oldCount = Integer.parseInt(ctShopCart.getText().toString());
                        if (oldCount > 0) {
                            int newCount = oldCount + buyChangedNum;
                            ctShopCart.setText("" + newCount);
                        }
                    }
                    break;
                case 2:
                    Toast.makeText(ServiceDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Appends the goods id, the quantity and the request type chosen by goodDetailButtonType to
     * baseInfo. Example: in group mode with groupingBuy and number "2" it yields
     * baseInfo&goods_id=ID&goods_number=2&type=addgroup&goods_type=3. Normal mode always adds
     * goods_type=4 and then addtocartalone with cart=1, or addservice.
     */
    public void doSubmit(String baseInfo, String number) {
        String url = "";
        if (isGrouping) {
            url = baseInfo + "&goods_id=" + goods_id + "&goods_number=" + number;
            if (goodDetailButtonType == GoodDetailButtonType.groupingBuy) {
                url = url + "&type=addgroup&goods_type=3";
            } else if (goodDetailButtonType == GoodDetailButtonType.groupingSingleBuy) {
                url = url + "&type=addservice&goods_type=4";
            }
        } else {
            url = baseInfo + "&goods_id=" + goods_id + "&goods_type=4&goods_number=" + number;
            if (goodDetailButtonType == GoodDetailButtonType.normalAddToCart) {
                url = url + "&type=addtocartalone&cart=1";
            } else if (goodDetailButtonType == GoodDetailButtonType.normalBuyNow) {
                url = url + "&type=addservice";
            }
        }
        post(url, payNowHandler);
    }

    /**
     * Opens the attribute dialog that matches stockUseTag, anchored to the bottom edge at full
     * screen width, with the given price and the attribute and stock JSON.
     */
    private void showProperty(String price, OrderTypeEnum orderType) {
        if (stockUseTag == 1) {
            Dialog dialog = new AttrBuyDialog(this, price, goods_img, attrJson, stockJson, orderType);
            dialog.getWindow().setGravity(Gravity.BOTTOM);//底部显示
            Window dialogWindow = dialog.getWindow();
            WindowManager windowManager = dialogWindow.getWindowManager();
            WindowManager.LayoutParams attr = dialogWindow.getAttributes();
            attr.width = windowManager.getDefaultDisplay().getWidth();
            dialog.getWindow().setAttributes(attr);
            dialog.show();
        } else if (stockUseTag == 0) {
            Dialog dialog = new AttrBuyDialogOld(this, price, goods_img, attrJson, stockJson, orderType);
            dialog.getWindow().setGravity(Gravity.BOTTOM);//底部显示
            Window dialogWindow = dialog.getWindow();
            WindowManager windowManager = dialogWindow.getWindowManager();
            WindowManager.LayoutParams attr = dialogWindow.getAttributes();
            attr.width = windowManager.getDefaultDisplay().getWidth();
            dialog.getWindow().setAttributes(attr);
            dialog.show();
        }
    }

    /**
     * One intent is shared across the cases and is given a target only in the cases that start an
     * activity.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            // The free-buy button, shown only in free mode, always starts a group purchase at the
            // group price after a login check.
            case R.id.tuanGoodDetail_tvFreeBuy:
                if (Global.token.equals("")) {
                    intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    buytype = "0";
                    goodDetailButtonType = GoodDetailButtonType.groupingBuy;
                    showProperty(groups_price, OrderTypeEnum.GroupBuy);
                }
                break;
            // Toggles the favourite by sending the opposite of the current isCollect. The UI
            // changes only when the server confirms.
            case R.id.serviceDetail_llFav:
                if (Global.token.equals("")) {
                    intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (isCollect) {
                        cancelFav();
                    } else {
                        addFav();
                    }
                }
                break;
            case R.id.serviceDetail_llHome:
                startActivity(new Intent(this, MainActivity.class));
                break;
            // Opens the share-type chooser anchored to the bottom edge at full screen width.
            case R.id.serviceDetail_llShare:
                Dialog dialog = new ShareTypeDialog(this);
                dialog.getWindow().setGravity(Gravity.BOTTOM);//底部显示
                Window dialogWindow = dialog.getWindow();
                WindowManager windowManager = dialogWindow.getWindowManager();
                WindowManager.LayoutParams attr = dialogWindow.getAttributes();
                attr.width = windowManager.getDefaultDisplay().getWidth();
                dialog.getWindow().setAttributes(attr);
                dialog.show();
                break;
            case R.id.serviceDetail_llServiceIndex:
                intent.setClass(ServiceDetailActivity.this, ServiceIndexActivity.class).putExtra("shopId", shopId);
                startActivity(intent);
                break;
            // In group mode this buys alone at the single price. In normal mode the same button is
            // the add-to-cart action, but it still passes single_price and SingleBuy to the
            // dialog.
            case R.id.serviceDetail_llSingleBuy:
                if (Global.token.equals("")) {
                    intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    buytype = "1";
                    if (isGrouping) {
                        goodDetailButtonType = GoodDetailButtonType.groupingSingleBuy;
                    } else {
                        goodDetailButtonType = GoodDetailButtonType.normalAddToCart;
                    }
                    showProperty(single_price, OrderTypeEnum.SingleBuy);
                }
                break;
            // In group mode this opens a group. In normal mode it is buy-now. Both pass
            // groups_price, which equals shop_price outside group mode.
            case R.id.serviceDetail_llPinNow:
                if (Global.token.equals("")) {
                    intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (isGrouping) {
                        goodDetailButtonType = GoodDetailButtonType.groupingBuy;
                        buytype = "0";
                    } else {
                        goodDetailButtonType = GoodDetailButtonType.normalBuyNow;
                        buytype = "1";
                    }
                    showProperty(groups_price, OrderTypeEnum.GroupBuy);
                }
                break;
            case R.id.title_imgBack:
                finish();
                break;
            case R.id.serviceDetail_tvDetailInfo:
                // Passes the combined description and notes HTML collected by handler.
                intent.setClass(ServiceDetailActivity.this, ServiceDetailImgTextActivity.class).putExtra("html", html);
                startActivity(intent);
                break;
            case R.id.serviceDetail_llPinMore:
                // The dialog gets the unpadded group list and the goods id, and is centred and
                // 30dp narrower than the screen.
                Dialog pinPersonDialog = new TuanPersonsDialog(ServiceDetailActivity.this, piningJson, goods_id);
                pinPersonDialog.getWindow().setGravity(Gravity.CENTER);
                Window dialogWindow1 = pinPersonDialog.getWindow();
                WindowManager windowManager1 = dialogWindow1.getWindowManager();
                WindowManager.LayoutParams attr1 = dialogWindow1.getAttributes();
                attr1.width = windowManager1.getDefaultDisplay().getWidth() - UnitUtil.dp2px(ServiceDetailActivity.this, 30);
                pinPersonDialog.getWindow().setAttributes(attr1);
                pinPersonDialog.show();
                break;
            case R.id.servicedetail_llSellerName:
                // Map choices need coordinates from shopInfo. Without them a toast is shown and
                // nothing else happens.
                if (latLng == null) {
                    Toast.makeText(this, "未获取商铺经纬度", Toast.LENGTH_SHORT).show();
                    return;
                }
                showMapSel(latLng);
                break;
            case R.id.servicedetail_llAllComment:
                intent.setClass(ServiceDetailActivity.this, GoodsCommentMoreActivity.class).putExtra("goods_id", goods_id);
                startActivity(intent);
                break;
            case R.id.serviceDetail_llkefu:
                if (Global.token.equals("")) {
                    intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Chat with the seller needs a login and uses shopId as the sender.
                    intent.setClass(ServiceDetailActivity.this, ChatListHtmlActivity.class).putExtra("chattype", "1").putExtra("sender", shopId);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Each external map app receives the address text and the coordinates, with longitude before
     * latitude. The AMap call gets them as strings and the other two as doubles. The in-app option
     * goes through the permission check first.
     */
    private void showMapSel(final LatLng location) {
        Dialog dialog = new MapSelDialog(this, new MapItemClickCallBack() {
            @Override
            public void aMapCallback() {
                ThirdPartyMapsGuide.goToGaoDeMap(ServiceDetailActivity.this, tvAddress.getText().toString(), location.longitude + "", location.latitude + "");
            }

            @Override
            public void baiduCallback() {
                ThirdPartyMapsGuide.goToBaiduActivity(ServiceDetailActivity.this, tvAddress.getText().toString(), location.longitude, location.latitude);
            }

            @Override
            public void tencentCallback() {
                ThirdPartyMapsGuide.goToTencentMap(ServiceDetailActivity.this, tvAddress.getText().toString(), location.longitude, location.latitude);
            }

            @Override
            public void innerAppCallback() {
                checkNavPermission();
            }
        });
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = dialogWindow.getWindowManager();
        WindowManager.LayoutParams attr = dialogWindow.getAttributes();
        attr.width = windowManager.getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(attr);
        dialog.show();
    }

    /**
     * Request code that ties onRequestPermissionsResult to the request made in checkNavPermission.
     */
    private static final int PERMISSON_REQUESTCODE = 1001;

    /**
     * Permissions requested before opening the in-app navigation page.
     */
    private String[] navNeedPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Requests only the permissions still missing and navigates at once when none are. While
     * isNeedCheck is false, after a refused request, this does nothing until startAppSettings sets
     * it back to true.
     */
    private void checkNavPermission() {

        if (isNeedCheck) {
            List<String> permissions = findDeniedPermissions(navNeedPermissions);
            if (permissions != null && permissions.size() > 0) {
                ActivityCompat.requestPermissions(
                        this,
                        permissions.toArray(new String[permissions.size()]),
                        PERMISSON_REQUESTCODE);
            } else {
                goNaviPage();
            }
        }
    }

    /**
     * Navigation needs GPS. With GPS on it opens the AMap driving route page toward the shop; with
     * GPS off it shows a toast and opens the location settings.
     */
    private void goNaviPage() {

        //检查是否开启GPS定位
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Start and waypoints are passed as null, and the shop's name and latLng form the
            // destination point.
            AmapNaviParams params = new AmapNaviParams(null, null, new Poi(shopname, latLng, ""), AmapNaviType.DRIVER);
            // 设置使用内部语音播报
            params.setUseInnerVoice(true);
            // 设置导航多路径模式
            params.setMultipleRouteNaviMode(true);
            //设置导航界面退出后销毁导航实例
            params.setNeedDestroyDriveManagerInstanceWhenNaviExit(true);
            // The application context is passed for the page, and this activity is registered for
            // its navigation callbacks.
            AmapNaviPage.getInstance().showRouteActivity(getApplicationContext(), params, this);
        } else {
            Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Collects each permission that is not granted, or for which the system suggests showing a
     * rationale.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * True only when every result is granted. An empty array also returns true, which is why the
     * caller checks its length before navigating.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * A refusal shows the settings prompt and disables further checks. A full grant opens
     * navigation. An empty result, as from a cancelled request, does neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSON_REQUESTCODE) {
            if (!verifyPermissions(grantResults)) {
                showMissingPermissionDialog();
                isNeedCheck = false;
            } else if (grantResults.length > 0) {
                goNaviPage();
            }
        }
    }

    /**
     * The dialog cannot be dismissed without a choice: cancel closes the whole page and settings
     * opens this app's settings.
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceDetailActivity.this);
        builder.setTitle("提示");

        builder.setMessage("当前应用缺少必要权限。请点击设置-权限-打开所需权限");

        // 取消则关闭页面
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setPositiveButton("设置",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Re-enables checkNavPermission before sending the user to this app's settings, so the next
     * in-app navigation tap checks again.
     */
    private void startAppSettings() {
        isNeedCheck = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Whether checkNavPermission may run. It is cleared after a refused request and set again by
     * startAppSettings.
     */
    private boolean isNeedCheck = true;

    @Nullable
    @Override
    public View getCustomMiddleView() {
        return null;
    }

    @Nullable
    @Override
    public View getCustomNaviBottomView() {
        return null;
    }

    @Nullable
    @Override
    public View getCustomNaviView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This and the other empty INaviInfoCallback methods below ignore events from the navigation
     * page opened in goNaviPage.
     */
    @Override
    public void onBroadcastModeChanged(int i) {

    }

    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {

    }

    @Override
    public void onDayAndNightModeChanged(int i) {

    }

    @Override
    public void onExitPage(int i) {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onMapTypeChanged(int i) {

    }

    @Override
    public void onNaviDirectionChanged(int i) {

    }

    @Override
    public void onReCalculateRoute(int i) {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onStopSpeaking() {

    }

    @Override
    public void onStrategyChanged(int i) {

    }

    @Override
    public void onArriveDestination(boolean b) {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onScaleAutoChanged(boolean b) {

    }

    /**
     * Any MineNotify, including the ones this page posts after a favourite or cart change,
     * triggers a full reload of the detail data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shopCartNumChanged(MineNotify mineNotify) {
        loadData();
    }

    /**
     * The cart page needs a login; without a token the login page opens instead.
     */
    private void goShopCartActivitty() {
        if (Global.token.equals("")) {
            Intent intent = new Intent();
            intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(ServiceDetailActivity.this, ShopCartActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the poster preview for this goods after a login check.
     */
    public void shareImage() {
        if (Global.token.equals("")) {
            Intent intent = new Intent();
            intent.setClass(ServiceDetailActivity.this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(ServiceDetailActivity.this, PreviewShareActivity.class).putExtra("goods_id", goods_id);
            startActivity(intent);
        }
    }

    /**
     * Uses the stored title, or when it is empty a title made from the group price and the
     * description. Example: a group price of "9.90" and description D give
     * NumberUtil.subZeroAndDot("9.90") + "元 " + D. The dialog is anchored to the bottom edge at
     * full screen width.
     */
    public void showShareLinkDialog() {
        String showtitle = NumberUtil.subZeroAndDot(groups_price) + "元 " + shareModel.getDesc();
        Dialog dialog = new ShareLinkDialog(this, shareModel.getTitle().equals("") ? showtitle : shareModel.getTitle(),
                shareModel.getDesc(), shareModel.getLinkUrl(), goods_img);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = dialogWindow.getWindowManager();
        WindowManager.LayoutParams attr = dialogWindow.getAttributes();
        attr.width = windowManager.getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(attr);
        dialog.show();
    }

    /**
     * Registered on the description WebView under the name imagelistener. The scripts injected in
     * onPageFinished call openImage with the tapped image's src.
     */
    public class ShowImagesInterface {
        @JavascriptInterface
        public void openImage(String img) {
            // Shows a preview only when initdesc found image URLs. The tapped src is passed as the
            // starting image along with the full list.
            if (webimages.size() > 0) {
                showPreViewDialog(img, webimages);
            }
        }

        private void showPreViewDialog(final String imgUrl, List<String> imgList) {
            // Bridge methods are not called on the main thread, so the dialog is created through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new PreViewDialog(ServiceDetailActivity.this, imgUrl, imgList);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    Window dialogWindow = dialog.getWindow();
                    WindowManager windowManager = dialogWindow.getWindowManager();
                    WindowManager.LayoutParams attr = dialogWindow.getAttributes();
                    attr.width = windowManager.getDefaultDisplay().getWidth();
                    // The preview dialog is sized to the full screen in both width and height.
                    attr.height = windowManager.getDefaultDisplay().getHeight();
                    dialog.getWindow().setAttributes(attr);
                    dialog.show();

                }
            });
        }

    }

    /**
     * Keeps the latest quantity from the attribute dialog's change events, for the cart badge
     * update in payNowHandler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void buyNumChanged(GoodsDetailBuyNumChanged goodsDetailBuyNumChanged) {
        buyChangedNum = goodsDetailBuyNumChanged.getNum();
    }
}
