/*
 * Shows one union order fetched by its order number, and lets the user cancel it or pay for it
 * with WeChat or Alipay. onCreate builds the views and calls loadData, whose reply reaches
 * loadHandler; that handler renders per-shop cards from shop_order and fills totals, status,
 * buttons and the isWxPay choice from order_info. The buttons go through onClick to doCancelOrder,
 * which posts on confirmation and reloads via cancelHandler, or to doPay. doPay either fetches
 * WeChat parameters over OkHttp into getWxhandler, or posts an Alipay request whose reply
 * aliPayHander passes to the Alipay SDK on a worker thread, with the result landing on mHandler.
 * The pay_success and pay_cancel broadcasts both trigger a delayed reload, and the order_sn and
 * isWxPay fields set during loading are read by the cancel and pay steps.
 */
package com.valtavex.user.orders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.AlipayPayResult;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.orders.model.UnionOrderInfo;
import com.valtavex.user.orders.model.UnionShopOrderGood;
import com.valtavex.user.orders.model.UnionShopOrderItem;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UnionOrderDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both to create the IWXAPI in onCreate and as the appId of every PayReq, and registered
     * just before each request is sent, so the three uses share one value.
     */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private TextView txtOrderState, txtTotalMoney, txtFreightMoney, txtPayedMoney, tvnum, txtPayOrderNo, txtAddTime;
    private Button btnCancel,btnPay;
    private LinearLayout llShopGoodsContent;
    private TextView txtUserName,txtMobile,txtAddress;
    /**
     * Replaced on every load; set to an empty list when the reply has no shop_order, so
     * showShopOrderList never iterates null.
     */
    private List<UnionShopOrderItem> unionShopOrderItems;

    /**
     * These view fields are reassigned for each card inside showShopOrderList, so after rendering
     * they point only at the views of the last card built.
     */
    private RelativeLayout rlShippingMoney,rlBalanceMoney;
    private TextView tvBalance;
    private ImageView imgGood,imgShop;
    private TextView tvGoodName,tvGoodProperty,tvGoodPrice,tvShopName,tvGoodNum;

    private UnionOrderInfo unionOrderInfo;

    /**
     * Starts empty and is filled from the "order_sn" intent extra in loadData; without that extra,
     * the load, cancel and pay requests all send an empty order number.
     */
    private String order_sn = "";

    /**
     * Defaults to true, so a pay tap before order_info has arrived takes the WeChat path; only a
     * pay_id of "9" switches it to Alipay.
     */
    private boolean isWxPay = true;

    private IWXAPI api;

    /**
     * Reloads the order one second after a pay_success broadcast. The Handler is created inside
     * onReceive, which runs on the main thread for receivers registered with registerReceiver, so
     * loadData touches views on that thread.
     */
    BroadcastReceiver brPaySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //execute the task
                    loadData();
                }
            }, 1000);
        }
    };
    /**
     * Same reload as brPaySuccess, but 600 ms after a pay_cancel broadcast.
     */
    BroadcastReceiver brPayCancel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //execute the task
                    loadData();
                }
            }, 600);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_union_order_detail);
        super.onCreate(savedInstanceState);

        // initView must run first: initListener and loadData both use the view fields it assigns,
        // and loadData begins with llShopGoodsContent.removeAllViews().
        initView();
        initListener();
        initRefresh();
        loadData();

        if(api==null) {
            api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        }
        // Registered after the first loadData call; the reply to that call is handled later on
        // loadHandler, and these receivers only react to later payment broadcasts.
        registerReceiver(brPaySuccess, new IntentFilter("pay_success"));
        registerReceiver(brPayCancel, new IntentFilter("pay_cancel"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch keeps onDestroy from failing in that case.
        try {
            unregisterReceiver(brPaySuccess);
            unregisterReceiver(brPayCancel);
        } catch (Exception e) {
        }
    }

    private void initListener() {
        btnCancel.setOnClickListener(this);
        btnPay.setOnClickListener(this);
    }

    private void initRefresh() {

    }

    private void initView() {
        txtOrderState = (TextView) findViewById(R.id.orderDetail_txtOrderState);
        txtTotalMoney = (TextView) findViewById(R.id.orderDetail_txtTotalMoney);
        txtFreightMoney = (TextView) findViewById(R.id.orderDetail_txtFreightMoney);
        txtPayedMoney = (TextView) findViewById(R.id.orderDetail_txtPayedMoney);
        tvnum = (TextView) findViewById(R.id.orderDetail_tvnum);
        txtPayOrderNo = (TextView) findViewById(R.id.orderDetail_txtPayOrderNo);
        txtAddTime = (TextView) findViewById(R.id.orderDetail_txtAddTime);
        llShopGoodsContent = (LinearLayout) findViewById(R.id.unionOrder_llShopGoodsContent);
        txtUserName = (TextView) findViewById(R.id.orderDetail_txtUserName);
        txtMobile = (TextView) findViewById(R.id.orderDetail_txtMobile);
        txtAddress = (TextView) findViewById(R.id.orderDetail_txtAddress);
        btnCancel = (Button) findViewById(R.id.unionsOrder_btnCancel);
        btnCancel.setOnClickListener(this);
        btnPay = (Button) findViewById(R.id.unionOrder_btnPay);
        btnPay.setOnClickListener(this);

    }

    /**
     * Clears the previous cards first so a reload does not stack a second copy of every shop, then
     * re-reads order_sn from the intent on each call.
     */
    private void loadData() {
        llShopGoodsContent.removeAllViews();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("order_sn")) {
            order_sn = intent.getStringExtra("order_sn");
        }
        post("type=unionOrderDetail&token=" + Global.token + "&order_sn=" + order_sn, loadHandler);
    }

    /**
     * Reply handler for loadData. what 1 carries the reply body as text and what 2 carries text
     * that is only toasted; hideProgress runs in both cases.
     */
    Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("shop_order")) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic
                        // List<UnionShopOrderItem> type that erasure would otherwise drop, so Gson
                        // builds the right element class.
                        Type type = new TypeToken<List<UnionShopOrderItem>>() {
                        }.getType();
                        unionShopOrderItems = gson.fromJson(map.get("shop_order").toString(), type);
                    } else {
                        unionShopOrderItems = new ArrayList<>();
                    }
                    // Cards are drawn before order_info is read, so the shop list still appears
                    // when the reply has no order_info.
                    showShopOrderList();
                    if (map.containsKey("order_info")) {
                        Gson gson = new Gson();
                        unionOrderInfo = gson.fromJson(map.get("order_info").toString(), UnionOrderInfo.class);
                        if (unionOrderInfo != null) {
                            txtTotalMoney.setText("\u00A5"+unionOrderInfo.getOrder_amount());
                            txtPayOrderNo.setText(unionOrderInfo.getOrder_sn());
                            tvnum.setText("共 "+unionOrderInfo.getGoods_num()+" 件商品");
                            txtPayedMoney.setText("\u00A5"+unionOrderInfo.getOrder_amount());
                            txtAddTime.setText(unionOrderInfo.getAdd_time());
                            // is_paid is checked before order_state, so is_paid "1" with
                            // order_state "2" still shows the paid label with both buttons hidden;
                            // any other pair, such as is_paid "0" and order_state "0", shows the
                            // unpaid label with both buttons visible.
                            if ("1".equals(unionOrderInfo.getIs_paid())) {
                                txtOrderState.setText("已支付");
                                btnPay.setVisibility(View.GONE);
                                btnCancel.setVisibility(View.GONE);
                            } else if ("2".equals(unionOrderInfo.getOrder_state())) {
                                txtOrderState.setText("已取消");
                                btnCancel.setVisibility(View.GONE);
                                btnPay.setVisibility(View.GONE);
                            } else {
                                txtOrderState.setText("未支付");
                                btnPay.setVisibility(View.VISIBLE);
                                btnCancel.setVisibility(View.VISIBLE);
                            }
                            txtUserName.setText(unionOrderInfo.getConsignee());
                            txtMobile.setText(unionOrderInfo.getMobile());
                            txtAddress.setText(unionOrderInfo.getShipping_address());
                            // "9" selects the Alipay path, while "37" and every other value, null
                            // included, select WeChat. If order_info is missing, isWxPay keeps its
                            // previous value.
                            if("9".equals(unionOrderInfo.getPay_id())) {
                                isWxPay = false;  //alipay
                            }else if("37".equals(unionOrderInfo.getPay_id())) {
                                isWxPay = true;//wxpay
                            }else {
                                isWxPay = true;//wxpay
                            }
                        }
                    }
                    break;
                case 2:
                    Toast.makeText(UnionOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Builds one card per shop into llShopGoodsContent. A balance above zero shows the balance row
     * (5 shows a balance of 5; 0 hides the row). Seller type "1" hides the shipping row, and a
     * null goods list leaves the card without goods rows.
     */
    private void showShopOrderList() {
        for (UnionShopOrderItem orderItem : unionShopOrderItems) {
            // Inflated with attachToRoot false so the parent's layout params apply while the card
            // is added only once, by addView at the end of the loop body.
            LinearLayout shopItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_order_item, llShopGoodsContent, false);
            imgShop = (ImageView) shopItem.findViewById(R.id.shopItem_imgShop);
            tvShopName = (TextView) shopItem.findViewById(R.id.shopItem_tvShopName);
            rlShippingMoney = (RelativeLayout) shopItem.findViewById(R.id.orderItem_rlShippingMoney);
            rlBalanceMoney = (RelativeLayout) shopItem.findViewById(R.id.orderItem_rlBalanceMoney);
            tvBalance = (TextView) shopItem.findViewById(R.id.orderItem_tvBalance);
            tvShopName.setText(orderItem.getRz_shopName());
            if (orderItem.getBalance() > 0) {
                tvBalance.setText("￥" + orderItem.getBalance());
                rlBalanceMoney.setVisibility(View.VISIBLE);
            } else {
                rlBalanceMoney.setVisibility(View.GONE);
            }
            // fit() makes Picasso wait until the ImageView has a measured size; the placeholder
            // shows until the logo loads.
            Picasso.get().load(ImageUtil.initUrl(orderItem.getLogo_thumb())).fit().placeholder(R.drawable.default_150).into(imgShop);
            if ("1".equals(orderItem.getSeller_type())) {
                rlShippingMoney.setVisibility(View.GONE);
            } else {
                rlShippingMoney.setVisibility(View.VISIBLE);
            }
            LinearLayout llGoodItem = (LinearLayout) shopItem.findViewById(R.id.orderAddGood_llGoodContent);
            // Empties the container of the freshly inflated card before the goods rows are
            // appended.
            llGoodItem.removeAllViews();
            if (orderItem.getUnionShopOrderGoods() != null) {
                for (UnionShopOrderGood good : orderItem.getUnionShopOrderGoods()) {
                    // Each good gets its own row showing its name, thumbnail, attributes, price
                    // with a currency sign and quantity as "x" plus the number.
                    View view_good_item = LayoutInflater.from(this).inflate(R.layout.layout_order_add_good_item, llGoodItem, false);
                    imgGood = (ImageView) view_good_item.findViewById(R.id.orderAddGoodItem_imgGood);
                    tvGoodName = (TextView) view_good_item.findViewById(R.id.orderAddGoodItem_tvGoodName);
                    tvGoodProperty = (TextView) view_good_item.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
                    tvGoodPrice = (TextView) view_good_item.findViewById(R.id.orderAddGoodItem_tvGoodPrice);
                    tvGoodNum = (TextView) view_good_item.findViewById(R.id.orderPayGoodItem_tvGoodNum);
                    tvGoodName.setText(good.getGoods_name());
                    Picasso.get().load(ImageUtil.initUrl(good.getGoods_thumb())).fit().placeholder(R.drawable.default_150).into(imgGood);
                    tvGoodProperty.setText(good.getGoods_attr());
                    tvGoodPrice.setText("￥" + good.getGoods_price());
                    tvGoodNum.setText("x" + good.getGoods_number());
                    llGoodItem.addView(view_good_item);
                }
            }
            llShopGoodsContent.addView(shopItem);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, and the view id decides whether cancel or pay runs.
        switch (v.getId()) {
            case R.id.unionsOrder_btnCancel:
                doCancelOrder();
                break;
            case R.id.unionOrder_btnPay:
                doPay();
                break;
        }
    }

    private void doCancelOrder() {
        // The cancel request is posted only from callbackOk; callbackCancel does nothing, so
        // dismissing the dialog leaves the order unchanged.
        ConfirmDialog confirmDialog = new ConfirmDialog(this,
                new com.valtavex.user.callbacks.Callback() {
                    @Override
                    public void callbackOk() {
                        //执行取消订单操作
                        post("type=cancelUnionOrder&token=" + Global.token + "&order_sn=" + order_sn, cancelHandler);
                    }

                    @Override
                    public void callbackCancel() {
                    }
                });
        confirmDialog.setContext("确定要取消订单吗?");
        // Not cancelable, so back or outside taps cannot close the dialog; only its buttons can.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * On success it toasts the server text and calls loadData, so the status label and button
     * visibility reflect the cancelled order.
     */
    Handler cancelHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(UnionOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadData();
                    break;
                case 2:
                    Toast.makeText(UnionOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The WeChat path needs the WeChat app, checked through the IWXAPI; without it only a toast is
     * shown. The Alipay path posts through the base class with a third argument of false, and its
     * reply goes to aliPayHander.
     */
    private void doPay() {
        if (isWxPay) {    // use  wechat pay
            if (api.isWXAppInstalled()) {
                getWxPayParams(order_sn);
            } else {
                Toast.makeText(UnionOrderDetailActivity.this, "您没有安装微信!", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.post("token="+Global.token+ "&type=appalipay&order_sn="+order_sn,aliPayHander,false);
        }
    }

    /**
     * OkHttp runs these callbacks on a background thread, so each result is handed to getWxhandler
     * as a Message to reach the main thread: what 2 with the exception text on failure, what 1
     * with the body on reply.
     */
    private void getWxPayParams(String out_trade_no) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(Global.urlHost + "weixinpay/pay/app.php?ordersn=" + out_trade_no).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                Message msg = getWxhandler.obtainMessage();
                msg.what = 2;
                msg.obj = e.getMessage();
                getWxhandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resString = "";
                // The HTTP status is not checked, so any body read here goes to the what 1 branch,
                // where missing keys end in a toast.
                resString = response.body().string();
                Message msg = getWxhandler.obtainMessage();
                msg.what = 1;
                msg.obj = resString;
                getWxhandler.sendMessage(msg);
            }
        });
    }

    Handler getWxhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The app is registered with WeChat before the request is built and sent.
                    api.registerApp(WX_APP_ID);
                    Map wxResult = JsonUtil.Json2Map(msg.obj.toString());
                    // Keys are checked in a fixed order and the first one missing stops with a
                    // toast naming it; prepayid must also be non-null. For example, a reply
                    // lacking only noncestr shows the noncestr toast and sends nothing.
                    if (wxResult != null) {
                        if (!wxResult.containsKey("partnerid")) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有partnerid", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!wxResult.containsKey("prepayid") || wxResult.get("prepayid") == null) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有prepayid", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!wxResult.containsKey("package")) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有package", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!wxResult.containsKey("noncestr")) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有noncestr", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!wxResult.containsKey("timestamp")) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有timestamp", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!wxResult.containsKey("sign")) {
                            Toast.makeText(UnionOrderDetailActivity.this, "没有sign", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // appId comes from the constant, and the other six fields are copied from
                        // the reply as strings; sendReq then passes the request to the WeChat app.
                        PayReq req = new PayReq();
                        req.appId = WX_APP_ID;
                        req.partnerId = wxResult.get("partnerid").toString();
                        req.prepayId = wxResult.get("prepayid").toString();
                        req.packageValue = wxResult.get("package").toString();
                        req.nonceStr = wxResult.get("noncestr").toString();
                        req.timeStamp = wxResult.get("timestamp").toString();
                        req.sign = wxResult.get("sign").toString();
                        api.sendReq(req);
                    }
                    break;
                case 2:
                    Toast.makeText(UnionOrderDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Receives the Alipay result map from the pay thread started in aliPayHander, so the toasts
     * run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {//支付返回结果
                    @SuppressWarnings("unchecked")
                    AlipayPayResult payResult = new AlipayPayResult((HashMap<String, String>) msg.obj);
                    // 判断resultStatus 为9000则代表支付成功
                    String resultStatus = payResult.getResultStatus();
                    // Per the existing comment, "9000" means success; the other listed codes each
                    // toast their own message.
                    switch (resultStatus) {
                        case "9000":
                            Toast.makeText(UnionOrderDetailActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            // This activity's own brPaySuccess listens for this action, so a
                            // successful Alipay payment leads to a reload one second later.
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        case "6001":
                            Toast.makeText(UnionOrderDetailActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6002":
                            Toast.makeText(UnionOrderDetailActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            break;
                        case "8000":
                            Toast.makeText(UnionOrderDetailActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            break;
                        case "4000":
                            Toast.makeText(UnionOrderDetailActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            break;
                        // Status codes not listed above show no toast.
                        default:
                            break;
                    }

                    break;
                }
                // Any what value other than 1 shows the generic payment error toast.
                default:
                    Toast.makeText(UnionOrderDetailActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 调用SDK支付
     *
     */
    Handler aliPayHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The server reply is passed unchanged to the SDK as the order string.
                    final String payInfo = msg.obj.toString();//获得服务器端的支付参数
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, which is why this runs on a
                            // worker thread and sends its result map to mHandler instead of
                            // touching views.
                            PayTask alipay = new PayTask(UnionOrderDetailActivity.this);
                            Map<String, String> result = alipay.payV2(payInfo, true); //阿里支付返回的结果
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    // A new thread is started for each Alipay reply, one per pay tap that reaches
                    // this point.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                case 2:
                    Toast.makeText(UnionOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
