/*
 * Shows a group-buy product page. The goods id is requested, and one Handler callback fills the
 * price, shop, open-group list, image slider, reviews, recommendations and favorite state from the
 * nested JSON maps in the reply. The buttons read the fields that callback stored (prices, stock,
 * attr, shop id, favorite flag) and require a non-empty login token before purchases, favorites or
 * chat. They open a BuyDialog whose submission goes through submitPurchase to the add-to-cart or
 * add-group request. Each request's Handler treats msg.what 1 as success and 2 as an error text.
 * Background threads run the open-group auto-scroll and the per-row countdowns until onDestroy
 * sets the destroyed flag, and a payment broadcast reloads the page.
 */
package com.valtavex.user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.adapter.GoodsRecommendAdapter;
import com.valtavex.user.ab.view.AbSlidingPlayView;
import com.valtavex.user.ab.view.OnPageChangeListener;
import com.valtavex.user.dialog.BuyDialog;
import com.valtavex.user.dialog.PhotoDialog;
import com.valtavex.user.dialog.PinListDialog;
import com.valtavex.user.rom.RomChecker;
import com.valtavex.user.bean.GoodsItem;
import com.valtavex.user.model.ShareInfo;
import com.valtavex.user.listener.BuyDialogListener;
import com.valtavex.user.util.CircleTransform;
import com.valtavex.user.util.DensityUtil;
import com.valtavex.user.util.ImageUrlUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.PriceFormatUtil;
import com.valtavex.user.util.StatusBarUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.SlowScrollView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TuanGoodDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private AbSlidingPlayView slidingPlayView;
	private TextView priceText;
	private ImageView backImage, shareImage, favImage;
	private Button gotoSellerButton;
	private WebView webView;
	private LinearLayout showPinLayout, singleBuyLayout, pinNowLayout, commentLayout, commentMoreLayout, tuanPersonsLayout, favGoodLayout, serviceLayout, sellerLayout;
	private View statusView, titleBgView;
	private MyGridView recommendGrid;
	private TextView personsQtyText, sliderTipsText, simplePriceText, pinPriceText, freeBuyText, favText;
	/**
	 * shopPrice and groupBuyingPrice stay empty until the detail reply arrives, so a buy tapped
	 * earlier passes an empty amount to the dialog.
	 */
	private String goodsId, shopPrice = "", groupBuyingPrice = "", goodsMsg, attr, firstImageUrl = "";
	/**
	 * Public string defaults that the detail reply overwrites with goods_number and single_limit;
	 * stock is also the fallback in buyInfoHandler when that reply is empty.
	 */
	public String stock = "0", singleLimit = "0";
	private GoodsRecommendAdapter recommendAdapter;
	private ArrayList<View> pageViews;
	/**
	 * price holds the display string set by the buy buttons, for example "¥" plus shopPrice;
	 * goodsType is "1" for single buy or "3" for group buy and picks the request branch in
	 * submitPurchase.
	 */
	private String price = "¥0", goodsType, placeholder = "", shopId = "";
	private PhotoDialog photoDialog;
	private PinListDialog pinListDialog = null;
	private List<GoodsItem> recommendGoods = new ArrayList<>();
	private String goodsKind = "1";
	private boolean favorited = false;
	private ShareInfo shareInfo = null;
	private SlowScrollView tuanPersonsScroll;
	private RelativeLayout pinInfoLayout, goodContentLayout;
	/**
	 * groupPrice gates the share button while it is empty; pinCount keeps the raw JSON text of the
	 * open-group list so the list dialog can be handed the same data.
	 */
	private String groupPrice = "", pinCount = "";
	private boolean freeBuy = false;
	private ObservableScrollView mainScroll;
	private BuyDialog buyDialog = null;
	/**
	 * Both flags are read by the background threads; destroyed ends the auto-scroll and countdown
	 * loops, and scrollStopped ends only the auto-scroll loop once too few rows exist to cycle.
	 */
	private Boolean destroyed = false, scrollStopped = false;
	/**
	 * Scroll distance in pixels (100dp) over which the title background fades in; it is set in
	 * initViews and recomputed in the scroll listener if still zero.
	 */
	private float titleThreshold = 0.0f;
	
	/**
	 * Handles the free-order broadcast by clearing freeBuy first, so the check below always takes
	 * the hide branch and the free-buy label disappears.
	 */
	BroadcastReceiver freeOrderReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			freeBuy = false;
			if(freeBuy){
				freeBuyText.setVisibility(View.VISIBLE);
			}else{
				freeBuyText.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * After a payment broadcast the whole page is requested again; loadDetail clears the row
	 * containers so the reply does not duplicate them.
	 */
	BroadcastReceiver paySuccessReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			loadDetail();
		}
	};

	@Override
	protected void onDestroy() {
		// Set before anything else so the countdown and auto-scroll threads see it on their next
		// pass and leave their loops.
		destroyed = true;
		super.onDestroy();
		try {
			// Without goods_id onCreate returned before registering, and unregisterReceiver
			// throws IllegalArgumentException.
			unregisterReceiver(freeOrderReceiver);
			unregisterReceiver(paySuccessReceiver);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate and setContentView so the layout is drawn
		// under a transparent status bar; on API 23+ the light-status-bar flag asks for dark icons
		// over the light header.
		if (Build.VERSION.SDK_INT >= 21) {
			// 透明状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   //顶部
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 23) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                // Only this ROM check changes the window, through StatusBarUtil.setDarkFont; the
                // other checks just log which system was detected.
                if (RomChecker.isXiaomi()) {
                    Log.e("gc61","手机系统是：小米mimu");
                    StatusBarUtil.setDarkFont(getWindow(), true);
                }
                if (RomChecker.isEmui()) {
                    Log.e("gc61","手机系统是：华为emui");
                }
                if (RomChecker.isFlyme()) {
                    Log.e("gc61","手机系统是：魅族Flyme");
                }
                if (RomChecker.isYunOS()) {
                    Log.e("gc61","手机系统是：阿里YunOS");
                }
            }
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   //顶部
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuan_good_detail);
		Intent intent = getIntent();
		// Without goods_id the activity shows a toast and finishes before any receiver is
		// registered or view is looked up.
		if (!intent.hasExtra("goods_id")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}		
		// Only the presence of the "free" extra matters, not its value; initViews then shows the
		// free-buy label, and addToCartHandler passes free=1 on to the order screen.
		if (intent.hasExtra("free")) {
			freeBuy = true;
		}
		
		goodsId = intent.getStringExtra("goods_id");

		Log.e("gc167", "goods_id:" + goodsId);

		// Registered only once goods_id is known; onDestroy unregisters both.
		registerReceiver(freeOrderReceiver, new IntentFilter("pzfree_addorder_success"));
		registerReceiver(paySuccessReceiver, new IntentFilter("pay_success"));
		// The order matters: bindListeners uses the views found by initViews, and loadDetail
		// clears tuanPersonsLayout and commentLayout, so it must come after both.
		initViews();
		bindListeners();
		loadDetail();
	}
	
	private void initViews() {
		priceText = (TextView) findViewById(R.id.tuanGoodDetail_tvPrice);
		backImage = (ImageView) findViewById(R.id.title_imgBack);
		slidingPlayView = (AbSlidingPlayView) findViewById(R.id.tuanGoodDetail_slidder);
		webView = (WebView) findViewById(R.id.tuanGoodDetail_webview);
		showPinLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llShowPin);
		simplePriceText = (TextView) findViewById(R.id.buy_price_simple);
		pinPriceText = (TextView) findViewById(R.id.buy_price_pin);
		favImage = (ImageView) findViewById(R.id.tuanGoodDetail_imgFavGood);
		shareImage = (ImageView) findViewById(R.id.tuanGoodDetail_imgShare);
		favText = (TextView) findViewById(R.id.tuanGoodDetail_tvFavGood);
		gotoSellerButton = (Button) findViewById(R.id.tuanGoodDetail_btnGotoSeller);
		singleBuyLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llSingleBuy);
		pinNowLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llPinNow);
		commentLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llComment);
		commentMoreLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llCommentMore);
		recommendGrid = (MyGridView) findViewById(R.id.tuanGoodDetail_gridGoodRecommend);
		tuanPersonsLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llTuanPersons);
		goodContentLayout = (RelativeLayout) findViewById(R.id.tuanGoodDetail_rlGoodContent);
		sliderTipsText = (TextView) findViewById(R.id.tuanGoodDetail_tvSliderTips);
		pinInfoLayout = (RelativeLayout) findViewById(R.id.tuanGoodDetail_rlPinInfo);
		personsQtyText = (TextView) findViewById(R.id.tuanGoodDetail_tvPersonsQty);
		favGoodLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llFavGood);
		freeBuyText = (TextView) findViewById(R.id.tuanGoodDetail_tvFreeBuy);
		serviceLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llkefu);
		sellerLayout = (LinearLayout) findViewById(R.id.tuanGoodDetail_llSeller);
		tuanPersonsScroll = (SlowScrollView) findViewById(R.id.tuanGoodDetail_scTuanPersons);
		mainScroll = (ObservableScrollView) findViewById(R.id.tuanGoodDetail_svmain);
		statusView = findViewById(R.id.tuanGoodDetail_vStatus);
		titleBgView = findViewById(R.id.tuanGoodDetail_vTitlebg);
		// Starts the open-group list empty; rows are added only from the detail reply.
		tuanPersonsLayout.removeAllViews();
		
		slidingPlayView.setPlayType(1);
		slidingPlayView.setSleepTime(3000);
		// 100dp converted to pixels for the current screen density.
		titleThreshold = DensityUtil.dip2px(this,100);
		if(freeBuy){
			freeBuyText.setVisibility(View.VISIBLE);
		}
	}

	private void bindListeners() {
		showPinLayout.setOnClickListener(this);
		recommendGrid.setOnItemClickListener(this);
		commentMoreLayout.setOnClickListener(this);
		backImage.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		singleBuyLayout.setOnClickListener(this);
		pinNowLayout.setOnClickListener(this);
		favGoodLayout.setOnClickListener(this);
		freeBuyText.setOnClickListener(this);
		serviceLayout.setOnClickListener(this);
		sellerLayout.setOnClickListener(this);
		// The open-group rows are 56dp high and shown two at a time in a 112dp window, so the fade
		// works on pairs. An even row i uses (i+1)*56dp as its threshold and an odd row uses
		// i*56dp, giving rows 0 and 1 the value 56dp and rows 2 and 3 the value 168dp. At density
		// 1 and y=28, row 0 gets (56-28)/56 = 0.5 and view alpha 0.75. Only the upper bound is
		// clamped, so rows scrolled further past get smaller values.
		tuanPersonsScroll.setOnScollChangedListener(new ObservableScrollView.OnScrollChangedListener(){            //判断上下滑动时候的距离
            @Override
            public void onScrollChanged (ObservableScrollView scrollView,int x,int y,int oldx,int oldy){
				for(int i=0;i<tuanPersonsLayout.getChildCount();i++){
					double alpha;
					if(i%2==0){
						alpha = (double) (DensityUtil.dip2px(TuanGoodDetailActivity.this, (i+1)*56) - y) / DensityUtil.dip2px(TuanGoodDetailActivity.this, 56);  //渐变
					}else{
						alpha = (double) (DensityUtil.dip2px(TuanGoodDetailActivity.this, (i)*56) - y) / DensityUtil.dip2px(TuanGoodDetailActivity.this, 56);  //渐变
					}
					if(alpha>1){
						alpha = 1;
					}
					try {
						tuanPersonsLayout.getChildAt(i).setAlpha((float) (0.5+alpha*0.5));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
            }
        });

		// Fades the title bar as the page scrolls. With a 300px threshold, t=450 gives
		// (450-300)/300 = 0.5, so the title background is at 0.5 and the status view at 0.75. Any
		// t up to 300 clamps to 0, and t of 600 or more clamps to 1.
		mainScroll.setOnScollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
				if(titleThreshold == 0.0f){
					titleThreshold = DensityUtil.dip2px(TuanGoodDetailActivity.this,100);
				}
				double alpha;
				alpha = (double) (t - titleThreshold) / titleThreshold;
				if(alpha > 1){
					alpha = 1;
				}else if(alpha < 0){
					alpha = 0;
				}
				titleBgView.setAlpha((float)alpha);
				statusView.setAlpha((float) (0.5+alpha*0.5));
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Every click handler depends on goodsId, so a blank id ends the screen with a toast
		// instead of opening anything.
		if (goodsId.equals("") || goodsId == null) {
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// One empty Intent serves whichever branch runs; each branch sets its own target and
		// extras.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.title_imgBack:			
				onBackPressed();			
				break;
			case R.id.tuanGoodDetail_imgShare:
				// Sharing does nothing until the detail reply has filled groupPrice. The title is
				// then the formatted group price, the currency word and the goods name that
				// detailHandler stored in shareInfo.
				if(!groupPrice.equals("")){
					shareInfo.setTitle(PriceFormatUtil.format(groupPrice)+ "元 " + shareInfo.getName());
					SharePopupWindow menuWindow = new SharePopupWindow(TuanGoodDetailActivity.this, shareInfo.getTitle(), shareInfo.getName(), shareInfo.getLink(), shareInfo.getImage());
					menuWindow.showAtLocation(goodContentLayout, Gravity.CENTER, 0, 0);
				}
				break;
			case R.id.tuanGoodDetail_llCommentMore:
				intent.putExtra("goods_id", goodsId);
				intent.setClass(this, GoodsCommentMoreActivity.class);
				startActivity(intent);
				break;
			case R.id.tuanGoodDetail_llFavGood:
				// An empty AppConfig.token means no login; this and the other token checks send
				// the user to LoginActivity and stop there.
				if(AppConfig.token.equals("")){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				// favorited comes from ifcollection in the detail reply and is flipped by the
				// favorite handlers, so a tap always asks for the opposite state.
				if(favorited){
					removeFavorite();
				}else{
					addFavorite();
				}
				break;
			case R.id.tuanGoodDetail_llShowPin:
				// The dialog gets the raw open-group JSON from the detail reply, or an empty
				// string if none arrived, and is sized to the screen width minus 30dp.
				pinListDialog = new PinListDialog(this, pinCount, goodsId);
				pinListDialog.getWindow().setGravity(Gravity.CENTER);
				Window jWindow = pinListDialog.getWindow();
				WindowManager.LayoutParams lpj = jWindow.getAttributes();
				lpj.width = jWindow.getWindowManager().getDefaultDisplay().getWidth()-DensityUtil.dip2px(this,30);
				pinListDialog.getWindow().setAttributes(lpj);
				pinListDialog.show();
				break;
			case R.id.tuanGoodDetail_llSingleBuy:
				if(AppConfig.token.equals("")){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				// Single purchase uses the shop price; the two group branches below set goodsType
				// "3" and use the group price, which submitPurchase turns into a different
				// request.
				goodsType = "1";
				setPrice("¥" + shopPrice);
				showBuyDialog(shopPrice);
				break;
			case R.id.tuanGoodDetail_llPinNow:
				if(AppConfig.token.equals("")){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				goodsType = "3";
				setPrice("¥" + groupBuyingPrice);
				showBuyDialog(groupBuyingPrice);
				break;
			// The free-buy label leads into the same group-buy flow as the join-now button;
			// freeBuy only changes the extras sent later to the order screen.
			case R.id.tuanGoodDetail_tvFreeBuy:
				if(AppConfig.token.equals("")){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				goodsType = "3";
				setPrice("¥" + groupBuyingPrice);
				showBuyDialog(groupBuyingPrice);
				break;
			case R.id.tuanGoodDetail_llkefu:
				if(AppConfig.token.equals("")){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				// shopId stays empty until the shop section of the detail reply is parsed, so chat
				// before that shows a toast.
				if(shopId.equals("")){
					Toast.makeText(this, "位置商铺", Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("chattype", "1");
				intent.putExtra("sender", shopId);
				intent.setClass(this, ChatListHtmlActivity.class);
				startActivity(intent);
				break;
			case R.id.tuanGoodDetail_llSeller:
				openShop(shopId);
				break;
		}

	}
	
	/**
	 * The reply goes to addFavHandler, which sets favorited and refreshes the icon on success.
	 */
	private void addFavorite(){
		String params = "token="+AppConfig.token+"&type=addgoodscollect&goods_id=" + goodsId;
		super.request(params, addFavHandler);
	}
	
	/**
	 * The reply goes to cancelFavHandler, which clears favorited on success.
	 */
	private void removeFavorite(){
		String params = "token="+AppConfig.token+"&type=delgoodsCollection&goods_id=" + goodsId;
		request(params, cancelFavHandler);
	}
	
	/**
	 * A new BuyDialog is built on each tap with the amount, the first slider image (empty until
	 * showBanner runs) and the attr JSON from the detail reply. It is pinned to the bottom at full
	 * screen width.
	 */
	private void showBuyDialog(String money){
		Log.e("gc341",String.valueOf(attr));
		buyDialog = new BuyDialog(this, new BuyDialogListener() {
		});
		buyDialog.setData(money, firstImageUrl, attr);
		buyDialog.getWindow().setGravity(Gravity.BOTTOM);
		Window jWindow = buyDialog.getWindow();
		WindowManager.LayoutParams lpj = jWindow.getAttributes();
		lpj.width = jWindow.getWindowManager().getDefaultDisplay().getWidth();
		buyDialog.getWindow().setAttributes(lpj);
		buyDialog.show();
	}
	
	/**
	 * This needs showBuyDialog to have run first: buyDialog is cancelled here and goodsType picks
	 * the request. Group buys send goods_type=3 with type=addgroup. Single buys send
	 * type=addtocart with goods_type set to goodsKind (the detail's "type", default "1") and
	 * cart=2. Both replies go to addToCartHandler, and any other goodsType sends nothing.
	 */
	public void submitPurchase(String params, String remark) {
		buyDialog.cancel();
		if(goodsType.equals("3")){
			params = params + "&goods_id=" + goodsId + "&goods_type=" + goodsType + "&type=addgroup";
			Log.e("gc818",params);
			super.request(params, addToCartHandler);
		}else if(goodsType.equals("1")){
			params = params + "&type=addtocart&goods_id=" + goodsId + "&goods_type=" + goodsKind + "&cart=" + "2";
			Log.e("gc8182",params);
			super.request(params, addToCartHandler);
		}
	}
	
	/**
	 * As in the other Handlers, what 1 means success and 2 carries an error text in msg.obj; other
	 * codes only dismiss the loading indicator.
	 */
	Handler cancelFavHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.this.dismissLoading();
			switch (msg.what) {
			case 1:
				favorited = false;
				refreshFavIcon();
				Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * On success the raw reply JSON is passed unchanged as "data" to the order screen, together
	 * with the goodsType chosen at purchase time.
	 */
	Handler addToCartHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.super.dismissLoading();
			Log.e("gc826",msg.obj.toString());
			switch (msg.what) {
				case 1:
					Log.e("gc423",msg.obj.toString());
					Map<?, ?> data = JsonUtil.toMap(msg.obj.toString());
					Intent intent = new Intent();
					intent.putExtra("data", msg.obj.toString());
					intent.putExtra("goods_type", goodsType);
					if(freeBuy){
						intent.putExtra("free", "1");
					}
					intent.setClass(TuanGoodDetailActivity.this, GoodsOrderAddActivity.class);
					startActivity(intent);
					break;
				case 2:
					Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * An empty success reply falls back to the stock value parsed from the detail reply; this
	 * requires buyDialog to exist.
	 */
	Handler buyInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.super.dismissLoading();
			switch (msg.what) {
			case 1:
				if(msg.obj.toString().equals("")){
					buyDialog.setStock(stock);
				}else{
					buyDialog.setStock(msg.obj.toString());
				}
				break;
			case 2:
				Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Each top-level key of the detail reply is optional and fills one section of the page.
	 * Several sections hold JSON text that is parsed again with JsonUtil.
	 */
	Handler detailHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.super.dismissLoading();
			switch (msg.what) {
				case 1:
					Map<?, ?> allInfo = JsonUtil.toMap(msg.obj.toString());
					// Logs the reply in 3000-character pieces. For 7000 characters the loop logs
					// 0–3000 and 3000–6000 and stops with a at 9000, and the last line logs
					// 6000–7000.
					int a=3000;
					while(msg.obj.toString().length() > a){	
						Log.e("gc407",msg.obj.toString().substring(a - 3000, a));
						a +=3000;
					}
					Log.e("gc407",msg.obj.toString().substring(a - 3000, msg.obj.toString().length()));
					if (allInfo.containsKey("goodsmsg")) {
						goodsMsg = allInfo.get("goodsmsg").toString();

						// goodsmsg is itself JSON text, so it is parsed again; the values read
						// from it feed the buy dialog, sharing and the order request.
						Map<?, ?> data = JsonUtil.toMap(goodsMsg);
						
						Log.e("gc",data.toString());
						if (data.containsKey("goods_name")) {
							TextView nameText = (TextView) findViewById(R.id.tuanGoodDetail_tvGoodName);
							nameText.setText(data.get("goods_name").toString());							
							shareInfo.setName(data.get("goods_name").toString());
						}
 						if(data.containsKey("single_limit")){
							singleLimit = data.get("single_limit").toString();
						}
						if(data.containsKey("goods_number")){
							TextView stockText = (TextView) findViewById(R.id.tuanGoodDetail_tvStock);
							stockText.setText(data.get("goods_number").toString());
							stock = data.get("goods_number").toString();
						}
						if(data.containsKey("shop_price")){
							shopPrice = data.get("shop_price").toString();
							
							simplePriceText.setText("¥"+data.get("shop_price").toString());
						}
						// The group price is kept twice: groupBuyingPrice is what the buy buttons
						// pass, and groupPrice gates the share button.
						if(data.containsKey("group_buying")){
							groupBuyingPrice = data.get("group_buying").toString();						
							groupPrice = data.get("group_buying").toString();
							priceText.setText("¥"+data.get("group_buying").toString());						
							pinPriceText.setText("¥"+data.get("group_buying").toString());
						}
						if(data.containsKey("sales_volume")){
							TextView saledQtyText = (TextView) findViewById(R.id.tuanGoodDetail_tvSaledQty);
							saledQtyText.setText("已售" + data.get("sales_volume").toString());
						}
						// The goods "type" becomes goodsKind, which single-buy requests send as
						// goods_type and orderHandler uses to pick the order screen.
						if(data.containsKey("type")){
							goodsKind = data.get("type").toString();
						}
						if(data.containsKey("attr")){
							attr = data.get("attr").toString();
						}

						// Relative image paths in the description, with or without the stray
						// space, are prefixed with AppConfig.baseUrl because the HTML is loaded
						// with a null base URL. The injected style removes paragraph margins.
						if (data.containsKey("goods_desc")) {
							String content = data.get("goods_desc").toString();
							content = content.replaceAll("/ images", AppConfig.baseUrl+"/ images");
							content = content.replaceAll("/images", AppConfig.baseUrl+"/images");
							webView.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + content, "text/html", "UTF-8", null);
							// JavaScript is enabled so the script run in onPageFinished can shrink
							// every image to at most the page width and keep its aspect ratio.
							webView.getSettings().setJavaScriptEnabled(true);
							webView.setWebViewClient(new WebViewClient(){
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									Resources resuorce = view.getContext().getResources();
									view.loadUrl(url);
									return true;
								}

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									super.onPageStarted(view, url, favicon);
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++)  {var img = objs[i];       img.style.maxWidth = '100%'; img.style.height = 'auto';  }})()");
								}
							});
						}
					}
					// Shop data is nested twice: shopInfo holds groupman and another shopInfo JSON
					// string with the name, id, goods count and logo.
					if (allInfo.containsKey("shopInfo")) {
						Map<?, ?> shopInfo = JsonUtil.toMap(allInfo.get("shopInfo").toString());
						TextView shopNameText = (TextView) findViewById(R.id.tuanGoodDetail_tvShopName);
						TextView shopPinedQtyText = (TextView) findViewById(R.id.tuanGoodDetail_tvShopPinedQty);
						if (shopInfo.containsKey("groupman")) {
							shopPinedQtyText.setText(shopInfo.get("groupman").toString());
						}
							if (shopInfo.containsKey("shopInfo")) {
								final Map<?, ?> shop = JsonUtil.toMap(shopInfo.get("shopInfo").toString());
								if (shop.containsKey("shop_name")) {
									shopNameText.setText(shop.get("shop_name").toString());
								}
								if (shop.containsKey("shop_id")) {
									// Stored for the chat and seller buttons; the two listeners
									// below open the same shop id.
									shopId = shop.get("shop_id").toString();
									gotoSellerButton.setOnClickListener(new View.OnClickListener() {							
										@Override
										public void onClick(View v) {
											openShop(shop.get("shop_id").toString());
										}
									});
									shopNameText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openShop(shop.get("shop_id").toString());
										}
									});
								}
								if (shop.containsKey("allgoods_num")) {
									((TextView) findViewById(R.id.tuanGoodDetail_txAllGoodQty)).setText(shop.get("allgoods_num").toString());
								}
								if (shop.containsKey("shop_logo")) {
									Log.e("gc384",shop.get("shop_logo").toString());
									ImageView shopLogo = (ImageView) findViewById(R.id.tuanGoodDetail_imgShopLogo);							
									Picasso.get().load(ImageUrlUtil.fullUrl(shop.get("shop_logo").toString())) //
											.fit()
											.centerCrop()
											.config(Bitmap.Config.RGB_565) //
											.placeholder(R.drawable.default_150)
											.into(shopLogo);
								}
							}
					}
					// An order count of "0" hides the open-group block, but the count text is
					// still written.
					if (allInfo.containsKey("groupdetail")) {
						Map<?, ?> groupdetail = JsonUtil.toMap(allInfo.get("groupdetail").toString());
						if (groupdetail.containsKey("ordernum")) {
							if(groupdetail.get("ordernum").toString().equals("0")){
								pinInfoLayout.setVisibility(View.GONE);
							}
							personsQtyText.setText(groupdetail.get("ordernum").toString() + "人在拼单，可直接参与");
						}
					}
					
					// num is a JSON list of open groups, and its raw text is kept in pinCount for
					// the list dialog.
					if(allInfo.containsKey("num")){
						pinCount = allInfo.get("num").toString();
						List<?> pins = JsonUtil.toList(pinCount);
						//拼瞄数大于2则循环
						if(pins.size() > 2){
							// Builds a looped list with an even row count plus one repeated pair
							// at the end. Size 3 gives 3*2+2 = 8 rows (0,1,2,0,1,2,0,1), and size
							// 4 gives 4+2 = 6 rows (0,1,2,3,0,1). The ending pair matches the
							// first pair, so jumping back to the top looks unchanged.
							List<Object> newListItem=new ArrayList<>();
							for(int b=0;b<(pins.size()%2==1?(pins.size()*2):pins.size())+2;b++){
								newListItem.add(pins.get(b % pins.size()));
							}
							pins = newListItem;
							//控制布局
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tuanPersonsScroll.getLayoutParams();
							// 112dp shows exactly two 56dp rows, the step the auto-scroll moves
							// by.
							lp.height = DensityUtil.dip2px(TuanGoodDetailActivity.this,112);
							tuanPersonsScroll.setLayoutParams(lp);
							
							// Every 5 seconds one pair step is posted to the main thread. With 8
							// rows the divisor childCount/2-1 is 3, so c moves 1, 2, then 0 after
							// scrolling to the last pair (a copy of the first). On the next tick
							// c==0 jumps to the top with no visible change and scrolls on to the
							// second pair. The rows are added right after start, so they exist by
							// the first tick.
							new Thread(new Runnable() {
						         @Override
						         public void run() {
						        	 final int[] c={0};
						        	 while(true){
						        		 if(destroyed || scrollStopped){
						        			 break;
						        		 }
						        		 try {
											Thread.currentThread();
											Thread.sleep(5000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						        		 // The views are scrolled on the main thread.
						        		 runOnUiThread(new Runnable() {
						        			 @Override
						        			 public void run() {
							        		 if(c[0]==0){
							        			 tuanPersonsScroll.scrollTo(0, 0);
							        		 }
						        			 tuanPersonsScroll.smoothScrollTo(0, DensityUtil.dip2px(TuanGoodDetailActivity.this,(++c[0])*112),1500);
						        			 Log.e("gc712", tuanPersonsLayout.getChildCount()+"");
						        			 // With two rows or fewer there is nothing to cycle,
						        			 // so scrollStopped ends the loop.
						        			 if(tuanPersonsLayout.getChildCount()/2 - 1 <=0){
						        			 	scrollStopped = true;
						        			 } else {
						        				 c[0] = c[0]%(tuanPersonsLayout.getChildCount()/2 - 1);
						        			 }
						        			 }
						        		 });
						        	 }
						         }
						    }).start();
						}
						for(int s=0;s<pins.size();s++){
							Map<?, ?> pin = (Map<?, ?>) pins.get(s);
							View mView; 
							mView = View.inflate(TuanGoodDetailActivity.this,R.layout.layout_tuan_good_detail_person_item, null);		        	
							ImageView portrait = (ImageView) mView.findViewById(R.id.tuanOrderDetailPItem_imgPic);
							TextView name = (TextView) mView.findViewById(R.id.tuanOrderDetailPItem_tvName);
							TextView leftPerson = (TextView) mView.findViewById(R.id.tuanOrderDetailPItem_tvLeftPerson);
							TextView leftTime = (TextView) mView.findViewById(R.id.tuanOrderDetailPItem_tvLeftTime);
							Button needPinButton = (Button) mView.findViewById(R.id.tuanOrderDetailPItem_btnGoPin);
							if(pin.containsKey("alias")){
								name.setText(pin.get("alias").toString());
							}
							if(pin.containsKey("order_id")){
								// The order id rides on the button tag and becomes the order_id
								// extra for InvitePinActivity.
								needPinButton.setTag(pin.get("order_id"));
							}							
							if (pin.containsKey("user_picture")) {
								// The random query string gives each load a distinct URL, so
								// Picasso does not serve a cached avatar.
								Picasso.get().load(ImageUrlUtil.fullUrl(pin.get("user_picture").toString()) + "?" + Math.random()) //
										.fit()
										.centerCrop()
										.transform(new CircleTransform())
										.placeholder(R.drawable.default_150_c)
										.into(portrait);
							}
							// time is the group's end in seconds since the epoch, hence the
							// multiplication by 1000 to compare it with System.currentTimeMillis.
							if(pin.containsKey("time")){
								Log.e("gc689",pin.get("time").toString());
								// Each row with an end time gets its own thread that refreshes the
								// label every 100ms until the deadline passes or the activity is
								// destroyed, then shows the ended text.
								new Thread(new Runnable() {
									@Override
									public void run() {
										final String s = pin.get("time").toString();
										
										while((Long.parseLong(s)*(long)1000)-System.currentTimeMillis()>0){
											if(destroyed){
												break;
											}
											TuanGoodDetailActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Remaining time is counted in tenths of a second.
													// For 37255 tenths: hours 37255/36000 = 1, minutes
													// 1255/600 = 2, seconds 55/10 = 5 and tenths 5,
													// shown as 01:02:05.5 with each part below 10 padded
													// to two digits.
													Long time = (Long.parseLong(s)*10)-System.currentTimeMillis()/100;
													String hours = String.valueOf((int)(time/36000));
													String mins = String.valueOf((int)((time%36000)/600));
													String seconds = String.valueOf((int)((time%600)/10));
													String m_seconds = String.valueOf((int)(time%10));
													leftTime.setText(Html.fromHtml("剩余"
															+(((int)(time/36000)<10)?("0"+hours):hours)
															+":"+(((int)((time%36000)/600)<10)?("0"+mins):mins)
															+":"+(((int)((time%600)/10)<10)?("0"+seconds):seconds)
															+"."+m_seconds));
												}
											});
											try {
												Thread.currentThread();
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										TuanGoodDetailActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												leftTime.setText("该拼单已经结束");
											}
										});
									}
								}).start();
							}
							if(pin.containsKey("num")){
								// num is how many more people the group needs, shown in red.
								leftPerson.setText(Html.fromHtml("还差<font color='#FF0000'>"+pin.get("num").toString()+"人</font>拼成"));
							}
							// Joining an open group needs a login, like the buy buttons.
							needPinButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									if(AppConfig.token.equals("")){
										//未登录
										intent.setClass(TuanGoodDetailActivity.this, LoginActivity.class);
										startActivity(intent);
										return;
									}
									intent.putExtra("order_id",v.getTag().toString());
									intent.setClass(TuanGoodDetailActivity.this, InvitePinActivity.class);
									startActivity(intent);
								}
							});
							tuanPersonsLayout.addView(mView);
						}
						
					}
					
					// The slider list also supplies firstImageUrl for the buy dialog and the share
					// image.
					if(allInfo.containsKey("goodslbt")){
						showBanner(allInfo.get("goodslbt").toString());
					}
					
					if(allInfo.containsKey("goodscomment")){		
						Map<?, ?> goodscomment = JsonUtil.toMap(allInfo.get("goodscomment").toString());
						if(goodscomment.containsKey("commentnum")){
							TextView commentMount = (TextView) findViewById(R.id.tuanGoodDetail_tvCommentQty);
							commentMount.setText("(" + goodscomment.get("commentnum").toString() + ")条");
						}
						if(goodscomment.containsKey("items")){
							Log.e("gc818",goodscomment.get("items").toString());
							// Each review becomes one inflated row appended to commentLayout,
							// which loadDetail clears before every request.
							for(Map<?,?> comment : JsonUtil.toList(goodscomment.get("items").toString())){
								View mView; 
								mView = View.inflate(TuanGoodDetailActivity.this,R.layout.layout_comment_item2, null);
								TextView userNameText = (TextView) mView.findViewById(R.id.commentItem2_tvUserName);
								TextView dateText = (TextView) mView.findViewById(R.id.commentItem2_tvDate);
								ImageView userFaceImage = (ImageView) mView.findViewById(R.id.commentItem2_imgUserFace);
								TextView contentText = (TextView) mView.findViewById(R.id.commentItem2_tvContent);
								TextView propertyText = (TextView) mView.findViewById(R.id.commentItem2_tvProperty);
								ImageView commentPic = (ImageView) mView.findViewById(R.id.commentItem2_imgCommentPic);
								if (comment.containsKey("alias")) {
									userNameText.setText(comment.get("alias").toString());
								}
								if (comment.containsKey("user_picture")) {
									Picasso.get().load(ImageUrlUtil.fullUrl(comment.get("user_picture").toString()) + "?" + Math.random()) //
											.fit()
											.centerCrop()
											.transform(new CircleTransform())
											.placeholder(R.drawable.default_150_c)
											.into(userFaceImage);
								}
								if (comment.containsKey("content")) {
									contentText.setText(comment.get("content").toString());
								}
								if (comment.containsKey("comment_img")) {
									commentPic.setVisibility(View.VISIBLE);
									// The full image URL goes on the tag so a tap opens it in the
									// photo dialog.
									Picasso.get().load(ImageUrlUtil.fullUrl(comment.get("comment_img").toString())) //
											.fit()
											.centerCrop()
											.config(Bitmap.Config.RGB_565) //
											.placeholder(R.drawable.default_150)
											.into(commentPic);
									commentPic.setTag(comment.get("comment_img").toString());
									commentPic.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											showImageViewer(v.getTag().toString());
										}
									});
								}else{
									commentPic.setVisibility(View.GONE);
								}
								if(comment.containsKey("commentstar")){
									LinearLayout starLayout = (LinearLayout) mView.findViewById(R.id.commentItem_llStar);									
									// commentstar must be an integer string; that many star views
									// are added, so a rating of 4 adds four stars.
									for(int starIndex=0;starIndex<Integer.parseInt(comment.get("commentstar").toString());starIndex++){
										// each star needs its own view instance
										View starItem = View.inflate(TuanGoodDetailActivity.this,R.layout.activity_star_item, null);
										starLayout.addView(starItem);
									}
								}								
								if (comment.containsKey("add_time")) {									
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
									// add_time is in seconds, so three zeros are appended to the
									// text to get milliseconds before formatting as
									// year-month-day.
									Long time = Long.parseLong(String.valueOf(comment.get("add_time").toString() + "000"));
									String d = format.format(new Date(time));
									dateText.setText(d);
								}
								if(comment.containsKey("goods_attr")){
									propertyText.setText(comment.get("goods_attr").toString());
									// An attribute that is present but empty hides the line
									// instead of showing a blank.
									if(comment.get("goods_attr").toString().length()==0){
										propertyText.setVisibility(View.GONE);
									}
								}
								commentLayout.addView(mView);
							}
							
						}
					}
					
					if(allInfo.containsKey("recommend")){					
						// The list is rebuilt on every reply. Each entry must carry goods_img,
						// goods_name, group_buying and goods_id; a missing ypnum becomes "0".
						recommendGoods.clear();
						List<?> recommend = JsonUtil.toList(allInfo.get("recommend").toString());						
						Log.e("e155gc",allInfo.get("recommend").toString());
						for(int i=0;i<recommend.size();i++){
							if(((Map<?, ?>)recommend.get(i)).containsKey("ypnum")){
								recommendGoods.add(new GoodsItem(((Map<?, ?>) recommend.get(i)).get("goods_img").toString(), //
										((Map<?, ?>) recommend.get(i)).get("goods_name").toString(), ((Map<?, ?>) recommend.get(i)).get("group_buying").toString(), //
										((Map<?, ?>) recommend.get(i)).get("ypnum").toString(), ((Map<?, ?>) recommend.get(i)).get("goods_id").toString()));
							}else{
								recommendGoods.add(new GoodsItem(((Map<?, ?>) recommend.get(i)).get("goods_img").toString(), //
										((Map<?, ?>) recommend.get(i)).get("goods_name").toString(), ((Map<?, ?>) recommend.get(i)).get("group_buying").toString(), "0", ((Map<?, ?>) recommend.get(i)).get("goods_id").toString()));
							}
						}
						recommendAdapter = new GoodsRecommendAdapter(TuanGoodDetailActivity.this, recommendGoods);
						recommendAdapter.notifyDataSetChanged();
						recommendGrid.setAdapter(recommendAdapter);
					}
					if(allInfo.containsKey("ifcollection")){
						Log.e("gc581",allInfo.get("ifcollection").toString());
						// Any value whose text contains "true" counts as favorited.
						if(allInfo.get("ifcollection").toString().contains("true")){
							favorited = true;
						}else{
							favorited = false;
						}
						refreshFavIcon();
					}
					// When present, this content replaces the goods_desc HTML loaded above,
					// without the image-path rewrite.
					if(allInfo.containsKey("goodstextimg")){
						webView.loadDataWithBaseURL(null, allInfo.get("goodstextimg").toString(),"text/html", "utf-8", null);
					}
					break;
				case 2:
					// Only this exact error text (the goods were removed) shows a dialog that
					// cannot be dismissed and whose single button closes the page; any other error
					// is a toast.
					if(msg.obj.toString().equals("商品已经下架了")){
						final AlertDialog dialog = new AlertDialog.Builder(TuanGoodDetailActivity.this).setTitle("示例商城") //
								.setPositiveButton("离开", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).setMessage("商品已经下架了").create();
						dialog.setCancelable(false);
						dialog.show();
					}else{
						Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						Log.e("gc902",msg.obj.toString());
					}
					break;
			}

		}
	};
	
	Handler orderHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.super.dismissLoading();
			switch (msg.what) {
				case 1:
					String items = msg.obj.toString();
					Intent intent = new Intent();
					intent.putExtra("data", items);
					// Kind "1" opens the goods order screen and kind "4" the service order screen,
					// both with goods_type "3"; other kinds get no target class.
					if(goodsKind.equals("1")){
						intent.putExtra("goods_type", "3");
						intent.setClass(TuanGoodDetailActivity.this, GoodsOrderAddActivity.class);
					}else if(goodsKind.equals("4")){
						intent.putExtra("goods_type", "3");
						intent.setClass(TuanGoodDetailActivity.this, ServiceOrderAddActivity.class);
					}
					startActivity(intent);
					break;
				case 2:
					Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	Handler addFavHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanGoodDetailActivity.super.dismissLoading();
			switch (msg.what) {
			case 1:
				favorited = true;
				refreshFavIcon();				
				Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(TuanGoodDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's ViewHolder on the row tag carries the goods id, and a new instance of this
		// screen is opened for it.
		GoodsRecommendAdapter.ViewHolder holder = (GoodsRecommendAdapter.ViewHolder) view.getTag();
		Intent intent = new Intent();
		intent.putExtra("goods_id", holder.goodsId);
		intent.setClass(this, TuanGoodDetailActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Display price string; the buy buttons set it to the currency sign plus the chosen price, and
	 * it starts as "¥0".
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	/**
	 * Rebuilds the slider from the JSON list of images. The tip starts at "1/n", the first img_url
	 * becomes firstImageUrl, and the share image is filled from a slide only while shareInfo still
	 * has none.
	 */
	private void showBanner(String message){
		if (pageViews != null) {
			pageViews.clear();
			pageViews = null;
		}
		pageViews = new ArrayList<View>();
		List<?> lunBoTus = JsonUtil.toList(message);
		Log.e("e207gc",lunBoTus.toString());
		if(slidingPlayView != null){
			slidingPlayView.removeAllViews();
		}
		sliderTipsText.setText("1/"+lunBoTus.size());
		if(lunBoTus.size()>0){
			firstImageUrl = ((Map<?,?>)lunBoTus.get(0)).get("img_url").toString();
		}
		for (int i = 0; i < lunBoTus.size(); i++) {
			if(shareInfo.getImage().equals(null) || shareInfo.getImage().equals("")){
				shareInfo.setImage(AppConfig.baseUrl+((Map<?,?>) lunBoTus.get(i)).get("img_url").toString());
			}
			View view;
			view = LayoutInflater.from(this).inflate(R.layout.pic_item, null);
			ImageView picImage = (ImageView) view.findViewById(R.id.pic_item);
			picImage.setTag(((Map<?,?>) lunBoTus.get(i)).get("img_id").toString());
			super.loadImage(this, ((Map<?,?>) lunBoTus.get(i)).get("img_url").toString(), picImage, R.drawable.default_150);
			pageViews.add(view);
		}
		// Captured as a final value so the page listener can show a 1-based position, for example
		// index 2 of 5 as "3/5".
		final int pageCount = lunBoTus.size();
		slidingPlayView.a(pageViews);
		slidingPlayView.c();
		slidingPlayView.setOnPageChangeListener(new OnPageChangeListener() {			
			@Override
			public void onPageSelected(int index) {
				sliderTipsText.setText((index+1)+"/"+pageCount);
			}
		});
	}
	
	/**
	 * Each load makes a fresh ShareInfo with the group-buy link. It also clears the open-group and
	 * review rows so a reload after payment rebuilds them instead of appending. The reply goes to
	 * detailHandler.
	 */
	private void loadDetail(){
		shareInfo = new ShareInfo();
		shareInfo.setLink(AppConfig.baseUrl + "mobile/index.php?r=groupbuy/Index&id=" + goodsId);
		tuanPersonsLayout.removeAllViews();
		commentLayout.removeAllViews();
		String params = "type=groupsgoodsdetail&goods_id="+goodsId+"&goodstype=1&joyid=0&token="+AppConfig.token;
		super.request(params, detailHandler);
	}
	
	/**
	 * An empty image URL shows a toast; otherwise the photo dialog is sized to the screen minus
	 * 30dp in width and 54dp in height.
	 */
	private void showImageViewer(String message){
		if(message.equals("")){
			Toast.makeText(this, "图片信息错误", Toast.LENGTH_SHORT).show();
			return;
		}
		photoDialog = new PhotoDialog(this, message);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
		Window jWindow = photoDialog.getWindow();
		WindowManager.LayoutParams lpj = jWindow.getAttributes();
		lpj.width = jWindow.getWindowManager().getDefaultDisplay().getWidth()-DensityUtil.dip2px(this,30);
		lpj.height = jWindow.getWindowManager().getDefaultDisplay().getHeight()-DensityUtil.dip2px(this,54);
		photoDialog.getWindow().setAttributes(lpj);
		photoDialog.show();
	}
	
	/**
	 * Shows the favorite state with a red or grey label and the matching icon; it is called after
	 * every favorite change.
	 */
	private void refreshFavIcon(){
		if(favorited){
			favText.setTextColor(Color.parseColor("#d81e06"));
			favImage.setImageResource(R.drawable.common_icon_faved);
		}else{
			favText.setTextColor(Color.parseColor("#707070"));
			favImage.setImageResource(R.drawable.good_detail_fav);
		}
	}
	
	/**
	 * An empty id, before the detail reply sets shopId, gives a toast instead of opening the
	 * seller page.
	 */
	private void openShop(String id){
		if(id.equals("")){
			Toast.makeText(this, "未知商铺", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("sellerId", id);
		intent.setClass(this, SellerIndexActivity.class);
		startActivity(intent);
	}
}
