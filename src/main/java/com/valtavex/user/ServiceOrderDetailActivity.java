/*
 * Shows one service order, fetched from the server using the order id in the launching intent, and
 * offers actions that depend on the order's state. onCreate reads order_id, finds the views,
 * attaches click handling, calls loadDetail and registers two broadcast receivers that both call
 * loadDetail again. loadDetail clears the dynamic rows and sends a request whose reply reaches
 * detailHandler. detailHandler fills the views and stores goodsId, recId, shopLatLng, shopName,
 * peopleCount, pinyouCount, orderStatus and payTime for the click handlers and the countdown. It
 * also assembles payData, a JSON string handed to PayActivity, while updateStatusVisibility picks
 * the action buttons and CountdownTask re-posts itself each second for a group order in status
 * "5".
 */
package com.valtavex.user;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.listener.ConfirmCallback;
import com.valtavex.user.util.CircleTransform;
import com.valtavex.user.util.ImageUrlUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;
import java.util.Map;

/**
 * Implements INaviInfoCallback so the activity itself can be passed as the callback when the shop
 * route page is opened from the address click.
 */
public class ServiceOrderDetailActivity extends BaseActivity implements View.OnClickListener, INaviInfoCallback {
    private TextView orderMoney, goodsNumber, mobile, orderSn, goodsName, goodsBrief,
            goodsPrice, saledQty, orderSnBottom, finishedText,orderTips,lastNum;
    private Button cancelButton, payButton,refundButton,refundStateButton,evaluateButton;
    private LinearLayout goodsContent,pinHide,pinyouLayout,boxLayout,pinUserLayout;
    private RelativeLayout handleLayout;
    private ImageView goodsImage,pzImage;
    private WebView webView;
    private TextView streetDesc, address, shopNameView;
    private ImageView callImage;
    /**
     * pendingAction is set to "cancelHandler" just before the cancel request, and
     * cancelResultHandler reloads only when it matches; recId stays null until a detail reply
     * carries rec_id.
     */
    private String pendingAction = "", orderId = "", goodsId = "", recId;
    /**
     * payTime holds data_pay_time, which CountdownTask compares with System.currentTimeMillis() /
     * 1000, so it is read as epoch seconds; orderStatus is a copy of allstatus that decides
     * whether the countdown shows.
     */
    private String payTime = "",orderStatus="";
    /**
     * Created while the activity is constructed on the main thread, so CountdownTask runs on the
     * main looper and may update views directly.
     */
    private Handler timerHandler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();
    /**
     * Both counts feed the "people still missing" figure peopleCount - pinyouCount - 1; for
     * example 5 people with 2 partners gives 2 missing, and the same number of empty slots is
     * drawn.
     */
    private int peopleCount = 0,pinyouCount=0;//拼团总人数，拼友数
    /**
     * payGoodsType is passed to PayActivity as goods_type2; it becomes "3" once a detail reply
     * contains pzuser.
     */
    private String payData = "",payGoodsType="1";//用于给支付传值(拼的话普通商品为3)
    private String shopName = "";
    /**
     * Null until a reply carries both lat and lng; the address click refuses to navigate while it
     * is null.
     */
    private LatLng shopLatLng;
    private LinearLayout auditContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_service_order_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without order_id the activity closes before any view lookup, request or receiver
        // registration happens.
        if (!intent.hasExtra("order_id")) {
            Toast.makeText(this,"", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        orderId = intent.getStringExtra("order_id");
        initViews();
        bindListeners();
        loadDetail();
        // orderReceiver reloads only for "service_order_detail" broadcasts naming this order id;
        // payReceiver reloads on every "pay_success" broadcast.
        registerReceiver(orderReceiver, new IntentFilter("service_order_detail"));
        registerReceiver(payReceiver, new IntentFilter("pay_success"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued countdown so CountdownTask does not touch views after the activity is
        // destroyed.
        timerHandler.removeCallbacks(countdownTask);
        try {
            // Without order_id onCreate returned before registering, and unregisterReceiver
            // throws IllegalArgumentException.
            unregisterReceiver(orderReceiver);
            unregisterReceiver(payReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Only looks views up; it must run before bindListeners and loadDetail, which dereference
     * these fields.
     */
    private void initViews(){
        pinUserLayout=findViewById(R.id.serviceOrderDetail_llPinuser);
        pinyouLayout=findViewById(R.id.serviceOrderDetail_llPinyou);
        boxLayout=findViewById(R.id.serviceOrderDetail_llbox);
        lastNum=findViewById(R.id.serviceOrderDetail_tvlastnum);
        pzImage=findViewById(R.id.serviceOrderDetail_imgpz);
        pinHide=findViewById(R.id.serviceOrderDetail_llpinhide);
        goodsContent=findViewById(R.id.shoppingcartitem_llContent);
        refundStateButton=findViewById(R.id.serviceOrderDetail_btRefundState);
        orderTips=findViewById(R.id.serviceOrderDetail_tvOrderTips);
        refundButton=findViewById(R.id.serviceOrderDetail_btRefund);
        handleLayout=findViewById(R.id.serviceOrderDetail_rlhandle);
        auditContentLayout=findViewById(R.id.serviceOrderDetail_llAuditContent);
        orderSnBottom=findViewById(R.id.serviceOrderDetail_tvOrderNoBottom);
        cancelButton=findViewById(R.id.serviceOrderDetail_btCancelOrder);
        orderMoney=findViewById(R.id.serviceOrderDetail_tvOrderMoney);
        goodsPrice=findViewById(R.id.serviceOrderDetail_tvGoodPrice);
        finishedText=findViewById(R.id.serviceOrderDetail_tvFinished);
        goodsName=findViewById(R.id.serviceOrderDetail_tvGoodName);
        goodsBrief=findViewById(R.id.serviceOrderDetail_tvGoodDesc);
        saledQty=findViewById(R.id.serviceOrderDetail_tvSaledQty);
        shopNameView=findViewById(R.id.servicedetail_tvSellerName);
        orderSn=findViewById(R.id.serviceOrderDetail_tvOrderNo);
        mobile=findViewById(R.id.serviceOrderDetail_tvMobile);
        goodsImage=findViewById(R.id.serviceOrderDetail_imgGood);
        webView=findViewById(R.id.serviceOrderDetail_webview);
        address=findViewById(R.id.serviceDetail_tvAddress);
        streetDesc=findViewById(R.id.serviceOrderDetail_tvNews);
        goodsNumber=findViewById(R.id.serviceOrderDetail_tvQty);
        callImage=findViewById(R.id.serviceDetail_imgCall);
        payButton=findViewById(R.id.serviceOrderDetail_btToPay);
        evaluateButton=findViewById(R.id.serviceOrderDetail_btEvaluate);

        // Voucher rows are added dynamically by detailHandler, so the container starts empty.
        auditContentLayout.removeAllViews();
    }



    @Override
    public void onClick(View v) {
        // One fresh Intent is shared by every branch; each branch fills only the extras and target
        // class it needs.
        Intent intent = new Intent();
        switch (v.getId()) {
            // Navigation to the shop needs the coordinates, all permissions from
            // checkLocationPermissions and an enabled GPS provider; with GPS off the user is sent
            // to the location settings screen instead.
            case R.id.serviceDetail_tvAddress:
                if (shopLatLng == null) {
                    Toast.makeText(this, "未获取商铺经纬度", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Returns false after asking for whatever is missing, so the user has to tap the
                // address again once the permissions are granted.
                if (!checkLocationPermissions())
                    return;
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gps) {
                    Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return;
                }
                // Only the end point is given: the start and waypoints are passed as null, the
                // route uses driving mode and this activity receives the callbacks.
                Poi endPoint = new Poi(shopName, shopLatLng, "");

                AmapNaviPage.getInstance().showRouteActivity(this,
                        new AmapNaviParams(null, null, endPoint, AmapNaviType.DRIVER), this);
                break;
            case R.id.serviceOrderDetail_btCancelOrder:
                // The cancel request is sent only from onConfirm, and the dialog cannot be
                // dismissed by tapping outside it; the reply arrives in cancelResultHandler.
                ConfirmDialog confirmOrderDialog = new ConfirmDialog(ServiceOrderDetailActivity.this, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        pendingAction = "cancelHandler";
                        sendRequest("token=" + AppConfig.token + "&type=ordercancel&order_id=" + orderId,
                                cancelResultHandler);
                    }
                });
                confirmOrderDialog.setMessage("");
                confirmOrderDialog.setCancelable(false);
                confirmOrderDialog.show();
                break;
            case R.id.serviceOrderDetail_btToPay:
                // payData is whatever the last detail reply assembled, or the initial empty string
                // if no reply has arrived yet.
                intent.putExtra("data", payData);
                intent.putExtra("orderType", "service");
                intent.putExtra("goods_type2", payGoodsType);
                intent.setClass(this, PayActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceOrderDetail_btRefund:
                intent.putExtra("order_id", orderId);
                intent.putExtra("rec_id", recId);
                // The order number is read back from the displayed text, so it is empty until a
                // reply set order_sn; recId may still be null at that point.
                intent.putExtra("order_sn", orderSn.getText().toString());
                intent.setClass(this, ServiceApplyRefundActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceOrderDetail_btRefundState:
                intent.putExtra("order_id",orderId);
                intent.setClass(this,RefundProgressActivity.class);
                startActivity(intent);
                break;
            case R.id.shoppingcartitem_llContent:
                // goodsId is filled only from ordergoodsmsg in a detail reply, so this guard
                // blocks the tap until one has arrived.
                if (goodsId.equals("")) {
                    Toast.makeText(this,"", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("goods_id", goodsId);
                intent.setClass(this, ServiceDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceOrderDetail_btEvaluate:
                // Evaluation needs both ids; the goodstype extra is fixed at "4" for this screen.
                if (orderId.equals("") || goodsId.equals("")) {
                    Toast.makeText(this,"必要参数未获取",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("order_id", orderId);
                intent.putExtra("goods_id", goodsId);
                intent.putExtra("goodstype","4");
                intent.setClass(this, OrderCommentActivity.class);
                startActivity(intent);
                break;
            case R.id.serviceOrderDetail_llPinuser:
                intent.putExtra("order_id",orderId);
                intent.setClass(this,InvitePinActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The call icon and the voucher rows get their listeners in detailHandler instead, because
     * they depend on reply data.
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        refundButton.setOnClickListener(this);
        refundStateButton.setOnClickListener(this);
        evaluateButton.setOnClickListener(this);
        goodsContent.setOnClickListener(this);
        pinUserLayout.setOnClickListener(this);
        address.setOnClickListener(this);
    }

    BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without order_id is logged and ignored; one for another order id causes
            // no reload.
            if (!intent.hasExtra("order_id")) {
                Log.e("", "未传入必要的参数");
                return;
            }
            if (intent.getStringExtra("order_id").equals(orderId)) {
                loadDetail();
            }
        }
    };

    /**
     * 支付成功后重新加载订单详情
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {

        // Reloads on any pay_success broadcast without checking which order was paid.
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDetail();
        }

    };

    private void loadDetail() {
        // Clearing the voucher rows, partner avatars and empty slots first keeps a reload from
        // duplicating them; the group block stays hidden unless the new reply has pzuser.
        auditContentLayout.removeAllViews();
        pinyouLayout.removeAllViews();
        boxLayout.removeAllViews();
        pinHide.setVisibility(View.GONE);
        sendRequest("token=" + AppConfig.token + "&order_id=" + orderId + "&type=severorderdetail", detailHandler);
    }

    /**
     * msg.what 1 means success and 2 means a failure whose message is shown; the progress
     * indicator is hidden for every message.
     */
    Handler cancelResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ServiceOrderDetailActivity.super.hideProgress();
            switch (msg.what) {
                case 1:
                    if (pendingAction.equals("cancelHandler")) {
                        Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        // Order lists are told to reload only when one of the two list activities
                        // is open, and then this screen refreshes itself.
                        if (ActivityStack.isActivityOpen(OrderListGoodsActivity.class)
                                || ActivityStack.isActivityOpen(OrderListServiceActivity.class)
                              )
                            sendBroadcast(new Intent("order_list_fragment_reload"));
                        loadDetail();
                    }
                    break;
                case 2:
                    Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    };

    /**
     * For msg.what 1, msg.obj is the JSON reply text; every section is optional and is applied
     * only when its key is present.
     */
    Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ServiceOrderDetailActivity.super.hideProgress();
            switch (msg.what) {
                case 1: {
                    Log.e("", msg.obj.toString());
                    Map<String,Object> map = JsonUtil.parseMap(msg.obj.toString());
                    // payData starts as {"order": { and each present field appends "key": value
                    // with a trailing comma; at the end the last comma is cut and }} added, so a
                    // reply with only goods_name A becomes {"order": {"goods_name": "A"}}.
                    payData = "{\"order\": {";
                    //如果有拼团，显示拼团图片
                    if(map.containsKey("pzuser")){
                        // The presence of pzuser marks a group order, which shows the group block
                        // and switches the payment goods type to "3".
                        pinHide.setVisibility(View.VISIBLE);
                        payGoodsType="3";
                        Map<String,Object> map2=JsonUtil.parseMap(map.get("pzuser").toString());
                        //头像
                        if(map2.containsKey("user_picture")){
                            // The random query string gives each load a new URL, so Picasso, which
                            // caches by URL, fetches the avatar again instead of reusing a cached
                            // copy.
                            Picasso.get().load(ImageUrlUtil.fullUrl(map2.get("user_picture").toString())+"?"+Math.random()).fit().centerCrop()
                                    .transform(new CircleTransform()).placeholder(R.drawable.default_150_c).into(pzImage);
                        }


                    }
                    //商品参数
                    if (map.containsKey("ordergoodsmsg")) {
                        Map<String, Object> goodsMap = JsonUtil.parseMap(map.get("ordergoodsmsg").toString());

                        if (goodsMap.containsKey("goods_id")) goodsId = goodsMap.get("goods_id").toString();
                        if (goodsMap.containsKey("rec_id")) recId=goodsMap.get("rec_id").toString();
                        if (goodsMap.containsKey("goods_name")) {
                            goodsName.setText(goodsMap.get("goods_name").toString());
                            // goods_name and shop_name go through JsonUtil.obj2JsonString, while
                            // the other payData values are wrapped in literal quotes exactly as
                            // received.
                            payData += "\"goods_name\": " + JsonUtil.obj2JsonString(goodsMap.get("goods_name").toString()) + ",";
                        }
                        if (goodsMap.containsKey("goods_number")) goodsNumber.setText(goodsMap.get("goods_number").toString()+"");
                        if (goodsMap.containsKey("goods_brief")) goodsBrief.setText(goodsMap.get("goods_brief").toString());
                        if (goodsMap.containsKey("goods_price")) {
                            goodsPrice.setText("" + goodsMap.get("goods_price").toString());
                            payData += "\"goods_price\": \"" + goodsMap.get("goods_price").toString() + "\",";
                        }
                        if (goodsMap.containsKey("goods_img")) {
                            Picasso.get().load(ImageUrlUtil.fullUrl(goodsMap.get("goods_img").toString())).fit()
                                    .centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150)
                                    .into(goodsImage);
                            payData += "\"goods_thumb\": \"" + goodsMap.get("goods_img").toString() + "\",";
                        }
                    }

                    //奖券信息
                    if(map.containsKey("volume")){
                        // One row is inflated per voucher; codeJson starts with the goods name
                        // taken from the text view, which ordergoodsmsg above has already set
                        // within this same reply.
                        for (Map<String,Object> subMap:JsonUtil.parseList(map.get("volume").toString())){
                            String codeJson = "{\"name\":\"" + goodsName.getText().toString() + "\",";
                            View view = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_service_order_audit_code_item, null);
                            TextView tvCode = (TextView) view.findViewById(R.id.serviceOrderAuditCodeItem_tvAuditCode);
                            TextView tvState = (TextView) view.findViewById(R.id.serviceOrderAuditCodeItem_tvSubOrderState);
                            if(subMap.containsKey("vouchers_num")){
                                tvCode.setText(subMap.get("vouchers_num").toString());
                                codeJson += "\"num\":\"" + subMap.get("vouchers_num").toString() + "\",";

                            }


                            // A row gets a state only when both status and vouchers_code are
                            // present; the trim swaps the trailing comma for }, so name X, num 2,
                            // code C gives {"name":"X","num":"2","code":"C"}.
                            if(subMap.containsKey("status") && subMap.containsKey("vouchers_code")){

                                codeJson += "\"code\":\"" + subMap.get("vouchers_code").toString() + "\",";
                                if (codeJson.length() > 1)
                                    codeJson = codeJson.substring(0, codeJson.length() - 1) + "}";
                                // Status "1" makes the row open ServiceCodeActivity with the
                                // voucher JSON; statuses "2" and "3" strike through the code; any
                                // other status leaves the row plain.
                                switch (subMap.get("status").toString()){
                                    case "1":
                                        tvState.setText("");

                                        // codeJson is reassigned above, so a final copy is needed
                                        // for the anonymous listener to capture it.
                                        final String finalCodeJson = codeJson;
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent2=new Intent();
                                                intent2.setClass(ServiceOrderDetailActivity.this,ServiceCodeActivity.class);
                                                intent2.putExtra("data",finalCodeJson);
                                                startActivity(intent2);
                                            }
                                        });
                                        break;
                                    case "2":
                                        tvState.setText("");
                                        tvCode.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                        break;
                                    case "3":
                                        tvState.setText("");
                                        tvCode.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                        break;
                                    default:
                                }
                            }
                            // The row is added even when status or code is missing, just without a
                            // click listener or strike-through.
                            auditContentLayout.addView(view);
                        }

                    }

                    //已售出
                    if (map.containsKey("godosnumber")) {
                        saledQty.setText("" + map.get("godosnumber").toString());
                    }
                    //webview
                    if (map.containsKey("package")) {
                        Log.e("",map.get("package").toString());
                        // The HTML is loaded with a null base URL, so relative /images and /
                        // images paths are rewritten to absolute ones under AppConfig.baseUrl; the
                        // patterns contain no regex metacharacters, so replaceAll matches them
                        // literally.
                        String body = map.get("package").toString().replaceAll("/ images", AppConfig.baseUrl + "/ images").replaceAll("/images", AppConfig.baseUrl + "/images");
                        webView.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + body, "text/html", "UTF-8", null);
                        webView.getSettings().setJavaScriptEnabled(true);
                        // Link taps load inside the same WebView; after each page finishes, the
                        // injected script sets every img to full width with automatic height,
                        // which requires JavaScript to be enabled.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.getContext().getResources();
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

                                webView.loadUrl("javascript:(function(){" +
                                        "var objs = document.getElementsByTagName('img'); " +
                                        "for(var i=0;i<objs.length;i++)  " +
                                        "{"
                                        + "var img = objs[i];" +
                                        "       img.style.width = '100%'; img.style.height = 'auto';  " +
                                        "}" +
                                        "})()");

                            }
                        });
                    }
                    //商铺信息
                    if (map.containsKey("ordergoodsshop")) {
                        Map<String, Object> shopMap = JsonUtil.parseMap(map.get("ordergoodsshop").toString());
                        if (shopMap.containsKey("address")) address.setText(shopMap.get("address").toString());
                        if (shopMap.containsKey("lat") && shopMap.containsKey("lng")) {
                            // A lat or lng value that is not numeric throws NumberFormatException
                            // out of handleMessage, leaving the rest of the reply unapplied.
                            shopLatLng = new LatLng(Double.parseDouble(shopMap.get("lat").toString()), Double.parseDouble(shopMap.get("lng").toString()));
                        }
                        if (shopMap.containsKey("street_desc"))
                            streetDesc.setText(shopMap.get("street_desc").toString());
                        if (shopMap.containsKey("shop_name")) {
                            shopNameView.setText(shopMap.get("shop_name").toString());
                            shopName = shopMap.get("shop_name").toString();
                            payData += "\"shop_name\": " + JsonUtil.obj2JsonString(shopMap.get("shop_name").toString()) + ",";
                        }
                        if (shopMap.containsKey("logo_thumb")) {
                            payData += "\"shop_logo\": \"" + shopMap.get("logo_thumb").toString() + "\",";
                        }
                        if (shopMap.containsKey("mobile")) {
                            final String mobileNumber=shopMap.get("mobile").toString();
                            // The call listener is attached only when the shop has a mobile
                            // number; without CALL_PHONE it asks for the permission with request
                            // code 1 and does not dial, so a second tap is needed.
                            callImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + mobileNumber));
                                    if (!EasyPermissions.hasPermissions(ServiceOrderDetailActivity.this, Manifest.permission.CALL_PHONE))
                                        EasyPermissions.requestPermissions(ServiceOrderDetailActivity.this, "需要拨打电话的权限", 1,
                                                new String[] {Manifest.permission.CALL_PHONE});
                                    else
                                        startActivity(intent);
                                }
                            });
                        }
                    }
                    //手机号
                    if (map.containsKey("mobile")) mobile.setText(map.get("mobile").toString());
                    //最底下标题、金额、下单标识
                    if (map.containsKey("orderinformation")) {
                        Map<String, Object> orderMap = JsonUtil.parseMap(map.get("orderinformation").toString());
                        if(orderMap.containsKey("order_sn")){
                            orderSn.setText(orderMap.get("order_sn").toString());
                            orderSnBottom.setText(orderMap.get("order_sn").toString());
                            payData += "\"order_sn\": \"" + orderMap.get("order_sn").toString() + "\",";
                        }
                        // all_ststus is display text for the tips line, while allstatus is the
                        // code that drives button visibility and the countdown.
                        if (orderMap.containsKey("all_ststus")) orderTips.setText("" + orderMap.get("all_ststus").toString());
                        if (orderMap.containsKey("allstatus")) {
                            updateStatusVisibility(orderMap.get("allstatus").toString());
                        }

                        if (orderMap.containsKey("order_amount"))
                            payData += "\"total_fee\": \"" + orderMap.get("order_amount").toString() + "\",";

                        if (orderMap.containsKey("goods_amount")) {
                            payData += "\"goods_amount\": \"" + orderMap.get("goods_amount").toString() + "\",";
                            orderMoney.setText(orderMap.get("goods_amount").toString());
                        }
                        if (orderMap.containsKey("order_id"))
                            payData += "\"order_id\": \"" + orderMap.get("order_id").toString() + "\",";
                        if(orderMap.containsKey("people"))
                            peopleCount=Integer.parseInt(orderMap.get("people").toString());
                        if(orderMap.containsKey("allstatus")){
                            // orderStatus must be set before the countdown is posted below,
                            // because CountdownTask branches on it.
                            orderStatus=orderMap.get("allstatus").toString();
                        }
                    }
                    if (map.containsKey("data_pay_time")) {
                        payTime = map.get("data_pay_time").toString();
                        // The task is queued on the main-thread handler, so it runs only after
                        // this handleMessage returns, by which time pinyouCount from the pinyou
                        // section below is already set.
                        timerHandler.postDelayed(countdownTask, 0);
                    }
                    //添加拼友头像
                    if(map.containsKey("pinyou")){
                        List<Map<String,Object>> list2=JsonUtil.parseList(map.get("pinyou").toString());
                        // pinyouCount is the size of the partner list, and one avatar view is
                        // added per entry.
                        pinyouCount=list2.size();
                        Log.e("",pinyouCount+"here");
                        for (int i=0;i<pinyouCount;i++){
                            View viewPin = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_pin_userimg, null);
                            ImageView pinHead=viewPin.findViewById(R.id.pin_imgUser);
                            if(list2.get(i).containsKey("user_picture")){
                                Picasso.get().load(ImageUrlUtil.fullUrl(list2.get(i).get("user_picture").toString()) ).fit().centerCrop()
                                        .transform(new CircleTransform()).placeholder(R.drawable.default_150_c).into(pinHead);
                            }
                            pinyouLayout.addView(viewPin);
                        }

                    }
                    //区域大小=（后台返回的人数-拼友数-1）
                    if(map.containsKey("pzuser")){
                        // Adds peopleCount - pinyouCount - 1 placeholder views, for example 5 - 2
                        // - 1 = 2; when the result is zero or negative the loop adds none.
                        for (int i=0;i<peopleCount-pinyouCount-1;i++){
                            View view2 = View.inflate(ServiceOrderDetailActivity.this, R.layout.layout_order_question, null);
                            boxLayout.addView(view2);
                        }
                    }
                    // Removes the trailing comma left by the last appended field before closing
                    // both objects.
                    payData = payData.substring(0, payData.length() - 1);
                    payData += "}}";



                    break;
                }
                case 2:
                    Toast.makeText(ServiceOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    };

    /**
     * Only status "5" shows a countdown; every other status clears the text and does not re-post,
     * which ends the loop.
     */
    class CountdownTask implements Runnable {
        @Override
        public void run() {

            switch (orderStatus){
                case "5":
                    //拼单剩余时间倒计时
                    long currentTime = System.currentTimeMillis() / 1000;
                    // dt is the seconds left until payTime; a value that does not fit in an int
                    // makes Integer.parseInt throw, and a non-numeric payTime fails in the Long
                    // constructor.
                    if (Integer.parseInt(String.valueOf(new Long(payTime) - currentTime)) > 0) {
                        int dt = Integer.parseInt(String.valueOf(new Long(payTime) - currentTime));
                        // For example dt 3725 gives 1 h, 2 min and 5 s, shown as 01:02:05; hours
                        // are not wrapped at 24, so 90000 seconds shows 25:00:00.
                        String hour = String.valueOf(dt / 3600);
                        String minute = String.valueOf((dt % 3600) / 60);
                        String second = String.valueOf(dt % 60);
                        if (Integer.parseInt(hour) < 10)
                            hour = "0" + hour;
                        if (Integer.parseInt(minute) < 10)
                            minute = "0" + minute;
                        if (Integer.parseInt(second) < 10)
                            second = "0" + second;
                        // The missing-people count is the same figure used for the empty slots,
                        // and the numbers are coloured red through the font tags that
                        // Html.fromHtml renders.
                        String lastTime="拼单中，还差<font color='#FF0000'>"+(peopleCount-pinyouCount-1)+"</font>人，剩余<font color='#FF0000'>"+hour+"</font>:<font color='#FF0000'>"+minute+"</font>:<font color='#FF0000'>"+second+"</font>";
                        lastNum.setText(Html.fromHtml(lastTime) );
                        // The task re-posts itself every second while time remains; once dt
                        // reaches zero it clears the text and stops.
                        timerHandler.postDelayed(countdownTask, 1000);
                    }else{
                        lastNum.setText("");
                    }
                    break;
                case "6":
                    lastNum.setText("");
                    break;
                case "7":
                    lastNum.setText("");
                    break;
                default:lastNum.setText("");
            }

        }
    }

    /**
     * The cancel, pay, refund and refund-state buttons are hidden first, and each status code then
     * shows its own set; evaluateButton is not in this reset, so here it can only be turned on.
     */
    private void updateStatusVisibility(final String allStatus) {
        Log.e("", "allstatus:" + allStatus);
        cancelButton.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        refundButton.setVisibility(View.GONE);
        refundStateButton.setVisibility(View.GONE);
        switch (allStatus){
            // Status "1" offers cancel and pay; "4", "7", "8", "9" and "16" offer a refund; "13"
            // to "15" show refund progress; "11" and "17" offer evaluation; any unlisted code
            // leaves the reset buttons hidden.
            case "1":
                cancelButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.VISIBLE);
                pinHide.setVisibility(View.GONE);
                break;
            case "2":
                pinHide.setVisibility(View.GONE);
                break;
            case "3":
                pinHide.setVisibility(View.GONE);
                break;
            case "4":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "5"://拼团中
                lastNum.setText("");
                break;
            case "6":
                lastNum.setText("");
                break;
            case "7":
                lastNum.setText("");
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "8":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "9":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "11":
                evaluateButton.setVisibility(View.VISIBLE);
                break;
            case "13":
                refundStateButton.setVisibility(View.VISIBLE);
                break;
            case "14":
                refundStateButton.setVisibility(View.VISIBLE);
                break;
            case "15":
                refundStateButton.setVisibility(View.VISIBLE);
                break;
            case "16":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "17":
                evaluateButton.setVisibility(View.VISIBLE);
                break;
            default:


        }
    }
    /**
     * Forwards the result to EasyPermissions so the CALL_PHONE request made from the call icon is
     * handled, with this activity as the receiver.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults , this);
    }

    /**
     * Checks five permissions one by one and requests each missing one in its own call with its
     * own request code, 1000 to 1004; it returns true only when none was missing.
     */
    private boolean checkLocationPermissions() {
        int numOfPermissions = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            numOfPermissions += 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            numOfPermissions += 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            numOfPermissions += 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            numOfPermissions += 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            numOfPermissions += 1;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1004);
        }

        return numOfPermissions == 0;
    }

    /** 导航回调 **/

    public void onInitNaviFailure() {

    }


    /**
     * These navigation callbacks all do nothing, so route calculation and navigation events have
     * no effect on this screen.
     */
    public void onCalculateRouteSuccess(int[] ints) {

    }


    public void onStartNavi(int type) {

    }


    public void onCalculateRouteFailure(int errorInfo) {

    }


    public void onStopSpeaking() {

    }


    public void onReCalculateRoute(int i) {

    }


    public void onExitPage(int i) {

    }


    public void onStrategyChanged(int strategy) {

    }


    public void onArrivedWayPoint(int wayID) {

    }


    public void onGetNavigationText(String s) {

    }


    public void onArriveDestination(boolean arg0) {

    }


    /**
     * Returning null from the three custom view getters supplies no custom views to the route
     * page.
     */
    public View getCustomNaviBottomView() {
        return null;
    }


    public View getCustomNaviView() {
        return null;
    }


    /**
     * Location updates from navigation are ignored; the screen keeps no position of its own.
     */
    public void onLocationChange(AMapNaviLocation location) {

    }


    public View getCustomMiddleView() {
        return null;
    }


    public void onMapTypeChanged(int i) {

    }


    public void onNaviDirectionChanged(int i) {

    }


    public void onDayAndNightModeChanged(int i) {

    }


    public void onBroadcastModeChanged(int i) {

    }


    public void onScaleAutoChanged(boolean b) {

    }
}
