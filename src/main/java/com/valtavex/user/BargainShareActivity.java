/*
 * Shows one bargain campaign identified by the bargain_id extra. loadData posts a request whose
 * reply, parsed in handler, fills the goods card, the progress marker and text, and the
 * state-dependent share button, then appends the first page of helpers and the recommended-goods
 * grid. In state "0" it also opens the new-bargain dialog and starts a countdown thread that
 * pushes a display update to the UI thread through timeHandler about every 100 ms. More helpers
 * are fetched page by page through friendHandler. A share_success broadcast can trigger a
 * help_bargain request, whose reply in bargainHandler updates hosttime, the dialog tips and the
 * marker.
 */
package com.valtavex.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.dialog.BargainLeaveDialog;
import com.valtavex.user.dialog.BargainNewDialog;
import com.valtavex.user.dialog.BargainRuleDialog;
import com.valtavex.user.dialog.BargainSuccessShareDialog;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.orders.BargainOrderDetailActivity;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.ObservableScrollView.OnScollChangedListener;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BargainShareActivity extends BaseActivity  implements OnClickListener {

	private ObservableScrollView svMain;
	private TextView tvLoadMore, tvBargainOrder, tvTitle, tvRule, tvGoodsName, tvBargainPrice, tvGotTime, tvBargainInfo, tvEndTime, tvShare, tvHelpNum;
	private ImageView imgGoods, imgStateTips;
	private LinearLayout llFriend;
	private MyGridView gvGoods;
	private RelativeLayout rlTotop;
	/**
	 * Pixel threshold computed from 700dp in initListener; it is compared with the scroll view's
	 * vertical offset, which is also in pixels.
	 */
	private float SHOW_TOTOP_HEIGHT;
	
	/**
	 * Created with the no-argument constructor when the activity is instantiated on the main
	 * thread, so runnables posted from the countdown thread run on the UI thread.
	 */
	private Handler timeHandler = new Handler();
	/**
	 * shareSuccess sends a request only while this is true, and both receivers reset it to false.
	 */
	public boolean isShareing = false;
	/**
	 * Holds the most recently shown new-bargain dialog; bargainHandler writes its tips into this
	 * instance.
	 */
	private BargainNewDialog newdialog;
	
	/**
	 * Cached from goodsInfo so the dialogs can be built later; goodsPrice is also parsed as the
	 * divisor in helpWord and bargainHandler.
	 */
	private String goods_num = "", goodsPrice = "",goods_img = "",goods_name = "";
	private String bargain_id = "";
	/**
	 * Parsed from mycount; shareSuccess posts only while it is below 2, and showNewBargainDialog
	 * refreshes the tips only when it is above 1.
	 */
	public int hosttime = 0;
	/**
	 * Cleared after the leave dialog has been shown once, so the next back action really leaves.
	 */
	private boolean isFirstTimeLeave = true;
	/**
	 * Volatile because the countdown thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Holds the is_success value "0", "1" or "2". It starts as "0", so the leave dialog is offered
	 * even before the first reply arrives.
	 */
	private String bargainState = "0";
	private float hadBargainMoney = 0;
	
	/**
	 * Starts at 2 because page 1 arrives inside the initial reply as bargainHelperInfo. It
	 * advances only after a page loads successfully.
	 */
	private int friendPage = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bargain_detail);
		Intent intent = getIntent();
		// A missing extra only produces a toast; loading still goes ahead with whatever
		// getStringExtra returns.
		if (!intent.hasExtra("bargain_id")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
		}
		bargain_id = intent.getStringExtra("bargain_id");
		initView();
		initListener();
		loadData();
		// Registered after loadData and unregistered in onDestroy; both broadcasts only affect
		// sharing state.
		registerReceiver(brSuccess, new IntentFilter("share_success"));
		registerReceiver(brCancel, new IntentFilter("share_cancel"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before unregistering so the countdown loop sees it on its next pass and stops.
		destroyed = true;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it keeps onDestroy from crashing.
		try {
			unregisterReceiver(brSuccess);
			unregisterReceiver(brCancel);
		} catch (Exception e) {
		}
	}
	
	private void initListener(){
		tvRule.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		tvBargainOrder.setOnClickListener(this);
		tvLoadMore.setOnClickListener(this);
		rlTotop.setOnClickListener(this);
		
		SHOW_TOTOP_HEIGHT = UnitUtil.dp2px(this, 700);
		svMain.setOnScollChangedListener(new OnScollChangedListener() {

			@Override
			public void onScrollChanged(ObservableScrollView who, int l, int t,
					int oldl, int oldt) {
				// The back-to-top button appears only while the view is scrolled past about 700dp
				// and hides again above that point.
				rlTotop.setVisibility(t > SHOW_TOTOP_HEIGHT?View.VISIBLE:View.GONE);
			}
		});
	}
	
	private void initView(){
		imgBack = (ImageView) findViewById(R.id.title_imgBack);
		svMain = (ObservableScrollView) findViewById(R.id.bargainDetail_svMain);
		rlTotop = (RelativeLayout) findViewById(R.id.bargainDetail_rlTotop);
		tvLoadMore = (TextView) findViewById(R.id.bargainDetail_tvLoadMore);
		tvBargainOrder = (TextView) findViewById(R.id.bargainDetail_tvBargainOrder);
		tvTitle = (TextView) findViewById(R.id.title_tvTitle);
		llFriend = (LinearLayout) findViewById(R.id.bargainDetail_llFriend);
		imgStateTips = (ImageView) findViewById(R.id.bargainDetail_imgStateTips);
		tvRule = (TextView) findViewById(R.id.bargainDetail_tvRule);
		imgGoods = (ImageView) findViewById(R.id.bargainDetail_imgGoods);
		gvGoods = (MyGridView) findViewById(R.id.bargainDetail_gvGoods);
		tvGoodsName  = (TextView) findViewById(R.id.bargainDetail_tvGoodsName);
		tvBargainPrice  = (TextView) findViewById(R.id.bargainDetail_tvBargainPrice);
		tvGotTime  = (TextView) findViewById(R.id.bargainDetail_tvGotTime);
		tvBargainInfo = (TextView) findViewById(R.id.bargainDetail_tvBargainInfo);
		tvEndTime = (TextView) findViewById(R.id.bargainDetail_tvEndTime);
		tvShare = (TextView) findViewById(R.id.bargainDetail_tvShare);
		tvHelpNum = (TextView) findViewById(R.id.bargainDetail_tvHelpNum);
		
		// Starts the helper list empty because handler and friendHandler only ever append rows to
		// it.
		llFriend.removeAllViews();
		tvTitle.setText("砍价免费拿");
	}
	
	private void loadData(){
		// The reply is delivered to handler: what 1 carries the JSON body and what 2 carries a
		// message to toast.
		post("type=bargainLaunchSucceed&clientType=NH5&token="+Global.token+"&bargainID="+bargain_id+"&userID=", handler);
	}
	
	private void loadMoreFri(){
		// Fetches the next helper page; friendHandler appends the rows and advances friendPage.
		post("type=getHelperByPage&bargainID="+bargain_id+"&page="+friendPage, friendHandler);
	}
	
	BroadcastReceiver brSuccess = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			shareSuccess();
		}
	};
	BroadcastReceiver brCancel = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			isShareing = false;
		}
	};
	
	/**
	 * Sends help_bargain only while sharing is in progress and hosttime is under 2. The flag is
	 * cleared in every case, so one share triggers at most one request.
	 */
	private void shareSuccess(){
		if (isShareing) {
			if (hosttime < 2) {
				post("type=help_bargain&clientType=NH5&token="+Global.token+"&bargainID="+bargain_id+"&userID=", bargainHandler);
			}
		}
		isShareing = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press in state "0" shows the leave dialog and returns without calling
			// super, so the activity stays open. A later press falls through to normal back
			// handling.
			if (isFirstTimeLeave && bargainState.equals("0")) {
				showLeaveDialog();
				isFirstTimeLeave =false;
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}
		// Keys other than back are reported as unhandled and never reach super.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// One Intent is created up front and only filled in by the branches that start an
		// activity.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bargainDetail_tvLoadMore://加载
			loadMoreFri();
			break;
		case R.id.title_imgBack://返回
			if (isFirstTimeLeave && bargainState.equals("0")) {
				showLeaveDialog();
				isFirstTimeLeave = false;
			}else{
				finish();
			}
			break;
		case R.id.bargainDetail_tvRule://规则
			Dialog dia = new BargainRuleDialog(BargainShareActivity.this);
			dia.getWindow().setGravity(Gravity.CENTER);
			android.view.WindowManager.LayoutParams attributes2 = dia.getWindow().getAttributes();
			// Makes the rule dialog the screen width minus 30dp, centred.
			attributes2.width = dia.getWindow().getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(BargainShareActivity.this, 30);
			dia.getWindow().setAttributes(attributes2);
			dia.show();
			break;
		case R.id.bargainDetail_tvShare://分享
			// The button's current label picks the action. handler sets the first two labels for
			// states "2" and "1"; this class never sets the third label itself.
			String action = tvShare.getText().toString();
			switch (action) {
			case "免费拿更多商品":
				intent.setClass(this, BargainListActivity.class);
				startActivity(intent);
				break;
			case "和好友炫耀一下"://分享
				shareSuccessDialog();
				break;
			case "喊好友砍一刀"://分享
				// Passes the amount cut so far, as text, to the new-bargain dialog.
				showNewBargainDialog(hadBargainMoney +"");
				break;
			}
			break;
		case R.id.bargainDetail_tvBargainOrder://订单
			intent.putExtra("bargain_id", bargain_id);
			intent.setClass(this, BargainOrderDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.bargainDetail_rlTotop:
			svMain.smoothScrollTo(0, 0);
			break;
		}
	}
	
	Handler friendHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Replies that arrive after the activity starts finishing are dropped before any view
			// is touched.
			if (isFinishing()) {
				return;
			}
			hideProgress();
			switch (msg.what) {
			case 1:
				// Advanced before parsing, so the next tap asks for the following page.
				friendPage++;
				List<Map<String, Object>> friends = JsonUtil.GetMapList(msg.obj.toString());
				// A page with fewer than 15 rows is treated as the last one, and the load-more
				// control is hidden.
				if(friends.size() < 15){
					tvLoadMore.setVisibility(View.GONE);
				}
				for (int i = 0; i < friends.size(); i++) {
					View view = View.inflate(BargainShareActivity.this, R.layout.layout_bargain_friend_item, null);
					TextView tvHasBargain = (TextView) view.findViewById(R.id.bargainFri_tvHasBargain);
					TextView tvUserName = (TextView) view.findViewById(R.id.bargainFri_tvUserName);
					ImageView imgUser = (ImageView) view.findViewById(R.id.bargainFri_imgUser);
					TextView tvBargainWord = (TextView) view.findViewById(R.id.bargainFri_tvBargainWord);
					
					if(friends.get(i).containsKey("user_picture")){
						// Appending a random query value gives each load a different URL, so
						// Picasso does not reuse a cached avatar for it.
						Picasso.get().load(ImageUtil.initUrl(friends.get(i).get("user_picture").toString())+"?"+Math.random()).fit().centerCrop()
				        .transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUser);
					}
					if(friends.get(i).containsKey("user_name")){
						tvUserName.setText(friends.get(i).get("user_name").toString());
					}
					if (friends.get(i).containsKey("bargain_money") && friends.get(i).containsKey("bargain_moment")) {
						// Formats the amount to two decimals; for example, 1.5 is shown as 1.50.
						tvHasBargain.setText("砍掉" + new DecimalFormat("0.00").format(Double.parseDouble(friends.get(i).get("bargain_money").toString())) + "元");
						// The phrase depends on the ratio of the cut to goodsPrice and on
						// bargain_moment; see helpWord.
						tvBargainWord.setText(helpWord(friends.get(i).get("bargain_money").toString(), friends.get(i).get("bargain_moment").toString()));
					}
					llFriend.addView(view);
				}
				break;
			case 2:
				String info2 = msg.obj.toString();
				Toast.makeText(BargainShareActivity.this, info2, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
			hideProgress();
			switch (msg.what) {
			case 1:
				Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
				if (map.containsKey("goodsInfo")) {
					Map<String, Object> goodsInfo = JsonUtil.Json2Map(map.get("goodsInfo").toString());
					if (goodsInfo.containsKey("goods_name")) {
						goods_name = goodsInfo.get("goods_name").toString();
						tvGoodsName.setText(goodsInfo.get("goods_name").toString());
					}
					if (goodsInfo.containsKey("bargain_price")) {
						goodsPrice = goodsInfo.get("bargain_price").toString();
						tvBargainPrice.setText("¥" + goodsInfo.get("bargain_price").toString());
					}
					if (goodsInfo.containsKey("goods_img")) {
						goods_img = goodsInfo.get("goods_img").toString();
						Picasso.get().load(ImageUtil.initUrl(goodsInfo.get("goods_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565)
					    .placeholder(R.drawable.default_150).into(imgGoods);
					}
					if (goodsInfo.containsKey("bargain_success_times")) {
						goods_num = goodsInfo.get("bargain_success_times").toString();
						tvGotTime.setText(goodsInfo.get("bargain_success_times").toString()+ "人已0元拿");
					}
				}
				if (map.containsKey("mineBargainInfo")) {//自己帮助别人砍价的次数
					final Map<String, Object> bargainInfo = JsonUtil.Json2Map(map.get("mineBargainInfo").toString());
					if (bargainInfo.containsKey("mycount")) {
						// Stores how many times this user has already helped; shareSuccess and
						// showNewBargainDialog read it.
						hosttime = Integer.parseInt(bargainInfo.get("mycount").toString());
					}
				}
				if (map.containsKey("bargainInfo")) {
					final Map<String, Object> bargainInfo = JsonUtil.Json2Map(map.get("bargainInfo").toString());
					//砍价状态：0参与砍价，1砍价完成，2砍价失败
					if (bargainInfo.containsKey("is_success")) {
						bargainState = bargainInfo.get("is_success").toString();
					}
					if (bargainInfo.containsKey("balance") && bargainInfo.containsKey("hadBargainMoney")) {
						float surplus = Float.parseFloat(bargainInfo.get("balance").toString());
						hadBargainMoney = Float.parseFloat(bargainInfo.get("hadBargainMoney").toString());
						RelativeLayout.LayoutParams params1  = new RelativeLayout.LayoutParams(imgStateTips.getLayoutParams());
						// The marker's x position is the cut share of a 228dp track. With a 684 px
						// track, hadBargainMoney 30 and balance 70 give 684*30/100 = 205 px.
						params1.leftMargin = (int)(UnitUtil.dp2px(BargainShareActivity.this, 228)*hadBargainMoney/(hadBargainMoney+surplus));
						params1.topMargin = UnitUtil.dp2px(BargainShareActivity.this, 6);
						imgStateTips.setLayoutParams(params1);
						
						// The amounts are wrapped in font tags so Html.fromHtml colours them
						// inside the sentence.
						String content = "已砍<font color='#f18200'>"+hadBargainMoney + "</font>元，还差<font color='#f18200'>" + surplus+"</font>元";
						tvBargainInfo.setText(Html.fromHtml(content));
					}
					// Only state "0" keeps the countdown and the default share label. States "2"
					// and "1" replace the label that onClick dispatches on and hide the timer.
					switch (bargainState) {
					case "0":
						// Opens the dialog every time this reply is handled while the bargain is
						// still open, replacing the dialog held in newdialog.
						showNewBargainDialog(hadBargainMoney + "");
						//砍价剩余时间
						if (bargainInfo.containsKey("end_time")) {
							// A background thread drives the countdown so that sleeping never
							// blocks the UI thread.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									final String endTimeStr = bargainInfo.get("end_time").toString();
									// Stops once end_time (seconds) is reached or the activity is
									// finishing or destroyed; no other signal ends this thread.
									while (Long.parseLong(endTimeStr) - System.currentTimeMillis()/1000 > 0) {
										if (isFinishing() || destroyed) {
											break;
										}
										// Each pass queues a redraw on the UI thread; the runnable
										// re-reads the clock, so it shows the time at which it
										// actually runs.
										timeHandler.post(new Runnable() {
											
											@Override
											public void run() {
												// Remaining time is counted in tenths of a second.
												// For example, 37265 gives h=1, m=1265/600=2,
												// s=65/10=6 and tenths=5, which displays as
												// 01:02:06.5.
												Long totalTime = Long.parseLong(endTimeStr)*10-System.currentTimeMillis()/100;
												String h = (int)(totalTime/(10*3600))+"";
												String m = (int)(totalTime%(10*3600)/600)+"";
												String s = (int)(totalTime%600/10)+"";
												String ms = (int)(totalTime%10)+"";
												
												// Pads hours, minutes and seconds below 10 with a
												// leading zero; the tenths digit is always a single
												// digit.
												String timeinfo = "剩余时间:"+ ((int)(totalTime/(10*3600))<10 ? ("0"+h) : h)  + ":"+ ((int)(totalTime%(10*3600)/600)<10 ? ("0"+m) : m) +":"+
													((int)(totalTime%600/10) < 10 ?  ("0"+s) : s) +
													"."+ms;
												tvEndTime.setText(Html.fromHtml(timeinfo));
											}
										});
										try {
											// The 100 ms sleep matches the tenths digit, giving
											// about ten redraws per second.
											Thread.currentThread().sleep(100);
										} catch (InterruptedException e) {
											CrashReport.postCatchedException(e);
										}
									}
									// Runs after the deadline passes or the activity goes away,
									// and hides the timer.
									timeHandler.post(new Runnable() {
										
										@Override
										public void run() {
											tvEndTime.setText(Html.fromHtml("剩余时间:0:0:0.0"));
											tvEndTime.setVisibility(View.GONE);
										}
									});
								}
							}).start();
						}
						break;
					case "2"://已失败
						tvBargainInfo.setText("很遗憾砍价失败，再次发起一次砍价吧。");
						// Changes the share button into a link to the bargain list for a failed
						// bargain.
						tvShare.setText("免费拿更多商品");
						tvEndTime.setVisibility(View.GONE);
						break;
					case "1"://已成功
						tvBargainOrder.setVisibility(View.VISIBLE);
						tvBargainInfo.setText("恭喜你砍价成功，即将为你发货");
						// Changes the share button into the show-off dialog for a successful
						// bargain; the order link is shown as well.
						tvShare.setText("和好友炫耀一下");
						tvEndTime.setVisibility(View.GONE);
					
						break;
					}
					if (bargainInfo.containsKey("bargainPeople")) {
						tvHelpNum.setText("已有"+ bargainInfo.get("bargainPeople").toString()+"名好友使出绝招");
					}
				}
				
				if (map.containsKey("bargainHelperInfo")) {//底下是好友砍价记录
					List<Map<String, Object>> bargainHelperInfo = JsonUtil.GetMapList(map.get("bargainHelperInfo").toString());
					// Uses the same 15-row page size as friendPage, so a short first page hides
					// load-more immediately.
					if(bargainHelperInfo.size() < 15){
						tvLoadMore.setVisibility(View.GONE);
					}
					for (int i = 0; i < bargainHelperInfo.size(); i++) {
						View view = View.inflate(BargainShareActivity.this, R.layout.layout_bargain_friend_item, null);
						TextView tvHasBargain = (TextView) view.findViewById(R.id.bargainFri_tvHasBargain);
						TextView tvUserName = (TextView) view.findViewById(R.id.bargainFri_tvUserName);
						ImageView imgUser = (ImageView) view.findViewById(R.id.bargainFri_imgUser);
						TextView tvBargainWord = (TextView) view.findViewById(R.id.bargainFri_tvBargainWord);
						
						if(bargainHelperInfo.get(i).containsKey("user_picture")){
							Picasso.get().load(ImageUtil.initUrl(bargainHelperInfo.get(i).get("user_picture").toString())+"?"+Math.random()).fit().centerCrop()
					        .transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUser);
						}
						if(bargainHelperInfo.get(i).containsKey("user_name")){
							tvUserName.setText(bargainHelperInfo.get(i).get("user_name").toString());
						}
						if (bargainHelperInfo.get(i).containsKey("bargain_money") && bargainHelperInfo.get(i).containsKey("bargain_moment")) {
							tvHasBargain.setText("砍掉" + new DecimalFormat("0.00").format(Double.parseDouble(bargainHelperInfo.get(i).get("bargain_money").toString())) + "元");
							tvBargainWord.setText(helpWord(bargainHelperInfo.get(i).get("bargain_money").toString(), bargainHelperInfo.get(i).get("bargain_moment").toString()));
						}
						llFriend.addView(view);
					}
				}
				if (map.containsKey("ULikeOrFreeGet")) {//您可能喜欢
					Map<String, Object> resultMap = JsonUtil.Json2Map(map.get("ULikeOrFreeGet").toString());
					if (resultMap.containsKey("guessULike")) {
						final List<Map<String, Object>> guessULikeList = JsonUtil.GetMapList(resultMap.get("guessULike").toString());
						if (guessULikeList.size() > 0) {
							// SimpleAdapter binds goods_name and shop_price by key; getView then
							// fills in the fields the key mapping cannot handle.
							SimpleAdapter adapter = new SimpleAdapter(BargainShareActivity.this, guessULikeList, 
									R.layout.layout_home_hot_goods_item1, new String[]{"goods_name", "shop_price"}, new int[]{R.id.homeHotGoodsItem_tvName, R.id.homeHotGoodsItem_tvGroupPrice}){
								public View getView(final int position, View convertView, android.view.ViewGroup parent) {
									View view = super.getView(position, convertView, parent);
									TextView tvShopPrice = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvShopPrice);//原价
									TextView tvGroupPrice = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);//拼团价
									if(guessULikeList.get(position).containsKey("goods_thumb")){
										RecyclerImageView imgGood = (RecyclerImageView) view.findViewById(R.id.homeHotGoodsItem_imgGood);
										Picasso.get().load(ImageUtil.initUrl(guessULikeList.get(position).get("goods_thumb").toString())).fit()
								        .config(Bitmap.Config.RGB_565).centerCrop().placeholder(R.drawable.default_150).into(imgGood);
									}
									if(guessULikeList.get(position).containsKey("market_price")){
										tvShopPrice.setText("原价:¥"+guessULikeList.get(position).get("market_price").toString());
										// ORs in the strike-through flag so that the paint's
										// existing flags are kept.
										tvShopPrice.getPaint().setFlags(tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
									}
									if(guessULikeList.get(position).containsKey("goods_id")){
										// position is final, so each row's click opens the
										// goods_id captured for that row.
										view.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View clickedView) {
												Intent intent  = new Intent();
												intent.putExtra("goods_id", guessULikeList.get(position).get("goods_id").toString());
												intent.setClass(BargainShareActivity.this, TuanGoodDetailActivity.class);
												startActivity(intent);
											}
										});
									}
									if(guessULikeList.get(position).containsKey("group_buying")){
										tvGroupPrice.setText("拼团价¥"+guessULikeList.get(position).get("group_buying").toString());
									}
									return view;
								}
							};
							gvGoods.setAdapter(adapter);
						}else{
							// With no recommendations, the grid's child views are cleared instead
							// of setting an adapter.
							gvGoods.removeAllViews();
						}
					}
				}
				
				
				break;
			case 2:
				String info2 = msg.obj.toString();
				Toast.makeText(BargainShareActivity.this, info2, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	Handler bargainHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 1:
				Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
				if (map.containsKey("mycount")) {
					// Refreshes the help count after a help_bargain reply, which changes the later
					// hosttime checks.
					hosttime = Integer.parseInt(map.get("mycount").toString());
				}
				if (map.containsKey("myBargainMoney")) {
					// Shows the amount this user just cut in the most recently opened new-bargain
					// dialog.
					newdialog.upTips(map.get("myBargainMoney").toString());
				}
				if (map.containsKey("hadBarg")) {
					hadBargainMoney = Float.parseFloat(map.get("hadBarg").toString());
					RelativeLayout.LayoutParams params1  = new RelativeLayout.LayoutParams(imgStateTips.getLayoutParams());
					// Here the marker is placed against goodsPrice rather than had+balance. For
					// example, on a 684 px track with hadBarg 25 and price 50, leftMargin is 342
					// px.
					params1.leftMargin = (int)(UnitUtil.dp2px(BargainShareActivity.this, 228)*hadBargainMoney/Float.parseFloat(goodsPrice));
					params1.topMargin = UnitUtil.dp2px(BargainShareActivity.this, 6);
					imgStateTips.setLayoutParams(params1);
				}
				break;
			case 2:
				String info2 = msg.obj.toString();
				Toast.makeText(BargainShareActivity.this, info2, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private String helpWord(String money ,String moment){
		String[] sWords = null;
		// Ratio of one helper's cut to the bargain price; a larger share selects a smaller and
		// stronger phrase set. For example, 2.5 of 50 gives 0.05, which picks the second set.
		Double price = Double.parseDouble(money)/Double.parseDouble(goodsPrice);
		if (price > 0.1) {//砍10次完成
			sWords = new String[]{"一起砍价0元拿"};
		}else if(price> 0.03){
			sWords = new String[]{"感情深，刀法稳","看我的青龙偃月刀"};
		}else if(price > 0.01){
			sWords = new String[]{"路见砍价，随手一砍","看我的青龙偃月刀","砍得多，全靠俺的一声吼"};
		}else if(price > 0.005){
			sWords = new String[]{"一刀接一刀，我也砍一刀","路见砍价，随手一砍","砍得多，全靠俺的一声吼"};
		}else if(price > 0.001){
			sWords = new String[]{"一刀接一刀，我也砍一刀","齐心协力，拔刀相助","如果能重来，我要砍得嗨"};
		}else{
			sWords = new String[]{"不好意思，下次多用点力","我还是回家先练练刀法吧","啊，砍价姿势有点歪","看来老夫宝刀已老","如果能重来，我要砍得嗨"};
		}
		Random random = new Random();
		// The index comes from bargain_moment rather than from the Random instance, so the same
		// record gets the same phrase on every reload. For example, moment 1234567 in a two-phrase
		// set picks index 1.
		return sWords[(int)Long.parseLong(moment)%sWords.length];
	}
	
	
	/**
	 * 分享成功弹框
	 */
	private void shareSuccessDialog(){
		Dialog dia = new BargainSuccessShareDialog(this, bargain_id, goods_img);
		// Shows the share-success dialog at the top, the screen width minus 25dp.
		dia.getWindow().setGravity(Gravity.TOP);
		android.view.WindowManager.LayoutParams attributes2 = dia.getWindow().getAttributes();
		attributes2.width = dia.getWindow().getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(this, 25);
		dia.getWindow().setAttributes(attributes2);
		dia.show();
	}
	
	/**
	 * 离开弹框
	 */
	private void showLeaveDialog(){
		// Uses the cached goods image, name and success count, which stay empty strings until
		// handler has filled them.
		Dialog dia = new BargainLeaveDialog(this, goods_img, goods_name, goods_num);
		dia.getWindow().setGravity(Gravity.CENTER);
		android.view.WindowManager.LayoutParams attributes2 = dia.getWindow().getAttributes();
		attributes2.width = dia.getWindow().getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(this, 30);
		dia.getWindow().setAttributes(attributes2);
		dia.show();
	}
	
	private void showNewBargainDialog(String cutPrice){
		newdialog = new BargainNewDialog(this, cutPrice, bargain_id, goods_img);
		newdialog.getWindow().setGravity(Gravity.TOP);
		android.view.WindowManager.LayoutParams attributes2 = newdialog.getWindow().getAttributes();
		attributes2.width = newdialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(this, 25);
		newdialog.getWindow().setAttributes(attributes2);
		newdialog.show();
		
		// For a user who has already helped more than once, the new dialog immediately shows the
		// cut amount in its tips.
		if (hosttime > 1) {
			newdialog.upTips(cutPrice);
		}
	}
}
