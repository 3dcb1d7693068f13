/*
 * Shows one product's detail page, either as a group-buy item or a normal item, and handles
 * buying, cart, favourite, share and chat actions from it. onCreate checks the goods_id extra,
 * binds views, wires listeners and calls loadData. loadData posts a detail request whose reply
 * goes to `handler`, which fills the banner, prices, description WebView, shop block, running
 * group list, comments and recommendations. Each buy button stores a mode in goodDetailButtonType
 * and opens an attribute dialog; the public doSubmit later reads that mode to choose the request
 * and the reply handler. Broadcasts, pull-to-refresh and EventBus events call loadData again, and
 * countdownGeneration retires the countdown threads of the previous load.
 */
package com.valtavex.user.goods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.AddressListActivity;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.BindMobileActivity;
import com.valtavex.user.ChatListHtmlActivity;
import com.valtavex.user.Global;
import com.valtavex.user.GoodsCommentMoreActivity;
import com.valtavex.user.GoodsOrderAddActivity;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.MainActivity;
import com.valtavex.user.PreviewShareActivity;
import com.valtavex.user.R;
import com.valtavex.user.SellerIndexActivity;
import com.valtavex.user.adapter.TuanRecommendGridViewAdapter;
import com.valtavex.user.dialog.AttrBuyDialog;
import com.valtavex.user.dialog.AttrBuyDialogOld;
import com.valtavex.user.dialog.DialogProgress;
import com.valtavex.user.dialog.PreViewDialog;
import com.valtavex.user.dialog.ShareLinkDialog;
import com.valtavex.user.dialog.ShareTypeDialog;
import com.valtavex.user.dialog.ShowPicDialog;
import com.valtavex.user.dialog.TuanPersonsDialog;
import com.valtavex.user.enums.GoodDetailButtonType;
import com.valtavex.user.enums.GoodTypeEnum;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.goods.notify.GoodsDetailBuyNumChanged;
import com.valtavex.user.itembean.TuanRecommendItem;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.model.ShareModel;
import com.valtavex.user.shopcarts.ShopCartActivity;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.NumberUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.CircleTextView;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.SlowScrollView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TuanGoodDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnBannerListener {

    /**
     * Comes from the required "goods_id" intent extra and goes into every request. onClick stops
     * and finishes the screen while it is still empty.
     */
    private String goods_id = "";
    private String shop_id = "";
    /**
     * Raw "goodsmsg" JSON text from the latest detail reply, kept as received.
     */
    private String goodJson = "";
    /**
     * Attribute and stock JSON passed to the attribute dialog. The reply handler fills them from
     * "v2_attrs" when g_version is "1", and otherwise from "attr" and "attr_stock".
     */
    private String attrJson = "";
    private String stockJson = "";
    /**
     * Price strings taken from "shop_price" and "group_buying". They are the price shown in the
     * attribute dialog and the number at the start of the share title.
     */
    private String single_price = "";
    private String groups_price = "";
    private String goods_img = "";
    /**
     * 56dp converted to pixels in onCreate. The group-row fade divides scroll y by it, so each
     * pair of rows fades over two of these distances.
     */
    private int fadeDistance;
    /**
     * 112dp in pixels: the distance of each auto-scroll step through the group list, and the fixed
     * height given to that list when it scrolls.
     */
    private int pinItemHeight;

    private ImageView imgBack;
    private WebView webview;
    private ImageView imgFavGood;
    private TextView simplePrice;
    private TextView pinPrice;
    private CircleTextView ctShopCart;

    /**
     * Stock and per-order limit as strings, left at "0" until the reply holds "goods_number" or
     * "single_limit".
     */
    public String goodsStock = "0";
    public String goodslimit = "0";
    /**
     * Raw "num" list of open groups from the reply, handed as-is to TuanPersonsDialog.
     */
    private String piningJson = "";
    /**
     * Set by doSubmit: "3" for a group buy, "1" otherwise. buyhandle forwards it as goods_type to
     * the order page.
     */
    private String buy_type = "";
    private boolean isCollect = false;
    /**
     * Rebuilt by every loadData with a default link. The reply then sets its description and may
     * replace the link. The reply handler calls setDesc on it, which relies on loadData having run
     * first.
     */
    private ShareModel shareModel = null;
    /**
     * True when the launching intent carried a "free" extra. It shows tvFreeBuy and adds free=1 to
     * the order intent.
     */
    private boolean ispzfree=false;
    /**
     * True while no auto-scroll thread is running. The reply handler starts a thread only when
     * this is true and sets it false first. The thread loops until it is true again or the
     * activity finishes.
     */
    private boolean isStopPinAnimal=true;
    /**
     * Volatile because background countdown threads read it. loadData increments it, and each
     * thread compares it with the value it captured, so threads from an earlier load stop and
     * leave the new rows alone.
     */
    private volatile int countdownGeneration = 0;
    /**
     * "1" when the reply marks the goods as official platform, else "0". It is passed to the order
     * page as isSelfSell.
     */
    private String isSelfSell="0";

    private LinearLayout llShare;
    private LinearLayout llHome;
    private LinearLayout llShowPin;
    private MyGridView gridGoodRecommend;
    private TuanRecommendGridViewAdapter trgvAdapter;

    private LinearLayout llComment;
    private LinearLayout llCommentMore;

    private LinearLayout llSingleBuy;
    private LinearLayout llPinNow;
    private LinearLayout llAddToCart;
    private LinearLayout llNormalGoodBuyNow;
    private LinearLayout llShopCar;
    private RelativeLayout rlPinInfo;
    private LinearLayout llLoad;
    private View vLoad;
    private TextView tvTips;
    private ObservableScrollView svmain;

    private View vTop;

    private LinearLayout llFavGood;
    private LinearLayout llSeller;

    /**
     * Set only when the reply has group_status. showShareLinkDialog uses it to pick the group or
     * single price for the title.
     */
    private GoodTypeEnum goodTypeEnum;

    private Banner banner;
    private TextView tvPrice;
    private TextView tvFavGood;
    private TextView tvFreeBuy;
    private TextView tvMarkPrice;
    private TextView tvPersonsQty;
    private TextView tvEarn;

    private LinearLayout llkefu;
    private LinearLayout llGotoSeller;
    private SlowScrollView scTuanPersons;
    private LinearLayout llTuanPersons;
    private LinearLayout llEarn;

    private PtrClassicFrameLayout pcfContent;
    /**
     * Banner image URLs after ImageUtil.initUrl, in banner order, so a banner click position
     * indexes straight into it.
     */
    private List<String> bannerimages=new ArrayList<>();
    /**
     * Image URLs pulled out of the description HTML by initdesc. The JavaScript bridge previews
     * only while this list is non-empty.
     */
    private List<String> webimages=new ArrayList<>();
    /**
     * Added to the WebView as "imagelistener". The script injected in onPageFinished calls
     * openImage with the clicked img src. WebView runs such calls off the UI thread, which is why
     * showPreViewDialog hops to the UI thread.
     */
    public class ShowImagesInterface {
        @JavascriptInterface
        public void openImage(String url) {
            if (webimages.size()>0){
                showPreViewDialog(url,webimages);
            }
        }
    }

    /**
     * Attaches this activity as click listener for the buttons and the recommend grid, and adds
     * the two scroll effects. It reads fields set in initView, so onCreate calls it afterwards.
     */
    private void initListener() {
        llHome.setOnClickListener(this);
        llShowPin.setOnClickListener(this);
        gridGoodRecommend.setOnItemClickListener(this);
        llCommentMore.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llSingleBuy.setOnClickListener(this);
        llPinNow.setOnClickListener(this);
        llFavGood.setOnClickListener(this);
        tvFreeBuy.setOnClickListener(this);
        llkefu.setOnClickListener(this);
        llSeller.setOnClickListener(this);
        llShopCar.setOnClickListener(this);
        // Fades the group rows two at a time: rows 0 and 1 use 0, rows 2 and 3 use 2, and so on.
        // With fadeDistance 168px and y=168, rows 0 and 1 get alpha 1+(0-1)*0.5=0.5. At y=336 they
        // reach 0, while rows 2 and 3 get 1+(2-2)*0.5=1.
        scTuanPersons.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int x, int y, int oldx, int oldy) {
                for (int i = 0; i < llTuanPersons.getChildCount(); i++) {
                    View view = llTuanPersons.getChildAt(i);
                    int floorFixed = i - (i % 2);
                    float diff = (floorFixed - (float) y / fadeDistance) * 0.5f;
                    float alpha = 1.0f + diff;
                    view.setAlpha(alpha);
                }
            }
        });
        // Title fades in over the first 960px of main scroll while the floating back icon fades
        // out. At y=0 the title is invisible and the icon opaque; at y=480 both are 0.5; at y=960
        // the title reaches 1 and the icon 0.
        svmain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int x, int y, int oldx, int oldy) {

                float alpha = y / 960.0f;
                vTop.setAlpha(alpha);
                rlTitle.setAlpha(alpha);
                imgBack.setAlpha(1.0f - alpha);
            }
        });
        llAddToCart.setOnClickListener(this);
        llNormalGoodBuyNow.setOnClickListener(this);

    }

    /**
     * Title bar behind the back icon. initView binds it and the main scroll listener changes its
     * alpha.
     */
    private RelativeLayout rlTitle;

    /**
     * Shows the full-screen loading overlay with its error part hidden. The reply handler hides
     * the overlay on success and shows the error part on failure. Back closes the screen; refresh
     * runs loadData again.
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
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvRefresh = (TextView) vLoad.findViewById(R.id.error_tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }

    /**
     * Binds every view field, so it must run after setContentView and before initListener. The
     * free-buy button appears only when ispzfree is already true, which is why onCreate reads the
     * "free" extra before calling this.
     */
    private void initView() {
        llShare = (LinearLayout) findViewById(R.id.tuanGoodDetail_llShare);
        tvMarkPrice = (TextView) findViewById(R.id.tuanGoodDetail_tvMarkPrice);
        banner = findViewById(R.id.tuanGoodDetail_banner);
        banner.addBannerLifecycleObserver(this);
        tvPrice = (TextView) findViewById(R.id.tuanGoodDetail_tvPrice);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        webview = (WebView) findViewById(R.id.tuanGoodDetail_webview);
        llShowPin = (LinearLayout) findViewById(R.id.tuanGoodDetail_llShowPin);
        simplePrice = (TextView) findViewById(R.id.buy_price_simple);
        pinPrice = (TextView) findViewById(R.id.buy_price_pin);
        imgFavGood = (ImageView) findViewById(R.id.tuanGoodDetail_imgFavGood);
        tvFavGood = (TextView) findViewById(R.id.tuanGoodDetail_tvFavGood);
        llGotoSeller = (LinearLayout) findViewById(R.id.tuanGoodDetail_llGotoSeller);
        llSingleBuy = (LinearLayout) findViewById(R.id.tuanGoodDetail_llSingleBuy);
        llPinNow = (LinearLayout) findViewById(R.id.tuanGoodDetail_llPinNow);
        llComment = (LinearLayout) findViewById(R.id.tuanGoodDetail_llComment);
        llCommentMore = (LinearLayout) findViewById(R.id.tuanGoodDetail_llCommentMore);
        gridGoodRecommend = (MyGridView) findViewById(R.id.tuanGoodDetail_gridGoodRecommend);
        llTuanPersons = (LinearLayout) findViewById(R.id.tuanGoodDetail_llTuanPersons);
        rlPinInfo = (RelativeLayout) findViewById(R.id.tuanGoodDetail_rlPinInfo);
        llFavGood = (LinearLayout) findViewById(R.id.tuanGoodDetail_llFavGood);
        tvFreeBuy = (TextView) findViewById(R.id.tuanGoodDetail_tvFreeBuy);
        llkefu = (LinearLayout) findViewById(R.id.tuanGoodDetail_llkefu);
        llHome = (LinearLayout) findViewById(R.id.tuanGoodDetail_llHome);
        llSeller = (LinearLayout) findViewById(R.id.tuanGoodDetail_llSeller);
        tvEarn = (TextView) findViewById(R.id.homePoster_tvEarn);
        llEarn = (LinearLayout) findViewById(R.id.tuanGoodDetail_llEarn);
        scTuanPersons = (SlowScrollView) findViewById(R.id.tuanGoodDetail_scTuanPersons);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.tuanGoodDetail_pcfContent);
        svmain = (ObservableScrollView) findViewById(R.id.tuanGoodDetail_svmain);
        vTop = findViewById(R.id.goodsDetail_vTop);
        rlTitle = (RelativeLayout) findViewById(R.id.goodsDetail_rlTitle);
        llAddToCart = (LinearLayout) findViewById(R.id.tuanGoodDetail_llAddToCart);
        llNormalGoodBuyNow = (LinearLayout) findViewById(R.id.tuanGoodDetail_normal_good_buy_now);
        llShopCar = (LinearLayout) findViewById(R.id.tuanGoodDetail_llShopCar);
        ctShopCart = findViewById(R.id.tuanGoodDetail_ctShopCart);
        initLoadding();
        llTuanPersons.removeAllViews();
        if (ispzfree){
            tvFreeBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses a JSON list of objects with "img_url" into bannerimages and installs a new banner
     * adapter. The list is cleared first, so a reload replaces the images instead of adding to
     * them.
     */
    private void initViewPager(String sImages) {

        List<Map<String, Object>> has = JsonUtil.GetMapList(sImages);
        bannerimages.clear();
        for (int i = 0; i < has.size(); i++) {
            bannerimages.add(ImageUtil.initUrl(has.get(i).get("img_url").toString()));
        }

        banner.setAdapter(new BannerImageAdapter<String>(bannerimages) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                // Loads each banner image with Picasso and shows the default image until it
                // arrives.
                Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
            }
        }).setOnBannerListener(this).setIndicator(new CircleIndicator(this));

    }

    // 从商品描述中提取 jpg/png 图片地址，供图片预览使用
    private void initdesc(String goodtext) {
        // Splitting on "src=" leaves each image path at the start of a piece after its opening
        // quote. For a piece "\"/images/a.jpg\" alt" the substring gives "/images/a", which is
        // passed through initUrl and gets ".jpg" added back. A piece that holds both extensions
        // yields two entries.
        String[] splitText = goodtext.split("src=");
        String photolist = "[";
        for (int i = 0; i < splitText.length; i++) {
            if (splitText[i].contains(".jpg")){
                photolist += "\"" + ImageUtil.initUrl(splitText[i].substring(1, splitText[i].indexOf(".jpg"))) + ".jpg" + "\",";
            }
            if (splitText[i].contains(".png")){
                photolist += "\"" + ImageUtil.initUrl(splitText[i].substring(1, splitText[i].indexOf(".png"))) + ".png" + "\",";
            }
        }
        // If at least one entry was added, this removes the trailing comma so the text parses as a
        // JSON array. With no match the text ends as "[]".
        if (photolist.length() > 3) {
            photolist = photolist.substring(0, photolist.length() - 1);
        }
        photolist += "]";
        // A parse failure is reported to Bugly, and webimages keeps whatever list it held before.
        try {
            webimages=JsonUtil.getList(photolist);
        }catch (Exception e){
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Turns the attribute selection in postBody into a request, based on the mode set by the last
     * buy button. Group buy posts addgroup with goods_type 3. Group single buy and normal buy-now
     * both post addtocart with cart=2 to buyhandle. Normal add-to-cart posts addtocartalone with
     * cart=1 to addToCartHandle. A null mode, before any button was pressed, only shows a toast.
     */
    public void doSubmit(String postBody) {
        if (goodDetailButtonType == GoodDetailButtonType.groupingBuy) {//选择属性后买团购商品
            buy_type="3";
            post(postBody + "&type=addgroup&goods_id=" + goods_id + "&goods_type=3", buyhandle);
        } else if (goodDetailButtonType == GoodDetailButtonType.groupingSingleBuy) {//选择属性后买单独购买商品
            buy_type="1";
            post(postBody + "&type=addtocart&cart=2&goods_id=" + goods_id + "&goods_type=1", buyhandle);
        } else if (goodDetailButtonType == GoodDetailButtonType.normalAddToCart) {//选择属性后买普通商品加入购物车
            buy_type="1";
            post(postBody + "&type=addtocartalone&goods_id=" + goods_id + "&goods_type=1&cart=1", addToCartHandle);
        } else if(goodDetailButtonType == GoodDetailButtonType.normalBuyNow){//立即购买
            buy_type="1";
            post(postBody + "&type=addtocart&cart=2&goods_id=" + goods_id + "&goods_type=1", buyhandle);
        }else {
            //错误
            Toast.makeText(this, "未知购买类型", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null until one of the four buy buttons in onClick sets it. doSubmit reads it.
     */
    private GoodDetailButtonType goodDetailButtonType;

    /**
     * stockUseTag picks the dialog: 0 gives AttrBuyDialogOld and 1 gives AttrBuyDialog. Both get
     * the same data and are pinned to the bottom at full screen width. Any other tag value opens
     * no dialog.
     */
    private void showProperty(String buy_price,OrderTypeEnum orderTypeEnum) {
        if (stockUseTag==0){
            Dialog attrDialog = new AttrBuyDialogOld(this, buy_price, goods_img, attrJson, stockJson, orderTypeEnum);
            // 设置Content前设定
            attrDialog.getWindow().setGravity(Gravity.BOTTOM);
            Window attributesWindow = attrDialog.getWindow();
            WindowManager.LayoutParams attributes = attributesWindow.getAttributes();
            WindowManager windowManager = attributesWindow.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            attributes.width = display.getWidth();
            attrDialog.getWindow().setAttributes(attributes);
            attrDialog.show();
        }else if(stockUseTag==1){
            Dialog attrDialog = new AttrBuyDialog(this, buy_price, goods_img, attrJson, stockJson, orderTypeEnum);
            // 设置Content前设定
            attrDialog.getWindow().setGravity(Gravity.BOTTOM);
            Window attributesWindow = attrDialog.getWindow();
            WindowManager.LayoutParams attributes = attributesWindow.getAttributes();
            WindowManager windowManager = attributesWindow.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            attributes.width = display.getWidth();
            attrDialog.getWindow().setAttributes(attributes);
            attrDialog.show();
        }

    }

    /**
     * The position indexes bannerimages, which is built in the same order as the banner adapter's
     * data. An empty URL opens no preview.
     */
    @Override
    public void OnBannerClick(Object data, int position) {
        String imgUrl = bannerimages.get(position);
        if (!imgUrl.equals("")) {
            showPreViewDialog(imgUrl,bannerimages);
        }
    }

    /**
     * Every click first checks goods_id and closes the screen if it is empty. Actions that need an
     * account open LoginActivity when Global.token is empty and return without acting. The buy
     * buttons only record the mode and open the attribute dialog; the request is sent later from
     * doSubmit.
     */
    @Override
    public void onClick(View view) {
        if  (goods_id.equals("")){
            Toast.makeText(this,"参数错误",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.title_imgBack:
                onBackPressed();
                break;
            case R.id.tuanGoodDetail_llShare://进入分享界面
                // Share type dialog at the bottom, at full screen width.
                Dialog shareTypeDialog = new ShareTypeDialog(this);
                shareTypeDialog.getWindow().setGravity(Gravity.BOTTOM);
                Window shareWindow = shareTypeDialog.getWindow();
                WindowManager.LayoutParams sharewp = shareWindow.getAttributes();
                WindowManager shareManager = shareWindow.getWindowManager();
                Display shareDisplay = shareManager.getDefaultDisplay();
                sharewp.width = shareDisplay.getWidth();
                shareTypeDialog.getWindow().setAttributes(sharewp);
                shareTypeDialog.show();
                break;
            case R.id.tuanGoodDetail_llShopCar://进入购物车
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                } else {
                    intent.setClass(this, ShopCartActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tuanGoodDetail_llFavGood://收藏商品
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                if (isCollect) {
                    cancelFav();
                } else {
                    addFav();
                }
                break;
            case R.id.tuanGoodDetail_llkefu:
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // shop_id is filled only when a reply carried shopInfo, so chat can't start before
                // that.
                if (shop_id.equals("")) {
                    Toast.makeText(this, "位置商铺", Toast.LENGTH_SHORT).show();
                } else {
                    intent.setClass(this, ChatListHtmlActivity.class).putExtra("chattype", "1").putExtra("sender", shop_id);
                    startActivity(intent);
                }
                break;
            case R.id.tuanGoodDetail_llHome:
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            // The free-buy button and the group button share the same group-buy path at
            // groups_price.
            case R.id.tuanGoodDetail_tvFreeBuy:
            case R.id.tuanGoodDetail_llPinNow:
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                goodDetailButtonType = GoodDetailButtonType.groupingBuy;
                showProperty(groups_price,OrderTypeEnum.GroupBuy);
                break;
            case R.id.tuanGoodDetail_llSingleBuy:
                //单独购买
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                goodDetailButtonType=GoodDetailButtonType.groupingSingleBuy;
                showProperty(single_price,OrderTypeEnum.SingleBuy);
                break;
            case R.id.tuanGoodDetail_llSeller:
                openSellerIndex(shop_id);
                break;
            case R.id.tuanGoodDetail_llShowPin:
                // Gets the raw group list and goods_id. It is centred at screen width minus 30dp.
                Dialog pinPersonsDialog = new TuanPersonsDialog(this, piningJson, goods_id);
                // 设置Content前设定
                pinPersonsDialog.getWindow().setGravity(Gravity.CENTER);
                Window attributesPersonsWindow = pinPersonsDialog.getWindow();
                WindowManager.LayoutParams attributesperson = attributesPersonsWindow.getAttributes();
                WindowManager men = attributesPersonsWindow.getWindowManager();
                Display display1 = men.getDefaultDisplay();
                attributesperson.width = display1.getWidth() - UnitUtil.dp2px(this, 30);
                pinPersonsDialog.getWindow().setAttributes(attributesperson);
                pinPersonsDialog.show();
                break;
            case R.id.tuanGoodDetail_normal_good_buy_now://普通商品立即购买
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // Normal buy-now and add-to-cart both open the dialog at single_price and differ
                // only in the mode that doSubmit reads later.
                goodDetailButtonType=GoodDetailButtonType.normalBuyNow;
                showProperty(single_price,OrderTypeEnum.SingleBuy);
                break;
            case R.id.tuanGoodDetail_llAddToCart://普通商品加入购物车
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                goodDetailButtonType=GoodDetailButtonType.normalAddToCart;
                showProperty(single_price,OrderTypeEnum.SingleBuy);
                break;
            case R.id.tuanGoodDetail_llCommentMore:
                intent.setClass(this, GoodsCommentMoreActivity.class).putExtra("goods_id", goods_id);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * onCreate registers it for both "pay_success" and "login_success", so either broadcast
     * reloads the page, for example to pick up the new token after login.
     */
    BroadcastReceiver brReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Reply to the remove-favourite request: what 1 means success and clears isCollect, and what 2
     * carries an error text in obj. hideProgress runs first in every case.
     */
    Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://cancel success
                    isCollect = false;
                    showFavUi();
                    break;
                case 2://problem
                    Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Same protocol as cancelHandler, but success sets isCollect to true.
     */
    Handler addFavHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://add success
                    isCollect = true;
                    showFavUi();
                    break;
                case 2://problem
                    Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Redraws the favourite icon and text colour from isCollect, so it must run after any change
     * to that flag.
     */
    private void showFavUi() {
        tvFavGood.setTextColor(Color.parseColor(isCollect ? "#d81e06" : "#707070"));
        imgFavGood.setImageResource(isCollect ? R.drawable.common_icon_faved : R.drawable.good_detail_fav);
    }

    /**
     * Sends the current token and goods_id; the result goes to addFavHandler.
     */
    private void addFav() {
        post("token=" + Global.token + "&type=addgoodscollect&goods_id=" + goods_id, addFavHandler);
    }

    /**
     * Sends the current token and goods_id; the result goes to cancelHandler.
     */
    private void cancelFav() {
        post("token=" + Global.token + "&type=delgoodsCollection&goods_id=" + goods_id, cancelHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate and setContentView, so the page draws
        // under a transparent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuan_good_detail);
        Intent intent = getIntent();
        // Without goods_id the screen closes before any receiver, view or EventBus registration.
        // onDestroy is written to cope with that early return.
        if (!intent.hasExtra("goods_id")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (intent.hasExtra("free")){
            ispzfree=true;
        }
        goods_id = intent.getStringExtra("goods_id");
        // Both receivers are registered before the first load, so a login or payment finished
        // elsewhere triggers a reload.
        registerReceiver(brReload, new IntentFilter("pay_success"));
        registerReceiver(brReload, new IntentFilter("login_success"));
        // Pixel sizes are computed before initListener, whose scroll listener divides by
        // fadeDistance.
        fadeDistance = UnitUtil.dp2px(this, 56);
        pinItemHeight = UnitUtil.dp2px(this, 112);
        initView();
        initListener();
        loadData();
        initRefresh();
        // Registers for GoodsDetailBuyNumChanged and MineNotify events. The guard avoids a double
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unregister is wrapped in try because onCreate may have finished before registering
        // the receiver. The null check on banner covers the same early exit.
        try {
            unregisterReceiver(brReload);
        }catch (Exception e){

        }
        if (banner != null) {
            banner.destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reply to a buy request made through doSubmit. On what 1 the reply JSON must hold
     * "consignee". The value "false" sends the user to the address list; any other value opens the
     * order page with the raw reply, buy_type, isSelfSell and the free flag. What 5 also means no
     * address. What 2 with "unBindMobile" opens phone binding and still shows the text.
     */
    Handler buyhandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://add success
                    Map<String, Object> orderMap = JsonUtil.Json2Map(msg.obj.toString());
                    if (orderMap.containsKey("consignee")) {
                        Intent intent = new Intent();
                        if (orderMap.get("consignee").toString().equals("false")) {
                            Toast.makeText(TuanGoodDetailActivity.this, "需要先填写收货人信息", Toast.LENGTH_SHORT).show();
                            intent.setClass(TuanGoodDetailActivity.this, AddressListActivity.class).putExtra("type", "addrManager");
                            startActivity(intent);
                        } else {
                            intent.setClass(TuanGoodDetailActivity.this, GoodsOrderAddActivity.class).putExtra("data", msg.obj.toString()).putExtra("goods_type", buy_type).putExtra("isSelfSell",isSelfSell);
                            if (ispzfree){
                                intent.putExtra("free","1");
                            }
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(TuanGoodDetailActivity.this, "缺少不要参数consignee", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:
                    Toast.makeText(TuanGoodDetailActivity.this, "需要先填写收货人信息", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(TuanGoodDetailActivity.this, AddressListActivity.class).putExtra("type", "addrManager");
                    startActivity(intent);
                    break;
                case 2://problem
                    if (msg.obj.toString().equals("unBindMobile")) {
                        Intent bindMobileIntent = new Intent();
                        bindMobileIntent.setClass(TuanGoodDetailActivity.this, BindMobileActivity.class);
                        startActivity(bindMobileIntent);
                    }
                    Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Reply to an add-to-cart request. Success posts MineNotify, and this activity itself reloads
     * on that event. The badge is also raised at once by the last quantity event, but only when it
     * already shows more than zero: a badge of 2 with buyChangedNum 3 becomes 5.
     */
    Handler addToCartHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://add success
                    Toast.makeText(TuanGoodDetailActivity.this, "成功加入购物车!", Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new MineNotify());
                    // The badge text is always a number here because the reply handler sets it
                    // from "cart_num" or "0".
                    int icnum = Integer.parseInt(ctShopCart.getText().toString());
                    if (icnum>0)
                    {
                        icnum+=buyChangedNum;
                        ctShopCart.setText("" + icnum);
                    }
                    break;
                case 2://problem
                    Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Chooses which attribute dialog to use: 1 when the reply's g_version is "1", else 0. It also
     * decides where attrJson and stockJson come from.
     */
    private int stockUseTag=0;
    /**
     * Main detail reply. What 1 carries JSON text in obj and what 2 an error text. On success it
     * hides the loading overlay and fills each block only when its key is present, so absent keys
     * leave the previous values and views unchanged.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    vLoad.setVisibility(View.GONE);
                    Map<String, Object> goodsDetailMap = JsonUtil.Json2Map(msg.obj.toString());
                    // len ends as the smallest multiple of 3000 that is not below the reply
                    // length, at least 3000; a 7000-character reply gives 9000.
                    int len = 3000;
                    while (msg.obj.toString().length() > len) {
                        len += 3000;
                    }
                    // A reply without "goodsmsg" counts as a removed or dead link. The message
                    // stays up for 3000ms, then the dialog closes and the screen goes back.
                    // Returning skips every block below.
                    if (!goodsDetailMap.containsKey("goodsmsg")){
                        final DialogProgress dlDialogProgress = new DialogProgress(TuanGoodDetailActivity.this);
                        dlDialogProgress.setProgressBarHideAndContent("该商品已下架或链接失效！");
                        dlDialogProgress.show();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dlDialogProgress.dismiss();
                                onBackPressed();
                            }
                        },3000);
                        return;
                    }
                    goodJson = goodsDetailMap.get("goodsmsg").toString();
                    Map<String, Object> goodsmsg = JsonUtil.Json2Map(goodJson);
                    if (goodsmsg.containsKey("goods_thumb")) {
                        goods_img = goodsmsg.get("goods_thumb").toString();
                    }
                    // group_status "1" shows the single and group buttons with the group price and
                    // the seller entry. Any other value shows cart and buy-now with shop_price and
                    // the cart badge. Without the key neither branch runs, so goodTypeEnum and the
                    // button visibility stay unchanged.
                    if (goodsmsg.containsKey("group_status")) {
                        if (goodsmsg.get("group_status").toString().equals("1")) {
                            goodTypeEnum=GoodTypeEnum.GroupGood;
                            llSingleBuy.setVisibility(View.VISIBLE);
                            llPinNow.setVisibility(View.VISIBLE);
                            llAddToCart.setVisibility(View.GONE);
                            llNormalGoodBuyNow.setVisibility(View.GONE);
                            if (goodsmsg.containsKey("group_buying")) {
                                groups_price = goodsmsg.get("group_buying").toString();
                                tvPrice.setText(groups_price);
                                pinPrice.setText("¥" + groups_price);
                            }
                            llShopCar.setVisibility(View.GONE);
                            llSeller.setVisibility(View.VISIBLE);
                        } else {
                            goodTypeEnum=GoodTypeEnum.NormalGood;
                            llAddToCart.setVisibility(View.VISIBLE);
                            llNormalGoodBuyNow.setVisibility(View.VISIBLE);
                            llSingleBuy.setVisibility(View.GONE);
                            llPinNow.setVisibility(View.GONE);
                            if (goodsmsg.containsKey("shop_price")) {
                                tvPrice.setText(goodsmsg.get("shop_price").toString());
                            }
                            llShopCar.setVisibility(View.VISIBLE);
                            llSeller.setVisibility(View.GONE);
                            // The badge falls back to "0" so that addToCartHandle can always parse
                            // it as an int.
                            if (goodsDetailMap.containsKey("cart_num")){
                                ctShopCart.setText(goodsDetailMap.get("cart_num").toString());
                            }else{
                                ctShopCart.setText("0");
                            }
                        }
                    }
                    if (goodsmsg.containsKey("goods_name")) {
                        TextView tvGoodName = (TextView) findViewById(R.id.tuanGoodDetail_tvGoodName);
                        shareModel.setDesc(goodsmsg.get("goods_name").toString());
                        // Official-platform goods get a rounded red label in front of the name and
                        // set isSelfSell to "1"; other goods show the plain name and reset it to
                        // "0".
                        if (goodsmsg.containsKey("is_official_platform")&&goodsmsg.get("is_official_platform").toString().equals("1"))
                        {

                            isSelfSell="1";
                            // The prefix is two spaces, two label characters and three spaces,
                            // seven characters in all. The span covers the first six, so one plain
                            // space is left between the label and the name.
                            Spannable spannable=new SpannableString("  自营   "+goodsmsg.get("goods_name").toString());
                            int shopColor =  Color.parseColor("#ff0000");
                            int textColor =  Color.parseColor("#FFFFFF");
                            int padding = UnitUtil.sp2px(TuanGoodDetailActivity.this, 10);
                            RoundBackgroundColorSpan colorSpan = new        RoundBackgroundColorSpan(shopColor,textColor,padding);
                            spannable.setSpan(colorSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvGoodName.setText(spannable);
                        } else {
                            isSelfSell="0";
                            tvGoodName.setText(goodsmsg.get("goods_name").toString());
                        }
                    }
                    if (goodsmsg.containsKey("single_limit")) {
                        goodslimit = goodsmsg.get("single_limit").toString();
                    }
                    // The stock text is shown and goodsStock is set from the same value.
                    if (goodsmsg.containsKey("goods_number")) {
                        TextView tvStock = ((TextView) TuanGoodDetailActivity.this.findViewById(R.id.tuanGoodDetail_tvStock));
                        tvStock.setText("库存：" + goodsmsg.get("goods_number").toString() + "件");
                        goodsStock = goodsmsg.get("goods_number").toString();
                    }
                    if (goodsmsg.containsKey("shop_price")) {
                        single_price = goodsmsg.get("shop_price").toString();
                        simplePrice.setText("¥" + goodsmsg.get("shop_price").toString());
                    }
                    if (goodsmsg.containsKey("market_price")) {
                        tvMarkPrice.setText("¥" + goodsmsg.get("market_price").toString());
                        // Adding the strike-through flag to the existing paint flags draws the
                        // market price crossed out.
                        tvMarkPrice.getPaint().setFlags(tvMarkPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    // equals("1") on the raw map value matches only when the parser produced the
                    // String "1". In that case v2_attrs must be present, because its toString is
                    // called without a check.
                    if (goodsmsg.containsKey("g_version")&&goodsmsg.get("g_version").equals("1")){
                        stockUseTag=1;
                        Map<String, Object> attrJsonMap = JsonUtil.Json2Map(goodsmsg.get("v2_attrs").toString());
                        if (attrJsonMap.containsKey("attr_info")) {
                            attrJson = attrJsonMap.get("attr_info").toString();
                        }
                        if (attrJsonMap.containsKey("attr_stock")) {
                            stockJson = attrJsonMap.get("attr_stock").toString();
                        }
                    }  else{
                        stockUseTag=0;
                        if (goodsmsg.containsKey("attr")) {
                            attrJson = goodsmsg.get("attr").toString();
                        }
                        if (goodsmsg.containsKey("attr_stock")) {
                            stockJson = goodsmsg.get("attr_stock").toString();
                        }
                    }

                    if (goodsmsg.containsKey("goods_desc")) {
                        String goodsText = goodsmsg.get("goods_desc").toString();
                        // initdesc receives the text before the path rewrites below, so its
                        // preview URLs come from the raw src values.
                        initdesc(goodsText);
                        goodsText=goodsText.replace("../images","/images");
                        goodsText=goodsText.replaceAll("(?<![\\w.:/-])/images", Matcher.quoteReplacement(Global.urlHost + "images"));
                        // The style prefix removes paragraph margins. With a null base URL,
                        // relative paths would not resolve, which is why the rewrite above runs
                        // first.
                        webview.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>"+goodsText, "text/html", "UTF-8", null);
                        webview.getSettings().setJavaScriptEnabled(true);
                        // Exposes ShowImagesInterface to page scripts under the name that the
                        // script in onPageFinished calls.
                        webview.addJavascriptInterface(new ShowImagesInterface(), "imagelistener");
                        webview.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                //页面加载完后让图片宽度自适应
                                webview.loadUrl("javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++){var img = objs[i];img.style.maxWidth = '100%'; img.style.height = 'auto';}})()");
                                //点击图片时把图片地址传给 imagelistener 以便预览
                                webview.loadUrl("javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.imagelistener.openImage(this.src);}}})()");
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // 如果不需要其他对点击链接事件的处理返回true，否则返回false
                                try {
                                    // Every link tap in the description goes to an ACTION_VIEW
                                    // intent, and returning true keeps the WebView on the
                                    // description. A failed launch, such as no app to handle the
                                    // link, is reported to Bugly.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (Exception e) {
                                    CrashReport.postCatchedException(e);
                                }
                                return true;
                            }
                        });
                    }
                    //shopInfo
                    if (goodsDetailMap.containsKey("shopInfo")) {
                        // The reply nests a second "shopInfo" object inside the outer one, and the
                        // shop fields are read from the inner map.
                        Map<String, Object> shopInfomap = JsonUtil.Json2Map(goodsDetailMap.get("shopInfo").toString());
                        tvPersonsQty = (TextView) findViewById(R.id.tuanGoodDetail_tvPersonsQty);
                        TextView tvShopName = (TextView) findViewById(R.id.tuanGoodDetail_tvShopName);
                        if (shopInfomap.containsKey("shopInfo")) {
                            Map<String, Object> infoMap = JsonUtil.Json2Map(shopInfomap.get("shopInfo").toString());
                            if (infoMap.containsKey("shop_name")) {
                                tvShopName.setText(infoMap.get("shop_name").toString());
                            }
                            if (infoMap.containsKey("shop_id")) {
                                // shop_id is kept for the chat and seller buttons. The seller link
                                // and shop name open the seller page with the same id, read from
                                // infoMap when tapped.
                                shop_id = infoMap.get("shop_id").toString();
                                llGotoSeller.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openSellerIndex(infoMap.get("shop_id").toString());
                                    }
                                });
                                tvShopName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openSellerIndex(infoMap.get("shop_id").toString());
                                    }
                                });
                            }
                            if (infoMap.containsKey("allgoods_num")) {
                                TextView txAllGoodsNum = (TextView) findViewById(R.id.tuanGoodDetail_txAllGoodQty);
                                txAllGoodsNum.setText("商品数量" + infoMap.get("allgoods_num").toString());
                            }
                            if (infoMap.containsKey("shop_logo")) {
                                ImageView imgShopLogo = (ImageView) findViewById(R.id.tuanGoodDetail_imgShopLogo);
                                Picasso.get().load(ImageUtil.initUrl(infoMap.get("shop_logo").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgShopLogo);
                            }
                        }
                    }
                    if (goodsDetailMap.containsKey("groupdetail")) {
                        Map<String, Object> groupdetailMap = JsonUtil.Json2Map(goodsDetailMap.get("groupdetail").toString());
                        tvPersonsQty = (TextView) findViewById(R.id.tuanGoodDetail_tvPersonsQty);
                        if (groupdetailMap.containsKey("ordernum")) {
                            // An order count of "0" hides the group panel, but the count text is
                            // still set.
                            if (groupdetailMap.get("ordernum").toString().equals("0")) {
                                rlPinInfo.setVisibility(View.GONE);
                            }
                            tvPersonsQty.setText(groupdetailMap.get("ordernum").toString() + "人在拼单，可直接参与");
                        }
                    }
                    //初始化拼团人数
                    if (goodsDetailMap.containsKey("num")) {
                        // Raw list of open groups, one map per group, rendered below as rows in
                        // llTuanPersons.
                        piningJson = goodsDetailMap.get("num").toString();

                        List<Map<String, Object>> personlist=JsonUtil.GetMapList(piningJson);
                        // With more than two groups the list is padded for endless scrolling. tt
                        // is twice the size when the size is odd, else the size, and tt+2 entries
                        // are taken cyclically. Three groups give 8 rows p0 p1 p2 p0 p1 p2 p0 p1,
                        // and four give 6 rows p0 p1 p2 p3 p0 p1. The count is always even and the
                        // list ends with the first two rows again.
                        if (personlist.size()>2)
                        {
                            List<Map<String, Object>> temp= new ArrayList<>();
                            int tt=personlist.size()%2==1?personlist.size()*2:personlist.size();
                            for (int k = 0; k < tt+2; k++) {
                                temp.add(personlist.get(k % personlist.size()));
                            }
                            personlist=temp;

                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) scTuanPersons.getLayoutParams();
                            // The visible height equals one scroll step, pinItemHeight.
                            linearParams.height = UnitUtil.dp2px(TuanGoodDetailActivity.this, 112);
                            scTuanPersons.setLayoutParams(linearParams);

                            // At most one scroll thread is started; a reload finds the flag false
                            // and leaves the running thread in place. Every 5s it asks the UI
                            // thread to scroll one more step over 1500ms. The counter lives in a
                            // one-element array because inner classes can only capture final
                            // variables.
                            if (isStopPinAnimal){
                                isStopPinAnimal=false;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int[] i = {0};
                                        while (!isFinishing() && !isStopPinAnimal) {
                                            try {
                                                Thread.currentThread().sleep(5000);
                                            } catch (InterruptedException e) {
                                                CrashReport.postCatchedException(e);
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A counter of 0 means the last step reached the
                                                    // repeated rows, so the view first jumps back to the
                                                    // top and then scrolls to step 1.
                                                    if(i[0]==0){
                                                        scTuanPersons.scrollTo(0, 0);//恢复初始位置
                                                    }
                                                    //每次滚动一个条目的高度
                                                    scTuanPersons.smoothScrollToSlow(0, pinItemHeight * (++i[0]), 1500);
                                                    // With 8 rows the modulus is 8/2-1=3, so the steps
                                                    // go 1, 2, 3 and the counter then wraps to 0. With 2
                                                    // or 3 rows the modulus is at most 0, so the thread
                                                    // is told to stop instead of dividing by zero.
                                                    if((llTuanPersons.getChildCount()/2) - 1<=0){
                                                        isStopPinAnimal=true;
                                                    }else{
                                                        i[0] = i[0] % ((llTuanPersons.getChildCount()/2) - 1);//无限滚动
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }

                        // Inflates one row per list entry, padded entries included, and adds it to
                        // llTuanPersons, which loadData cleared beforehand.
                        for (int k = 0; k < personlist.size(); k++) {
                            Map<String, Object> keymap = personlist.get(k);
                            View wxsview = View.inflate(TuanGoodDetailActivity.this, R.layout.layout_tuan_good_detail_person_item, null);
                            ImageView imgPic = (ImageView) wxsview.findViewById(R.id.tuanOrderDetailPItem_imgPic);
                            TextView tvName = (TextView) wxsview.findViewById(R.id.tuanOrderDetailPItem_tvName);
                            TextView tvLeftPerson = (TextView) wxsview.findViewById(R.id.tuanOrderDetailPItem_tvLeftPerson);
                            final TextView tvLeftTime = (TextView) wxsview.findViewById(R.id.tuanOrderDetailPItem_tvLeftTime);
                            if (keymap.containsKey("alias")){
                                tvName.setText(keymap.get("alias").toString());
                            }
                            if (keymap.containsKey("order_id")){
                                // The order_id tag is what the row's click handler reads to open
                                // the invite page.
                                wxsview.setTag(keymap.get("order_id"));
                            }
                            if (keymap.containsKey("user_picture")) {
                                // A random query string makes each load a new URL, so neither
                                // Picasso nor the HTTP cache reuses an earlier avatar.
                                Picasso.get().load(ImageUtil.initUrl(keymap.get("user_picture").toString()) + "?" + Math.random()).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgPic);
                            }
                            // Each timed row gets its own thread that updates the text every
                            // 100ms. It runs while the end time, given in seconds, lies in the
                            // future, the activity is not finishing, and the generation it
                            // captured is still current.
                            if (keymap.containsKey("time")) {
                                final Map<String, Object> finalKeymap = keymap;
                                final int generation = countdownGeneration;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String endTime = finalKeymap.get("time").toString();
                                        while (Long.parseLong(endTime) * 1000 - System.currentTimeMillis() > 0 && !isFinishing() && generation == countdownGeneration) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Everything is counted in tenths of a second:
                                                    // now/100 and end*10. 123456 tenths left gives h=3,
                                                    // m=15456/600=25, s=456/10=45 and a tenth of 6,
                                                    // shown as 03:25:45.6, with hours, minutes and
                                                    // seconds padded to two digits.
                                                    Long nowTime = System.currentTimeMillis();
                                                    nowTime = nowTime / 100;
                                                    Long endTimeL = Long.parseLong(endTime) * 10;
                                                    Long leftMilSecond = endTimeL - nowTime;
                                                    String h = String.valueOf((int) (leftMilSecond / 36000));
                                                    String m = String.valueOf((int) (leftMilSecond % 36000 / 600));
                                                    String s = String.valueOf((int) (leftMilSecond % 600 / 10));
                                                    String ms = String.valueOf((int) (leftMilSecond % 10));
                                                    String str = "剩余" + ((int) (leftMilSecond / 36000) < 10 ? "0" + h : h) + ":" + ((int) (leftMilSecond % 36000 / 600) < 10 ? "0" + m : m) + ":" + ((int) (leftMilSecond % 600 / 10) < 10 ? "0" + s : s) + "." + ms;
                                                    tvLeftTime.setText(Html.fromHtml(str));
                                                }
                                            });
                                            try {
                                                Thread.currentThread().sleep(100);
                                            } catch (InterruptedException e) {
                                                CrashReport.postCatchedException(e);
                                            }
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only a thread of the current load writes the ended
                                                // text, so threads from an earlier load can't touch
                                                // rows of the new one.
                                                if (generation == countdownGeneration) {
                                                    tvLeftTime.setText("该拼单已经结束");
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                            if (keymap.containsKey("num")) {
                                // Shows how many people are still needed, with the count in red
                                // via Html markup.
                                tvLeftPerson.setText(Html.fromHtml("还差<font color='#FF0000'>" + keymap.get("num").toString() + "人</font>拼成"));
                            }
                            // A logged-in tap opens the invite page for the tagged order_id;
                            // without a token it opens login.
                            wxsview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    if (Global.token.equals("")) {
                                        intent.setClass(TuanGoodDetailActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        intent.setClass(TuanGoodDetailActivity.this, InvitePinActivity.class).putExtra("order_id", view.getTag().toString());
                                        startActivity(intent);
                                    }
                                }
                            });
                            llTuanPersons.addView(wxsview);
                        }
                    }
                    //goodsImageList
                    if (goodsDetailMap.containsKey("goodslbt")) {   //商品轮播图
                        // Rebuilds the banner from the reply's image list.
                        initViewPager(goodsDetailMap.get("goodslbt").toString());
                    }
                    //goodsComment
                    if (goodsDetailMap.containsKey("goodscomment")) {
                        Map<String, Object> commentMap = JsonUtil.Json2Map(goodsDetailMap.get("goodscomment").toString());
                        if (commentMap.containsKey("commentnum")){
                            ((TextView) findViewById(R.id.tuanGoodDetail_tvCommentQty)).setText("(" + commentMap.get("commentnum").toString() + ")条");
                        }
                        if (commentMap.containsKey("items")) {
                            List<Map<String, Object>> items = JsonUtil.GetMapList(commentMap.get("items").toString());
                            // One comment view per item goes into llComment, which loadData
                            // cleared, so a reload does not duplicate comments.
                            for (int c = 0; c < items.size(); c++) {
                                View commentView = View.inflate(TuanGoodDetailActivity.this, R.layout.layout_comment_item2, null);
                                TextView tvUserName = (TextView) commentView.findViewById(R.id.commentItem2_tvUserName);
                                TextView tvDate = (TextView) commentView.findViewById(R.id.commentItem2_tvDate);
                                ImageView imgUserFace = (ImageView) commentView.findViewById(R.id.commentItem2_imgUserFace);
                                TextView tvContent = (TextView) commentView.findViewById(R.id.commentItem2_tvContent);
                                ImageView imgCommentPic = (ImageView) commentView.findViewById(R.id.commentItem2_imgCommentPic);
                                Map<String, Object> commentItem = items.get(c);
                                tvContent.setText("");
                                if (commentItem.containsKey("alias")) {
                                    tvUserName.setText(commentItem.get("alias").toString());
                                }
                                if (commentItem.containsKey("user_picture")) {
                                    Picasso.get().load(ImageUtil.initUrl(commentItem.get("user_picture").toString()) + "?" + Math.random()).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUserFace);
                                }
                                if (commentItem.containsKey("content")) {
                                    String content = commentItem.get("content").toString();
                                    // Line breaks in any combination are removed so the comment
                                    // shows as one run of text.
                                    content = content.replaceAll("(\r\n|\r|\n|\n\r)", "");
                                    tvContent.setText(content);
                                }
                                if (commentItem.containsKey("comment_img")) {
                                    imgCommentPic.setVisibility(View.VISIBLE);
                                    Picasso.get().load(ImageUtil.initUrl(commentItem.get("comment_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgCommentPic);
                                    // The raw image path is kept as a tag so the click opens
                                    // ShowPicDialog with it.
                                    imgCommentPic.setTag(commentItem.get("comment_img").toString());
                                    imgCommentPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showCommentPic(view.getTag().toString());
                                        }
                                    });
                                } else {
                                    imgCommentPic.setVisibility(View.GONE);
                                }

                                if (commentItem.containsKey("commentstar")) {
                                    LinearLayout llStar = (LinearLayout) commentView.findViewById(R.id.commentItem_llStar);
                                    // One star view is added per point of "commentstar"; 0 adds
                                    // none.
                                    int starQ = Integer.parseInt(commentItem.get("commentstar").toString());
                                    for (int s = 0; s < starQ; s++) {
                                        View starView = View.inflate(TuanGoodDetailActivity.this, R.layout.activity_star_item, null);
                                        llStar.addView(starView);
                                    }
                                }
                                if (commentItem.containsKey("add_time")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    // add_time is in seconds, so three zeros are appended to the
                                    // text to get milliseconds before formatting it as
                                    // year-month-day.
                                    tvDate.setText(sdf.format(new Date(Long.parseLong(String.valueOf(commentItem.get("add_time").toString() + "000")))));
                                }
                                llComment.addView(commentView);
                            }
                        }
                    }
                    //recommend
                    if (goodsDetailMap.containsKey("recommend")) {
                        List<TuanRecommendItem> tris = new ArrayList<TuanRecommendItem>();
                        List<Map<String, Object>> keyList = JsonUtil.GetMapList(goodsDetailMap.get("recommend").toString());
                        for (int i = 0; i < keyList.size(); i++) {
                            Map<String, Object> keyMap = keyList.get(i);
                            // The price is group_buying when group_status is the String "1", else
                            // shop_price. goods_img, goods_name, commission, goods_id and
                            // group_status are read without checks; is_official_platform falls
                            // back to "0".
                            String goodprice = "1".equals(keyMap.get("group_status")) ? keyMap.get("group_buying").toString() : keyMap.get("shop_price").toString();
                            TuanRecommendItem tri = new TuanRecommendItem(keyMap.get("goods_img").toString(), keyMap.get("goods_name").toString(), goodprice, keyMap.get("commission").toString(), keyMap.get("goods_id").toString(),keyMap.containsKey("is_official_platform")?keyMap.get("is_official_platform").toString():"0",keyMap.get("group_status").toString());
                            tris.add(tri);
                        }
                        // A new adapter replaces the old one on every reload. onItemClick relies
                        // on its ViewHolder being the item view's tag.
                        trgvAdapter = new TuanRecommendGridViewAdapter(TuanGoodDetailActivity.this, tris);
                        trgvAdapter.notifyDataSetChanged();
                        gridGoodRecommend.setAdapter(trgvAdapter);
                    }
                    //is ifcollection
                    if (goodsDetailMap.containsKey("ifcollection")) {
                        // Any value whose text contains "true" counts as favourited.
                        isCollect = goodsDetailMap.get("ifcollection").toString().contains("true");
                        showFavUi();
                    }
                    //goodstextimg
                    if (goodsDetailMap.containsKey("goodstextimg")) {
                        String goodstext = goodsDetailMap.get("goodstextimg").toString();
                        // Loaded into the same WebView after any goods_desc content, without the
                        // path rewrite or style prefix, so this HTML is what stays on screen when
                        // both keys are present.
                        webview.loadDataWithBaseURL(null, goodstext, "text/html", "UTF-8", null);
                    }
                    //goodsCommission
                    if (goodsDetailMap.containsKey("goodsCommission")) {
                        String commission = goodsDetailMap.get("goodsCommission").toString();
                        // Shows the commission text in the earn row, whose visibility loadData
                        // sets from Global.isMarketer.
                        tvEarn.setText(commission);
                    }
                    //is isMarketer
                    if (goodsDetailMap.containsKey("isMarketer")) {
                        // Stores the marketer flag through DataUtil.
                        DataUtil.upIsMarketer(TuanGoodDetailActivity.this,goodsDetailMap.get("isMarketer").toString());
                    }
                    if (goodsDetailMap.containsKey("shareLink")) {
                        // An empty share link keeps the default link that loadData set.
                        if (!goodsDetailMap.get("shareLink").toString().equals("")){
                            shareModel.setLinkUrl(goodsDetailMap.get("shareLink").toString());
                        }
                    }
                    break;
                case 2:
                    // An exact "商品已经下架了" message opens a dialog that can't be cancelled, and its
                    // only button closes the screen.
                    if (msg.obj.toString().equals("商品已经下架了")){
                        AlertDialog dialog1=new AlertDialog.Builder(TuanGoodDetailActivity.this)
                                .setTitle("优选商城")
                                .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).setMessage("商品已经下架了").create();
                        dialog1.setCancelable(false);
                        dialog1.show();
                    }else{
                        // The error panel appears only while the loading overlay is still up,
                        // which is before the first successful load. Later failures show only the
                        // toast. The tip text is chosen by the timeout and no-network texts.
                        if (vLoad.getVisibility() == View.VISIBLE) {
                            llLoad.setVisibility(View.VISIBLE);
                        }
                        if (msg.obj.toString().equals("请求超时")){
                            tvTips.setText("加载超时，试试刷新页面~");
                        }else if (msg.obj.toString().equals("没有网络")){
                            tvTips.setText("加载失败，请检查网络~");
                        }else{
                            tvTips.setText("加载失败，试试刷新页面~");
                        }
                        Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * An empty path shows a toast. Otherwise the image opens centred at screen size minus 30dp
     * wide and 54dp tall.
     */
    private void showCommentPic(String imgUrl) {
        if (imgUrl.equals("")) {
            Toast.makeText(TuanGoodDetailActivity.this, "图片信息错误", Toast.LENGTH_SHORT).show();
            return;
        }
        ShowPicDialog showPicDialog = new ShowPicDialog(TuanGoodDetailActivity.this, imgUrl);
        // 设置Content前设定
        showPicDialog.getWindow().setGravity(Gravity.CENTER);
        Window attributesWindow = showPicDialog.getWindow();
        WindowManager.LayoutParams attributes = attributesWindow.getAttributes();
        WindowManager windowManager = attributesWindow.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        attributes.width = display.getWidth() - UnitUtil.dp2px(TuanGoodDetailActivity.this, 30);
        attributes.height = display.getHeight() - UnitUtil.dp2px(TuanGoodDetailActivity.this, 54);
        showPicDialog.getWindow().setAttributes(attributes);
        showPicDialog.show();
    }

    /**
     * An empty id shows a toast instead of opening the seller page.
     */
    private void openSellerIndex(String sellerId) {
        if (sellerId.equals("")) {
            Toast.makeText(this, "未知商铺", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent();
            intent.setClass(this, SellerIndexActivity.class).putExtra("sellerId", sellerId);
            startActivity(intent);
        }
    }

    /**
     * Opens another copy of this activity for the tapped recommendation, with goods_id taken from
     * the ViewHolder tag the adapter sets.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TuanRecommendGridViewAdapter.ViewHolder holder = (TuanRecommendGridViewAdapter.ViewHolder) view.getTag();
        Intent intent = new Intent();
        intent.setClass(this, TuanGoodDetailActivity.class).putExtra("goods_id", holder.goodsid);
        startActivity(intent);
    }

    /**
     * Banner autoplay follows the visible lifecycle: it starts in onStart and stops in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        banner.stop();
    }

    /**
     * Single entry point for fetching the page: onCreate, the refresh button, both broadcasts,
     * pull-to-refresh and MineNotify all call it. It resets the share data, increments
     * countdownGeneration so earlier countdown threads stop, and clears the group rows and
     * comments before posting the request. The token is sent even when empty.
     */
    private void loadData() {
        llEarn.setVisibility(Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
        shareModel=new ShareModel();
        // Default share link built from the host and goods_id, kept unless the reply brings a
        // non-empty "shareLink".
        shareModel.setLinkUrl(Global.urlHost + "mobile/index.php?r=groupbuy/Index&id=" + goods_id);
        countdownGeneration++;
        llTuanPersons.removeAllViews();
        llComment.removeAllViews();
        post("type=groupsgoodsdetail&goods_id=" + goods_id + "&goodstype=1&joyid=0&token=" + Global.token, handler);
    }

    /**
     * Public and not called within this class. Without a token it opens login instead of the share
     * preview.
     */
    public void shareImage() {
        Intent intent = new Intent();
        if (Global.token.equals("")) {
            intent.setClass(this, LoginActivity.class);
        } else {
            intent.setClass(this, PreviewShareActivity.class).putExtra("goods_id", goods_id);
        }
        startActivity(intent);
    }

    /**
     * Title is the group price for group goods, otherwise the single price, passed through
     * NumberUtil.subZeroAndDot, then "元 " and the goods name. The dialog sits at the bottom at
     * full screen width.
     */
    public void showShareLinkDialog() {
        String title = (goodTypeEnum==GoodTypeEnum.GroupGood? NumberUtil.subZeroAndDot(groups_price):NumberUtil.subZeroAndDot(single_price)) + "元 "+ shareModel.getDesc() ;
        Dialog shareLinkDialog = new ShareLinkDialog(this, title, shareModel.getDesc(), shareModel.getLinkUrl(), goods_img);
        // 设置Content前设定
        shareLinkDialog.getWindow().setGravity(Gravity.BOTTOM);
        Window attributesWindow = shareLinkDialog.getWindow();
        WindowManager.LayoutParams attributes = attributesWindow.getAttributes();
        WindowManager windowManager = attributesWindow.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        attributes.width = display.getWidth();
        shareLinkDialog.getWindow().setAttributes(attributes);
        shareLinkDialog.show();
    }

    private void initRefresh() {

        // A pull is allowed only when the content can be pulled down. The reload runs after a 1s
        // delay and is skipped if the screen is closing. refreshComplete follows loadData at once,
        // so the header closes before the reply arrives.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TuanGoodDetailActivity.this.isFinishing()) {
                            return;
                        }
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Runs through runOnUiThread because the JavaScript bridge calls it off the UI thread. The
     * dialog takes the whole screen and gets the full list so the user can move between images.
     */
    private void showPreViewDialog(String imgUrl, List<String> images) {
        final String surl=imgUrl;
        final List<String> sbanners=images;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new PreViewDialog(TuanGoodDetailActivity.this, surl, sbanners);
                dialog.getWindow().setGravity(Gravity.CENTER);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                WindowManager windowManager = window.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                attributes.width = display.getWidth();
                attributes.height = display.getHeight();
                dialog.getWindow().setAttributes(attributes);
                dialog.show();
            }
        });
    }

    /**
     * Last quantity from GoodsDetailBuyNumChanged. addToCartHandle adds it to the cart badge after
     * a successful add.
     */
    private int buyChangedNum=0;

    /**
     * Delivered on the main thread; it only stores the quantity and triggers nothing else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void buyNumChanged(GoodsDetailBuyNumChanged goodsDetailBuyNumChanged){
        buyChangedNum=goodsDetailBuyNumChanged.getNum();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reloads the page on any MineNotify, including the one addToCartHandle posts after a
     * successful add, so the cart badge is then reset from the reply's "cart_num".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shopCartNumChanged(MineNotify mineNotify){
        loadData();
    }
}
