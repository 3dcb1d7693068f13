/*
 * Shows one group-buy service order and lets the user act on it. loadData posts an order-detail
 * request, and handler parses the JSON reply into header text, one row per voucher, member
 * avatars, balance info and a countdown. While parsing, handler also builds the JSON string data,
 * which the pay button forwards to the payment screen. Taps go through onClick to other screens,
 * to a cancel request answered by btnHandler, or to a whole-order code request answered by
 * handler2. Both broadcast receivers and pull-to-refresh call loadData again, which first clears
 * the dynamic rows and the refund counters it rebuilds.
 */
package com.valtavex.user.orders;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pub.devrel.easypermissions.EasyPermissions;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.valtavex.user.ActivityCollector;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.ChatListHtmlActivity;
import com.valtavex.user.Global;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.OrderCommentActivity;
import com.valtavex.user.OrderListGoodsActivity;
import com.valtavex.user.OrderListServiceActivity;
import com.valtavex.user.R;
import com.valtavex.user.RefundProgressActivity;
import com.valtavex.user.ServiceApplyRefundActivity;
import com.valtavex.user.ServiceCodeActivity;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.dialog.PreViewDialog;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.payment.PayActivity;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;

/**
 * 拼团服务订单详情
 */
public class ServiceOrderDetailActivity extends BaseActivity implements View.OnClickListener, INaviInfoCallback, EasyPermissions.PermissionCallbacks {
	private TextView tvSaledQty,tvGoodPrice;
	private PtrClassicFrameLayout pcfContent;
	private LinearLayout llContent,llAuditContent,llPinuser,llPinyou,llbox,llpinhide,llPayed;
	private ImageView imgGood,imgKefu,imgCall,imgpz;
	private TextView tvGoodName, tvGoodDesc, tvQty,tvpindetail1,tvpindetail2,
			tvOrderMoney, tvSellerName, tvOrderNo, tvOrderTips,
			tvOrderNoBottom, tvMobile, tvAddress,tvlastnum,tvPayedInfo;
	private Button btToPay, btCancelOrder, btRefund, btRefundState, btEvaluate, btnAudits;
	private WebView webview;
	/**
	 * handlerType is set to "cancelHandler" just before the cancel request so btnHandler can
	 * recognise that reply. goods_id and sellerid stay "" until a reply fills them, and onClick
	 * checks for that. endtime holds the deadline in epoch seconds and is compared with the
	 * current time in CountdownRunnable.
	 */
	private String handlerType = "",order_id = "",goods_id = "", sellerid = "",shopname="",endtime="";
	/**
	 * Stays null until the shop block carries both lat and lng; tapping the address refuses to
	 * navigate while it is null.
	 */
	private LatLng latLng;
	/**
	 * Copy of the order's allstatus; CountdownRunnable reads it on every tick to decide whether to
	 * keep counting.
	 */
	private String allstatus="";
	/**
	 * timeHandler runs timeRunnable on the main thread; onDestroy removes pending callbacks so no
	 * tick touches views after the screen is gone.
	 */
	private Handler timeHandler = new Handler();
	private CountdownRunnable timeRunnable = new CountdownRunnable();
	/**
	 * pinnum is the group size from "people" and pinyounum the number of member avatars. Both feed
	 * the "still missing" figure pinnum - pinyounum - 1.
	 */
	private int pinnum=0,pinyounum=0;
	/**
	 * data is rebuilt on each successful reply. goods_type2 starts as "1" and becomes "3" when the
	 * reply has a pzuser block; both values go to PayActivity.
	 */
	private String data="",goods_type2="1";
	/**
	 * Absolute image URLs pulled from the package HTML by initdesc; passed to the preview dialog
	 * so it can page through every picture.
	 */
	private List<String> webimages = new ArrayList<>();
	/**
	 * unusedCount counts vouchers with return_status "0" and status "1". isReturning is set by any
	 * voucher with status "3" or return_status "1". The refund button is shown only when the count
	 * is positive and nothing is returning.
	 */
	private int unusedCount = 0;//退款判断
	private boolean isReturning = false; //判读是否有退款
	/**
	 * Stays null until ordergoodsmsg carries rec_id; it is forwarded as-is to the refund screen.
	 */
	private String rec_id;


	/**
	 * Requires an order_id extra; without one it toasts and finishes before registering receivers,
	 * which is why onDestroy wraps unregistering in a try. Views are bound before listeners and
	 * loadData because both use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_service_order_detail);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (!intent.hasExtra("order_id")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		this.order_id = intent.getStringExtra("order_id");
		initView();
		initListener();
		loadData();
		initRefresh();
		// brRefresh reloads only for its own order id; brpaysuccess reloads on any pay_success
		// broadcast.
		registerReceiver(brRefresh, new IntentFilter("service_order_detail"));
		registerReceiver(brpaysuccess,new IntentFilter("pay_success"));
	}

	private void initView() {
		tvpindetail2 = (TextView) findViewById(R.id.order_tvpindetail2);
		tvpindetail1 = (TextView) findViewById(R.id.order_tvpindetail1);
		imgKefu = (ImageView) findViewById(R.id.serviceOrderDetail_imgKefu);
		llPinuser = (LinearLayout) findViewById(R.id.serviceOrderDetail_llPinuser);
		llPinyou = (LinearLayout) findViewById(R.id.serviceOrderDetail_llPinyou);
		llbox = (LinearLayout) findViewById(R.id.serviceOrderDetail_llbox);
		tvlastnum = (TextView) findViewById(R.id.serviceOrderDetail_tvlastnum);
		imgpz = (ImageView) findViewById(R.id.serviceOrderDetail_imgpz);
		llpinhide = (LinearLayout) findViewById(R.id.serviceOrderDetail_llpinhide);
		llContent = (LinearLayout) findViewById(R.id.shoppingcartitem_llContent);
		btRefundState = (Button) findViewById(R.id.serviceOrderDetail_btRefundState);
		tvOrderTips = (TextView) findViewById(R.id.serviceOrderDetail_tvOrderTips);
		btRefund = (Button) findViewById(R.id.serviceOrderDetail_btRefund);
		llAuditContent = (LinearLayout) findViewById(R.id.serviceOrderDetail_llAuditContent);
		tvOrderNoBottom = (TextView) findViewById(R.id.serviceOrderDetail_tvOrderNoBottom);
		btCancelOrder = (Button) findViewById(R.id.serviceOrderDetail_btCancelOrder);
		tvOrderMoney = (TextView) findViewById(R.id.serviceOrderDetail_tvOrderMoney);
		tvGoodPrice = (TextView) findViewById(R.id.serviceOrderDetail_tvGoodPrice);
		tvGoodName = (TextView) findViewById(R.id.serviceOrderDetail_tvGoodName);
		tvGoodDesc = (TextView) findViewById(R.id.serviceOrderDetail_tvGoodDesc);
		tvSaledQty = (TextView) findViewById(R.id.serviceOrderDetail_tvSaledQty);
		tvSellerName = (TextView) findViewById(R.id.servicedetail_tvSellerName);
		tvOrderNo = (TextView) findViewById(R.id.serviceOrderDetail_tvOrderNo);
		tvMobile = (TextView) findViewById(R.id.serviceOrderDetail_tvMobile);
		imgGood = (ImageView) findViewById(R.id.serviceOrderDetail_imgGood);
		webview = (WebView) findViewById(R.id.serviceOrderDetail_webview);
		tvAddress = (TextView) findViewById(R.id.serviceDetail_tvAddress);
		tvQty = (TextView) findViewById(R.id.serviceOrderDetail_tvQty);
		imgCall = (ImageView) findViewById(R.id.serviceDetail_imgCall);
		btToPay = (Button) findViewById(R.id.serviceOrderDetail_btToPay);
		btEvaluate = (Button) findViewById(R.id.serviceOrderDetail_btEvaluate);
		btnAudits = (Button) findViewById(R.id.serviceOrderDetail_btnAudits);
		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.serviceOrderDetail_pcfContent);
		llPayed = (LinearLayout) findViewById(R.id.serviceOrderDetail_llPayed);
		tvPayedInfo = (TextView) findViewById(R.id.serviceOrderDetail_tvPayedInfo);
		// Clears any rows present in the layout before the first reply adds voucher rows.
		llAuditContent.removeAllViews();
	}

	private void initListener() {
		btCancelOrder.setOnClickListener(this);
		btToPay.setOnClickListener(this);
		btRefund.setOnClickListener(this);
		btRefundState.setOnClickListener(this);
		btEvaluate.setOnClickListener(this);
		llContent.setOnClickListener(this);
		llPinuser.setOnClickListener(this);
		tvAddress.setOnClickListener(this);
		imgKefu.setOnClickListener(this);
		btnAudits.setOnClickListener(this);
	}

	private void loadData() {
		// handler only appends rows and avatars, so each reload must clear them first or every
		// refresh would duplicate them.
		llAuditContent.removeAllViews();
		llPinyou.removeAllViews();
		llbox.removeAllViews();
		llpinhide.setVisibility(View.GONE);
		//重新加载时重新统计券码状态
		unusedCount = 0;
		isReturning = false;
		// The reply comes back to handler: what 1 carries the JSON body, what 2 a text shown in a
		// toast.
		this.post("type=severorderdetail&order_id="+order_id+"&token="+ Global.token , handler);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
				case 1:
					Map map = JsonUtil.Json2Map(msg.obj.toString());
					// data starts as {"order": { and each present field appends "key": "value",
					// with a trailing comma. The end of the success case strips the last comma and
					// adds }}, so a reply with only shop_name A gives {"order": {"shop_name":
					// "A"}}.
					data="{\"order\": {";



					// A pzuser block shows the group section, switches goods_type2 to "3" and
					// loads that user's avatar. The random query string makes the URL differ on
					// each load, so a cached picture is not reused.
					if(map.containsKey("pzuser")){
						//动态生成拼主
						llpinhide.setVisibility(View.VISIBLE);
						goods_type2="3";
						Map mapuser = JsonUtil.Json2Map(map.get("pzuser").toString());
						if (mapuser.containsKey("user_picture"))
							Picasso.get().load(ImageUtil.initUrl(mapuser.get("user_picture").toString())+"?"+ Math.random()).fit().centerCrop().transform(new ImageCircleTransformUtil())
									.placeholder(R.drawable.default_150_c).into(imgpz);
					}



					if(map.containsKey("ordergoodsshop")) {
						Map mapshop = JsonUtil.Json2Map(map.get("ordergoodsshop").toString());
						if (mapshop.containsKey("address"))
							tvAddress.setText(mapshop.get("address").toString());

						// Both coordinates are needed for navigation; parseDouble throws if either
						// is not a number.
						if (mapshop.containsKey("lat") && mapshop.containsKey("lng"))
							latLng = new LatLng(Double.parseDouble(mapshop.get("lat").toString()),
									Double.parseDouble(mapshop.get("lng").toString()));
						if (mapshop.containsKey("shop_name")) {
							tvSellerName.setText(mapshop.get("shop_name").toString());
							shopname=mapshop.get("shop_name").toString();
							// Only shop_name and goods_name go through jsonEscape; the other
							// values are appended to data as received.
							data=data+"\"shop_name\": \""+jsonEscape(mapshop.get("shop_name").toString())+"\",";
						}
						if (mapshop.containsKey("logo_thumb")) {
							data=data+"\"shop_logo\": \""+mapshop.get("logo_thumb").toString()+"\",";
						}
						// The call listener is attached only when the shop has a mobile. It dials
						// at once if CALL_PHONE is held, otherwise it asks for it and
						// onPermissionsGranted completes the call.
						if (mapshop.containsKey("mobile")) {
							mobile = mapshop.get("mobile").toString();
							imgCall.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (EasyPermissions.hasPermissions(ServiceOrderDetailActivity.this, Manifest.permission.CALL_PHONE)) {
										callPhone();
									} else {
										EasyPermissions.requestPermissions(ServiceOrderDetailActivity.this, "需要拨打电话的权限以在App拨打商家电话", REQUEST_CODE_CALL_PHONE, Manifest.permission.CALL_PHONE);
									}
								}
							});
						}
					}


					if(map.containsKey("ordergoodsmsg")) {
						Map mapgoods = JsonUtil.Json2Map(map.get("ordergoodsmsg").toString());
						if (mapgoods.containsKey("goods_id"))
							goods_id = mapgoods.get("goods_id").toString();
						if (mapgoods.containsKey("sellerid"))
							sellerid = mapgoods.get("sellerid").toString();
                       if(mapgoods.containsKey("rec_id"))
                           rec_id=mapgoods.get("rec_id").toString();
						if (mapgoods.containsKey("goods_name")) {
							tvGoodName.setText(mapgoods.get("goods_name").toString());
							data=data+"\"goods_name\": \""+jsonEscape(mapgoods.get("goods_name").toString())+"\",";
						}
						if (mapgoods.containsKey("goods_number")) {
							tvQty.setText(mapgoods.get("goods_number").toString() + "张");
							// The count is kept as a tag only when more than one voucher was
							// bought; handler2 uses the tag for its label and falls back to the
							// button text without it.
							if(Integer.parseInt(mapgoods.get("goods_number").toString())>1){
								btnAudits.setTag(mapgoods.get("goods_number").toString());
							}
						}
						if (mapgoods.containsKey("goods_brief"))
							tvGoodDesc.setText(mapgoods.get("goods_brief").toString());
						if (mapgoods.containsKey("goods_price")) {
							tvGoodPrice.setText("¥" + mapgoods.get("goods_price").toString());
							data=data+"\"goods_price\": \""+mapgoods.get("goods_price").toString()+"\",";
						}

						if (mapgoods.containsKey("goods_img")) {
							// RGB_565 uses two bytes per pixel instead of four, which lowers
							// memory for the opaque product picture.
							Picasso.get().load(ImageUtil.initUrl(mapgoods.get("goods_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);
							data=data+"\"goods_thumb\": \""+mapgoods.get("goods_img").toString()+"\",";
						}
					}



					// ordergoodsmsg is handled above this block, so tvGoodName already holds this
					// reply's name when each voucher's JSON is started here.
					if (map.containsKey("volume")) {
						List<Map<String, Object>> auditsList = JsonUtil.GetMapList(map.get("volume").toString());
						for (Map<String, Object> item : auditsList) {
							String juandata="{\"name\":\""+tvGoodName.getText().toString()+"\",";
							View view = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_service_order_audit_code_item, null);
							TextView tvAuditCode = (TextView) view.findViewById(R.id.serviceOrderAuditCodeItem_tvAuditCode);
							TextView tvSubOrderState = (TextView) view.findViewById(R.id.serviceOrderAuditCodeItem_tvSubOrderState);
							if (item.containsKey("vouchers_num")) {
								tvAuditCode.setText(item.get("vouchers_num").toString());
								juandata=juandata+"\"num\":\""+item.get("vouchers_num").toString()+"\",";
							}
							// State text and click action are set only when all four keys are
							// present; otherwise the row shows just the voucher number.
							if (item.containsKey("status") && item.containsKey("vouchers_code") && item.containsKey("return_status") && item.containsKey("order_id")) {
								juandata=juandata+"\"code\":\""+item.get("vouchers_code").toString()+"\",";
								// Replaces the trailing comma with a closing brace, for example
								// {"name":"Spa","num":"N1","code":"C1"}, which ServiceCodeActivity
								// receives as "data".
								if(juandata.length()>1)
									juandata=juandata.substring(0,juandata.length()-1)+"}";
								// Each voucher carries its own order_id, shadowing the field; the
								// refund-progress clicks below use this per-voucher id.
								String order_id = item.get("order_id").toString();
								String order_status = item.get("status").toString();
								String return_status = item.get("return_status").toString();

								//0是没有退单，1是申请退单 2是退单成功
								switch (return_status) {
									case "0":
										// With no refund request, status decides the row: "1" is
										// unused and opens its code, "2" is struck through, "3" is
										// struck through and opens refund progress. Other values
										// leave the row without state text or click.
										switch (order_status) {
											case "1":
												unusedCount++;
												tvSubOrderState.setText("待消费");
												// Copied into a local so the listener captures this
												// voucher's string rather than the loop variable
												// that changes each pass.
												String json = juandata;
												view.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent();
														intent.setClass(ServiceOrderDetailActivity.this, ServiceCodeActivity.class).putExtra("data", json);
														startActivity(intent);
													}
												});
												break;
											case "2":
												tvSubOrderState.setText("已消费");
												// ORs the strike-through flag into the existing
												// paint flags so other flags such as anti-aliasing
												// are kept.
												tvAuditCode.getPaint().setFlags(tvAuditCode.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
												break;
											case "3":
												tvSubOrderState.setText("已申请退款");
												tvAuditCode.getPaint().setFlags(tvAuditCode.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
												view.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent();
														intent.setClass(ServiceOrderDetailActivity.this, RefundProgressActivity.class).putExtra("order_id", order_id).putExtra("goodstype","4");
														startActivity(intent);
													}
												});
												isReturning = true;
												break;
										}
										break;
									case "1":
										tvSubOrderState.setText("申请退款");
										tvAuditCode.getPaint().setFlags(tvAuditCode.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
										view.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent();
												intent.setClass(ServiceOrderDetailActivity.this, RefundProgressActivity.class).putExtra("order_id", order_id).putExtra("goodstype","4");
												startActivity(intent);
											}
										});
										isReturning = true;
										break;
									case "2":
										tvSubOrderState.setText("退款成功");
										tvAuditCode.getPaint().setFlags(tvAuditCode.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
										view.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent();
												intent.setClass(ServiceOrderDetailActivity.this, RefundProgressActivity.class).putExtra("order_id", order_id).putExtra("goodstype","4");
												startActivity(intent);
											}
										});
										break;
								}
							}
							llAuditContent.addView(view);
						}
					}

					// Example: two vouchers with status "1" and one with "2", none returning,
					// gives unusedCount 2 and a visible button. One voucher with return_status "1"
					// hides it regardless of the count.
					if (isReturning || unusedCount <= 0) {
						btRefund.setVisibility(View.GONE);
					} else {
						btRefund.setVisibility(View.VISIBLE);
					}


					if(map.containsKey("godosnumber")){
						tvSaledQty.setText("已售："+map.get("godosnumber").toString());
					}

					if(map.containsKey("package")){
						String desc = map.get("package").toString();//拼接数据
						// initdesc reads the raw HTML before the host is prefixed, so its own URL
						// building through ImageUtil.initUrl applies.
						initdesc(desc);
						// Prefixes Global.urlHost to relative image paths, with and without a
						// space after the slash. The first replacement leaves "/ images", so the
						// second one does not touch those paths again.
						String des1 = desc.replaceAll("/ images", Global.urlHost + "/ images");
						String des2 = des1.replaceAll("/images", Global.urlHost + "/images");
						webview.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + des2, "text/html", "UTF-8", null);
						// JavaScript and the imagelistener bridge are needed by the two scripts
						// injected in onPageFinished.
						webview.getSettings().setJavaScriptEnabled(true);
						webview.addJavascriptInterface(new ShowImagesInterface(), "imagelistener");
						webview.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								// Runs after the page loads: the first script stretches every img
								// to full width with automatic height, the second makes each img
								// call imagelistener.openImage with its own src when tapped.
								webview.loadUrl("javascript:(function(){" +
										"var objs = document.getElementsByTagName('img');" +
										"for(var i=0;i<objs.length;i++)" +
										"{"
										+ "var img = objs[i];"
										+ "img.style.width = '100%'; img.style.height = 'auto';"
										+ "}" +
										"})()");
								webview.loadUrl("javascript:(function(){" +
										"var objs = document.getElementsByTagName(" +
										"'img'); " +
										"for(var i=0;i<objs.length;i++)" +
										"{"
										+ "objs[i].onclick=function()" +
										"{"
										+ "window.imagelistener.openImage(this.src);" +
										"}" +
										"}" +
										"})()");
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView webView, String url) {
								webView.getContext().getResources();
								webView.loadUrl(url);
								return true;
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								super.onPageStarted(view, url, favicon);
							}

						});
					}
					// The order-level mobile is only displayed; calls use the shop mobile captured
					// above.
					if (map.containsKey("mobile"))
						tvMobile.setText(map.get("mobile").toString());
					if(map.containsKey("orderinformation")){
						Map mapinfo = JsonUtil.Json2Map(map.get("orderinformation").toString());
						if (mapinfo.containsKey("order_sn")) {
							tvOrderNo.setText(mapinfo.get("order_sn").toString());
							tvOrderNoBottom.setText(mapinfo.get("order_sn").toString());
							data=data+"\"order_sn\": \""+mapinfo.get("order_sn").toString()+"\",";
						}
						if (mapinfo.containsKey("all_ststus"))
							tvOrderTips.setText("拼单状态："+mapinfo.get("all_ststus").toString());
						// This runs after the voucher loop, so its visibility changes win over the
						// refund rule above; status "17", for example, hides the refund button
						// even with unused vouchers.
						if (mapinfo.containsKey("allstatus"))
							initallstatus(mapinfo.get("allstatus").toString());
						if(mapinfo.containsKey("order_amount")){
							// The order amount is sent to the payment screen under the name
							// total_fee.
							data=data+"\"total_fee\": \""+mapinfo.get("order_amount").toString()+"\",";
						}
						if(mapinfo.containsKey("goods_amount")){
							data=data+"\"goods_amount\": \""+mapinfo.get("goods_amount").toString()+"\",";
							if (mapinfo.containsKey("goods_amount"))
								tvOrderMoney.setText(mapinfo.get("goods_amount").toString());
						}
						if(mapinfo.containsKey("order_id")){
							data=data+"\"order_id\": \""+mapinfo.get("order_id").toString()+"\",";
						}
						if(mapinfo.containsKey("people")){
							// parseInt throws if people is not a whole number.
							pinnum=Integer.parseInt(mapinfo.get("people").toString());
						}
						if(mapinfo.containsKey("allstatus")){
							// Stored before the data_pay_time check below, so the first countdown
							// tick already sees this reply's status.
							allstatus=mapinfo.get("allstatus").toString();
						}
					}


					if(map.containsKey("data_pay_time")){
						endtime=map.get("data_pay_time").toString();
						// Delay 0 runs the first tick at once; the runnable then reschedules
						// itself while it is still counting.
						timeHandler.postDelayed(timeRunnable, 0);
					}

					if(map.containsKey("pinyou")){
						//动态生成拼友
						List<Map<String, Object>> auditsList = JsonUtil.GetMapList(map.get("pinyou").toString());
						// Stored because both the placeholder loop and the countdown subtract it
						// from pinnum.
						pinyounum=auditsList.size();
						for(int i=0;i<pinyounum;i++){
							View view = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_pin_userimg, null);
							ImageView imgPz = (ImageView) view.findViewById(R.id.pin_imgUser);
							if (auditsList.get(i).containsKey("user_picture"))
								Picasso.get().load(ImageUtil.initUrl(auditsList.get(i).get("user_picture").toString())).fit().centerCrop().transform(new ImageCircleTransformUtil())
										.placeholder(R.drawable.default_150_c).into(imgPz);
							llPinyou.addView(view);
						}
					}

					//显示余额情况
					if (map.containsKey("balance")) {
						double balance = Double.parseDouble(map.get("balance").toString());

						// The paid-info row appears only for a positive balance. For 12.5 it reads
						// 余额￥12.5, and online_pay_desc is appended only when online_pay is also
						// positive.
						if (balance > 0) {
							llPayed.setVisibility(View.VISIBLE);
							String balanceStr = "余额￥" + balance;
							if (map.containsKey("online_pay")) {
								double onlinePay = Double.parseDouble(map.get("online_pay").toString());
								if (onlinePay > 0) {
									balanceStr += (map.get("online_pay_desc"));
								}
							}
							tvPayedInfo.setText(balanceStr);
						} else {
							llPayed.setVisibility(View.GONE);
						}
					} else {
						llPayed.setVisibility(View.GONE);
					}

					//为尚缺的拼友生成占位
					for(int i=0;i<pinnum-pinyounum-1;i++){
						View view = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_order_question, null);
						llbox.addView(view);
					}
					// Strips the trailing comma left by the last appended field before closing
					// both objects.
					data=data.substring(0,data.length()-1);
					data=data+"}}";
					break;
				case 2:
					Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	//广播
	BroadcastReceiver brRefresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.hasExtra("order_id")) {
				Toast.makeText(context, "参数错误!", Toast.LENGTH_SHORT).show();
				return;
			}
			String order_id = intent.getStringExtra("order_id");
			if (order_id.equals(ServiceOrderDetailActivity.this.order_id)) {
				loadData();
			}
		}
	};

	//支付成功广播
	BroadcastReceiver brpaysuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown chain so it cannot update views after destruction. The try absorbs
		// the unregister failure Android raises when onCreate finished early without registering.
		timeHandler.removeCallbacks(timeRunnable);
		try {
			unregisterReceiver(brRefresh);
			unregisterReceiver(brpaysuccess);
		} catch (Exception ex) {
		}
	}

	/**
	 * Exposed to page scripts as imagelistener. Android calls such methods off the main thread,
	 * which is why showPreViewDialog switches to the UI thread.
	 */
	public class ShowImagesInterface {
		public ShowImagesInterface() {

		}

		@JavascriptInterface
		public void openImage(String img) {
			showPreViewDialog(img, webimages);
		}
	}

	/**
	 * 初始化下拉刷新控件
	 */
	private void initRefresh() {
		// The refresh waits one second, reloads, and ends the spinner at once, without waiting for
		// the reply. checkCanDoRefresh uses the library's default test, so a pull only starts when
		// the content is scrolled to its top.
		pcfContent.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadData();
						pcfContent.refreshComplete();
					}
				}, 1000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// One Intent is created up front and each case fills in its own target and extras.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.serviceDetail_tvAddress:
				if(latLng == null) {
					Toast.makeText(this, "未获取商铺经纬度", Toast.LENGTH_SHORT).show();
					return;
				}
				// Goes through checkPermission, which either navigates at once or asks for
				// location and resumes in onPermissionsGranted.
				checkPermission();
				break;
			case R.id.shoppingcartitem_llContent:
				if (goods_id.equals("")) {
					Toast.makeText(this, "商品信息未加载", Toast.LENGTH_SHORT).show();
					return;
				}
				intent.setClass(this, ServiceDetailActivity.class)
						.putExtra("goods_id", goods_id);
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_imgKefu:
				if (sellerid.equals("")) {
					Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show();
					return;
				}
				intent.setClass(this, ChatListHtmlActivity.class)
						.putExtra("chattype", "1")
						.putExtra("sender", sellerid);
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_llPinuser:
				intent.setClass(this, InvitePinActivity.class)
						.putExtra("order_id", order_id);
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_btnAudits:
				// The reply goes to handler2, which opens the code screen for the whole order.
				loadMainOrderAuditCode();
				break;
			case R.id.serviceOrderDetail_btToPay:
				// Forwards the JSON string built by handler; before the first successful reply
				// this is still the empty string.
				intent.putExtra("data", data);
				intent.putExtra("orderType", "service");
				intent.putExtra("goods_type2", goods_type2);
				intent.setClass(this, PayActivity.class);
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_btEvaluate:
				if (order_id.equals("") || goods_id.equals("")) {
					Toast.makeText(this, "必要参数未获取", Toast.LENGTH_SHORT).show();
					return;
				}
				intent.setClass(this, OrderCommentActivity.class)
						.putExtra("order_id", order_id)
						.putExtra("goods_id", goods_id)
						.putExtra("goodstype","4");
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_btRefund:
				// The refund screen receives the order, rec_id, the order number shown on screen
				// and the unused voucher count as a string under "wuc".
				intent.putExtra("order_id", order_id);
				intent.putExtra("rec_id", rec_id);
				intent.putExtra("order_sn", tvOrderNo.getText().toString());
				intent.putExtra("wuc",""+unusedCount);
				intent.setClass(this, ServiceApplyRefundActivity.class);
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_btRefundState:
				intent.setClass(this, RefundProgressActivity.class)
						.putExtra("order_id", order_id)
						.putExtra("goodstype","4");
				startActivity(intent);
				break;
			case R.id.serviceOrderDetail_btCancelOrder:

				// Cancelling needs confirmation. handlerType is set before posting so btnHandler
				// treats the reply as a cancellation, and the dialog cannot be dismissed by
				// touching outside it.
				ConfirmDialog dialog = new ConfirmDialog(this, new Callback() {
					@Override
					public void callbackOk() {
						handlerType = "cancelHandler";
						post("token=" + Global.token + "&type=ordercancel&order_id="+order_id, btnHandler);
					}
					@Override
					public void callbackCancel() {}
				});
				dialog.setContext("确定要删除?");
				dialog.setCancelable(false);
				dialog.show();
				break;
		}
	}

	private void callPhone() {
		// ACTION_CALL dials directly and needs CALL_PHONE, so callers check or request that
		// permission before reaching this method.
		if ("".equals(mobile)) {
			Toast.makeText(this, "电话号码为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
		startActivity(intent);
	}

	private static String jsonEscape(String s) {
		// Backslashes are escaped before quotes; in the other order the backslash added before
		// each quote would be doubled again. Example: a"b\c becomes a\"b\\c.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	Handler btnHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
				case 1:
					// After a successful cancel, open order lists are told to reload only if one
					// exists, the mine page is notified through EventBus, and this screen closes.
					if (handlerType.equals("cancelHandler")) {
						Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
							sendBroadcast(new Intent("order_list_fragment_reload"));
						}
						//通知我的页面刷新
						EventBus.getDefault().post(new MineNotify());
						finish();
					}
					break;
				case 2:
					Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// The request code tells which action was waiting: 1000 resumes the phone call, 1001
		// resumes navigation.
		if (requestCode == REQUEST_CODE_CALL_PHONE) {
			callPhone();
		} else if (requestCode == REQUEST_CODE_LOCATION) {
			goNaviPage();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (requestCode == REQUEST_CODE_CALL_PHONE) {
			// The settings hint appears only when the user chose never to be asked again; an
			// ordinary denial is silent.
			if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
				Toast.makeText(this, "请在设置中打开“电话”权限", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CODE_LOCATION) {
			if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
				Toast.makeText(this, "请在设置中打开“定位信息”权限", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * mobile is the shop number captured from the reply; callPhone refuses to dial while it is
	 * still "".
	 */
	private int REQUEST_CODE_CALL_PHONE = 1000, REQUEST_CODE_LOCATION = 1001;
	private String mobile="";
	private void checkPermission() {
		// Both coarse and fine location must be held before navigation starts.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
			goNaviPage();
		} else {
			EasyPermissions.requestPermissions(this, "需要位置信息权限以在App中导航", REQUEST_CODE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

	private void goNaviPage() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, it opens the system location settings and returns, so the user must tap
		// the address again after enabling it.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			return;
		}

		//打开高德导航路线页面
		AmapNaviPage.getInstance().showRouteActivity(this, new AmapNaviParams(null, null, new Poi(shopname, latLng, ""), AmapNaviType.DRIVER), this);
	}

	private void initallstatus(String allstatus){
		// Only these three buttons are reset on each call, so a reload does not keep a pay or
		// cancel button from an earlier status. Codes not listed below leave all three hidden.
		btnAudits.setVisibility(View.GONE);
		btCancelOrder.setVisibility(View.GONE);
		btToPay.setVisibility(View.GONE);
		switch (allstatus){
			case "1":
				btCancelOrder.setVisibility(View.VISIBLE);
				btToPay.setVisibility(View.VISIBLE);
				llpinhide.setVisibility(View.GONE);
				break;
			case "2":
				llpinhide.setVisibility(View.GONE);
				break;
			case "3":
				llpinhide.setVisibility(View.GONE);
				break;
			case "5":
				tvlastnum.setText("拼单中");
				break;
			case "6":
				tvlastnum.setText("拼单失败");
				break;
			case "7":
				tvlastnum.setText("拼单成功");
				break;
			case "11":
				btEvaluate.setVisibility(View.VISIBLE);
				break;
			case "13":
				btRefundState.setVisibility(View.VISIBLE);
				break;
			case "14":
				btRefundState.setVisibility(View.VISIBLE);
				break;
			case "15":
				btRefundState.setVisibility(View.VISIBLE);
				break;
			case "16":
				btCancelOrder.setVisibility(View.GONE);
				btToPay.setVisibility(View.GONE);
				btnAudits.setVisibility(View.VISIBLE);
				break;
			case "17":
				// This status also hides the refund button, overriding the voucher-based rule
				// applied earlier in handler.
				btEvaluate.setVisibility(View.VISIBLE);
				btRefund.setVisibility(View.GONE);
				break;
		}
	}

	class CountdownRunnable implements Runnable {
		@Override
		public void run() {
			// Current time in epoch seconds, the same unit as endtime.
			long enterprise_ts = System.currentTimeMillis() / 1000;
			switch (allstatus) {
				case "5":
					// Remaining seconds decide the display. Example: 3725 gives hour 3725 / 3600 =
					// 1, min (3725 % 3600) / 60 = 2, second 3725 % 60 = 5, shown zero-padded as
					// 01:02:05.
					if (Integer.parseInt(String.valueOf(new Long(endtime).longValue() - enterprise_ts)) > 0) {
						//"拼单中，还差<font color='#FF0000'>8</font>人，剩余<font color='#FF0000'>23</font>:<font color='#FF0000'>33</font>:<font color='#FF0000'>12</font>"
						int st = Integer.parseInt(String.valueOf(new Long(endtime).longValue() - enterprise_ts));
						int hour = st / (60 * 60);
						String shour = hour + "";
						int min = (st % (60 * 60)) / 60;
						String smin = min + "";
						int second = st % 60;
						String sec = second + "";
						if (hour < 10) {
							shour = "0" + hour;
						}
						if (min < 10) {
							smin = "0" + min;
						}
						if (second < 10) {
							sec = "0" + second;
						}
						// Same missing-member formula as the placeholder loop, so the text and the
						// placeholder count agree.
						String pinnum=(ServiceOrderDetailActivity.this.pinnum-pinyounum-1)+"";
						String test="拼单中，还差<font color='#FF0000'>" + pinnum + "</font>人，剩余<font color='#FF0000'>" + shour + "</font>:<font color='#FF0000'>" + smin + "</font>:<font color='#FF0000'>" + sec + "</font>";
						tvlastnum.setText(Html.fromHtml(test));
						// Swaps the two group detail texts once, on the first tick that still has
						// time left.
						if(tvpindetail2.getVisibility() != View.VISIBLE){
							tvpindetail2.setVisibility(View.VISIBLE);
							tvpindetail1.setVisibility(View.GONE);
						}
						// Reschedules itself one second later; the chain stops when time runs out
						// or allstatus is no longer "5".
						timeHandler.postDelayed(timeRunnable, 1000);
					} else {
						tvlastnum.setText("拼单失败");
					}
					break;
				case "6":
					tvlastnum.setText("拼单失败");
					break;
				case "7":
					tvlastnum.setText("拼单成功");
					break;
				default:
					tvlastnum.setText("拼单成功");
					break;
			}
		}
	}

	/**
	 * 解析描述中的图片
	 */
	private void initdesc(String desc){
		// Builds a JSON array as text. Each chunk after "src=" that contains .jpg or .png is cut
		// from index 1, skipping the opening quote, up to the extension, passed through
		// ImageUtil.initUrl and given the extension back. For example "/images/a.jpg" becomes
		// initUrl("/images/a") + ".jpg".
		String images ="[";
		for(String k : desc.split("src=")){
			if(k.contains(".jpg")){
				String j=k.substring(1,k.indexOf(".jpg"));
				images+= "\"" + ImageUtil.initUrl(j) + ".jpg\",";
			}
			if(k.contains(".png")){
				String j=k.substring(1,k.indexOf(".png"));
				images+= "\"" + ImageUtil.initUrl(j) + ".png\",";
			}
		}
		// Removes the trailing comma once at least one URL was added; with none the text is just
		// "[" and becomes "[]".
		if(images.length()>3){
			images = images.substring(0,images.length()-1);
		}
		images+="]";
		webimages = JsonUtil.getList(images);

	}

	//请求主订单核销码
	private void loadMainOrderAuditCode() {
		// Uses the order number shown on screen, so it only works after a reply has filled
		// tvOrderNo.
		this.post("type=serviceMainOrderQrCode&order_sn=" + tvOrderNo.getText().toString(), handler2);
	}

	Handler handler2=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			hideProgress();
			// A failure reply is shown as a toast. A success opens the code screen only when it
			// contains qrCode.
			if (msg.what == 2) {
				Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			Map resultMap = JsonUtil.Json2Map(msg.obj.toString());
			if (resultMap.containsKey("qrCode")) {
				Map map = new HashMap();
				// The label is the product name plus the quantity, for example name Spa with tag
				// "3" gives Spa(3张). Without a tag it uses the button text.
				map.put("name", tvGoodName.getText().toString()+"("+(btnAudits.getTag() != null ? btnAudits.getTag().toString() : btnAudits.getText().toString())+"张)");
				map.put("num", resultMap.get("orderSn").toString());
				map.put("code",resultMap.get("qrCode").toString());
				Intent intent = new Intent();
				intent.putExtra("data", JsonUtil.obj2JsonString(map));
				intent.setClass(ServiceOrderDetailActivity.this, ServiceCodeActivity.class);
				ServiceOrderDetailActivity.this.startActivity(intent);
			}
		}
	};

	private void showPreViewDialog(final String currentPath, final List<String> paths) {
		// Runs on the UI thread because the JavaScript bridge calls in from another thread. The
		// dialog is sized to the full display and opened on the tapped image within the whole
		// image list.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dlg = new PreViewDialog(ServiceOrderDetailActivity.this, currentPath, paths);
				dlg.getWindow().setGravity(Gravity.CENTER);
				Window window = dlg.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
				lp.height = window.getWindowManager().getDefaultDisplay().getHeight();
				dlg.getWindow().setAttributes(lp);
				dlg.show();
			}
		});
	}

	/**
	 * This and the other navigation callbacks from INaviInfoCallback are left empty, so route and
	 * navigation events cause no action on this screen.
	 */
	@Override
	public void onCalculateRouteSuccess(int[] ints) {

	}

	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onStartNavi(int i) {

	}

	@Override
	public void onCalculateRouteFailure(int i) {

	}

	@Override
	public void onReCalculateRoute(int i) {

	}

	@Override
	public void onArrivedWayPoint(int i) {

	}

	@Override
	public void onGetNavigationText(String s) {

	}

	@Override
	public void onStopSpeaking() {

	}

	@Override
	public void onExitPage(int i) {

	}

	@Override
	public void onStrategyChanged(int i) {

	}

	@Override
	public void onArriveDestination(boolean b) {

	}

	/**
	 * These view getters return null, so no custom view is supplied to the navigation page.
	 */
	@Override
	public View getCustomNaviBottomView() {
		return null;
	}

	@Override
	public View getCustomNaviView() {
		return null;
	}

	@Override
	public View getCustomMiddleView() {
		return null;
	}

	@Override
	public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

	}

	@Override
	public void onNaviDirectionChanged(int i) {

	}

	@Override
	public void onDayAndNightModeChanged(int i) {

	}

	@Override
	public void onBroadcastModeChanged(int i) {

	}

	@Override
	public void onScaleAutoChanged(boolean b) {

	}

	@Override
	public void onMapTypeChanged(int i) {

	}
}
