/*
 * Shows an order to be paid and collects payment through WeChat or Alipay. onCreate validates the
 * intent, then fills the screen from either a service-order JSON map or a goods-order model; these
 * loaders set order_id, order_sn and total_fee, which the pay button later reads. A WeChat payment
 * asks the server for signed parameters and hands them to the WeChat SDK. An Alipay payment gets
 * an order string through post(), then runs the blocking PayTask on its own thread. Network and
 * SDK results come back on background threads and reach the UI through Handlers. A "pay_success"
 * broadcast, sent here after an Alipay 9000 or 8000 result, leads to regoOrderDetail, which opens
 * or refreshes the matching detail page and finishes.
 */
package com.valtavex.user.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.ActivityCollector;
import com.valtavex.user.AlipayPayResult;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.Global;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.OrderListGoodsActivity;
import com.valtavex.user.OrderListServiceActivity;
import com.valtavex.user.R;
import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.orders.ServiceOrderDetailActivity;
import com.valtavex.user.payment.model.OrderGoodsModel;
import com.valtavex.user.payment.model.OrderGoodsShopModel;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created once in onCreate; used to check that WeChat is installed, register the app id and
     * send the pay request.
     */
    private IWXAPI api;
    /**
     * Shared by payItemSelected and payItemNoSelected; it is reset to false before every flip, so
     * it ends up true after each checkbox click.
     */
    private boolean sel = false;
    private CheckBox chkWxPay;//微信选择
    private CheckBox chkAliPay;//支付宝选择
    private LinearLayout llGoodsContent;//添加现有的商家和商品
    private Button btnPay;//付款

    private LinearLayout llBalance;//余额等布局
    private TextView tvBalanceMoney;
    /**
     * Sent to both payment endpoints; stays empty if the loaded order carries no order number.
     */
    private String order_sn = "";//订单编号
    private Map<String, Object> map = null;
    private OrderGoodsShopModel orderGoodsShopModel = null;//购买商品的数据
    /**
     * Amount actually charged: the order total minus any balance for goods orders. The WeChat
     * request sends it multiplied by 100 and rounded.
     */
    private double total_fee = 0;//支付总金额
    /**
     * onCreate accepts only "1" or "3"; regoOrderDetail branches on it.
     */
    private String goods_type2;//1表示普通商品，3表示拼团商品
    private String order_type = "";//服务"4"和普通订单"1"以区别服务和普通订单
    /**
     * "0" means no order was loaded, and the pay button refuses to proceed.
     */
    private String order_id = "0";//支付之后的订单id

    /**
     * 显示商品
     */
    private ImageView imgGood;
    private TextView tvGoodName;
    private TextView tvGoodPrice;
    private TextView tvGoodProperty;
    private TextView tvGoodsNum;

    /**
     * 商家
     */
    private ImageView imgShop;
    private TextView tvShopName;

    private TextView tvOrderMoney;//支付金额


    /**
     * Registered in onCreate only after the extras pass validation; waits 600 ms after a
     * "pay_success" broadcast before navigating.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    regoOrderDetail();
                }

            }, 600);
        }
    };

    /**
     * 根据是否为普通商品，跳转至不同的页面
     */
    private void regoOrderDetail() {
        // Group-buy orders ("3") broadcast a refresh carrying order_id right away, then open
        // InvitePinActivity and finish after 500 ms.
        if (goods_type2.equals("3")) {
            Intent intent2 = new Intent("invite_pin_refresh");
            intent2.putExtra("order_id", order_id);
            sendBroadcast(intent2);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("order_id", order_id);
                    intent.setClass(PayActivity.this, InvitePinActivity.class);
                    PayActivity.this.startActivity(intent);
                    finish();
                }
            }, 500);

            // The list-reload broadcast goes out only when ActivityCollector reports an open goods
            // or service order list.
            if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                Intent intent2in = new Intent("order_list_fragment_reload");
                sendBroadcast(intent2in);
            }
        } else {
            // Goods orders ("1") go to the goods detail page, and everything else goes to the
            // service detail page. When that page is already open, it gets a broadcast with
            // order_id instead of a second copy being started.
            Intent intent = new Intent();
            intent.putExtra("order_id", order_id);
            if (order_type.equals("1")) {
                if (ActivityCollector.isActivityExist(GoodsOrderDetailActivity.class)) {
                    Intent intent1 = new Intent("goods_order_detail");
                    intent1.putExtra("order_id", order_id);
                    sendBroadcast(intent1);
                } else {
                    intent.setClass(this, GoodsOrderDetailActivity.class);
                    startActivity(intent);
                }
            } else {
                if (ActivityCollector.isActivityExist(ServiceOrderDetailActivity.class)) {
                    Intent intent1 = new Intent("service_order_detail");
                    intent1.putExtra("order_id", order_id);
                    sendBroadcast(intent1);
                } else {
                    intent.setClass(this, ServiceOrderDetailActivity.class);
                    startActivity(intent);
                }
            }
            // Unlike the group-buy branch, this branch finishes immediately, not after a delay.
            finish();
        }
    }

    /**
     * Created on the main thread, so the Alipay result posted from the payment thread is handled
     * here on the UI thread. A what value other than 1 shows a generic error.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    AlipayPayResult alipayResult = new AlipayPayResult((HashMap<String, String>) msg.obj);
                    // 获取支付的返回码
                    String resultStatus = alipayResult.getResultStatus();
                    // 9000 and 8000 both broadcast "pay_success", which triggers navigation
                    // through the receiver; only 9000 also reloads open order lists. 4000, 6002
                    // and 6001 only show a toast.
                    switch (resultStatus) {
                        case "9000": //代表支付成功
                            Toast.makeText(PayActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));

                            if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                                Intent intent2in = new Intent("order_list_fragment_reload");
                                sendBroadcast(intent2in);
                            }
                            break;
                        case "8000": //代表支付结果确认中
                            Toast.makeText(PayActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        case "4000": //订单支付失败
                            Toast.makeText(PayActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6002": //网络连接出错
                            Toast.makeText(PayActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6001":   //用户中途取消支付操作
                            Toast.makeText(PayActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            break;
                        // Any other status code is ignored, with no toast and no navigation.
                        default:

                    }
                    break;
                }
                default:
                    Toast.makeText(PayActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Handles the reply to post(): what 1 carries the Alipay order string, and what 2 carries a
     * text shown as a toast. The progress dialog is hidden in both cases.
     */
    Handler aliPayHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // payV2 blocks until the Alipay flow ends, so it runs on a new thread and not
                    // on this UI handler.
                    final String payInfo = msg.obj.toString();
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(PayActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(payInfo, true);
                            // The result map is forwarded to mHandler with what = 1, which
                            // mHandler expects before it reads resultStatus.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                case 2:
                    Toast.makeText(PayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * what 1 carries the raw response body from getWxPayParams, and what 2 carries the failure
     * message. Both arrive from OkHttp's background thread.
     */
    Handler getWxhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The app id is registered on every attempt, before the request is built.
                    api.registerApp("YOUR_WX_APP_ID");
                    Map<String, Object> payMap = JsonUtil.Json2Map(msg.obj.toString());
                    PayReq req = new PayReq();
                    if (!payMap.containsKey("partnerid")) {
                        Toast.makeText(PayActivity.this, "没有partnerid", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Each required key is checked in turn, and the first missing one stops the
                    // payment with a toast naming it. prepayid is also rejected when present but
                    // null.
                    if (!payMap.containsKey("prepayid") || payMap.get("prepayid") == null) {
                        Toast.makeText(PayActivity.this, "没有prepayid", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!payMap.containsKey("package")) {
                        Toast.makeText(PayActivity.this, "没有package", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!payMap.containsKey("noncestr")) {
                        Toast.makeText(PayActivity.this, "没有noncestr", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!payMap.containsKey("timestamp")) {
                        Toast.makeText(PayActivity.this, "没有timestamp", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!payMap.containsKey("sign")) {
                        Toast.makeText(PayActivity.this, "没有sign", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The same app id that createWXAPI used in onCreate.
                    req.appId = "YOUR_WX_APP_ID";
                    req.partnerId = payMap.get("partnerid").toString();
                    req.prepayId = payMap.get("prepayid").toString();
                    req.packageValue = payMap.get("package").toString();
                    req.nonceStr = payMap.get("noncestr").toString();
                    req.timeStamp = payMap.get("timestamp").toString();
                    req.sign = payMap.get("sign").toString();
                    api.sendReq(req);
                    break;
                case 2:
                    Toast.makeText(PayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * A missing extra or a goods_type2 other than "1" or "3" finishes the activity before the
     * views, listeners and receiver are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pay);
        super.onCreate(savedInstanceState);
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        }
        Intent intent = getIntent();
        if (intent.hasExtra("data") && intent.hasExtra("orderType") && intent.hasExtra("goods_type2")) {
            goods_type2 = intent.getStringExtra("goods_type2");

            if (!(goods_type2.equals("3") || goods_type2.equals("1"))) {
                Toast.makeText(PayActivity.this, "参数不正确", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            initView();
            initListener();
            // Registering here means only a fully initialised activity reacts to "pay_success".
            registerReceiver(broadcastReceiver, new IntentFilter("pay_success"));
            // "service" passes the order as a JSON string and "good" as a Serializable
            // OrderGoodsShopModel. Any other value leaves the screen empty with order_id "0", so
            // payment is blocked.
            if (intent.getStringExtra("orderType").equals("service")) {
                map = JsonUtil.Json2Map(intent.getStringExtra("data"));
                order_type = "4";
                loadServiceOrder();
            } else if (intent.getStringExtra("orderType").equals("good")) {
                orderGoodsShopModel = (OrderGoodsShopModel) intent.getSerializableExtra("data");
                order_type = "1";
                loadGoodOrder(orderGoodsShopModel);
            }

        } else {
            Toast.makeText(PayActivity.this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // With missing extras onCreate finished before registering, and unregisterReceiver
            // throws IllegalArgumentException.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Must run after initView, because it uses the views that method looks up.
     */
    private void initListener() {
        chkWxPay.setOnClickListener(this);
        chkAliPay.setOnClickListener(this);
        btnPay.setOnClickListener(this);
    }

    private void initView() {
        llGoodsContent = (LinearLayout) findViewById(R.id.pay_llGoodsContent);
        imgShop = (ImageView) findViewById(R.id.shopItem_imgShop);
        tvShopName = (TextView) findViewById(R.id.shopItem_tvShopName);
        tvOrderMoney = (TextView) findViewById(R.id.pay_tvOrderMoney);
        btnPay = (Button) findViewById(R.id.pay_btnPay);
        chkAliPay = (CheckBox) findViewById(R.id.pay_chkAliPay);
        chkWxPay = (CheckBox) findViewById(R.id.pay_chkWxPay);
        // WeChat starts checked even though sel is false; the next checkbox click still ends with
        // the clicked box checked, because payItemSelected resets sel first.
        chkWxPay.setChecked(true);//默认为微信支付
        llBalance = (LinearLayout) findViewById(R.id.pay_llBalance);
        tvBalanceMoney = (TextView) findViewById(R.id.pay_tvBalanceMoney);
    }

    /**
     * Builds a single item row, and only when the map has an "order" entry. Each label and image
     * is filled only if its key exists, so missing keys leave the layout defaults and order_id
     * stays "0".
     */
    private void loadServiceOrder() {
        llGoodsContent.removeAllViews();
        //订单
        if (map.containsKey("order")) {
            View item = View.inflate(this, R.layout.layout_order_add_good_item, null);
            imgGood = (ImageView) item.findViewById(R.id.orderAddGoodItem_imgGood);
            tvGoodName = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodName);
            tvGoodPrice = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodPrice);
            tvGoodProperty = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
            tvGoodsNum = (TextView) item.findViewById(R.id.orderPayGoodItem_tvGoodNum);
            llGoodsContent.addView(item);
            // The nested value is turned back into text with toString and parsed again, so that
            // text must be JSON.
            Map<String, Object> orderMap = JsonUtil.Json2Map(map.get("order").toString());
            //名称
            if (orderMap.containsKey("goods_name")) {
                tvGoodName.setText(orderMap.get("goods_name").toString());
            }
            //店铺logo
            if (orderMap.containsKey("shop_logo")) {
                Picasso.get()
                        .load(ImageUtil.initUrl(orderMap.get("shop_logo").toString()))
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgShop);
            }
            //店铺名字
            if (orderMap.containsKey("shop_name")) {
                tvShopName.setText(orderMap.get("shop_name").toString());
            }
            //金额
            if (orderMap.containsKey("goods_amount")) {
                tvOrderMoney.setText("¥" + orderMap.get("goods_amount").toString());
            }
            //价格
            if (orderMap.containsKey("goods_price")) {
                tvGoodPrice.setText("¥" + orderMap.get("goods_price").toString());
            }
            //支付金额
            if (orderMap.containsKey("total_fee")) {
                // Double.parseDouble throws NumberFormatException on non-numeric text. The button
                // shows the raw string while total_fee keeps the parsed number.
                total_fee = Double.parseDouble(orderMap.get("total_fee").toString());
                btnPay.setText("确认支付 ¥" + orderMap.get("total_fee").toString());
            }
            //订单号
            if (orderMap.containsKey("order_sn")) {
                order_sn = orderMap.get("order_sn").toString();
            }
            //图片
            if (orderMap.containsKey("goods_thumb")) {
                Picasso.get()
                        .load(ImageUtil.initUrl(orderMap.get("goods_thumb").toString()))
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgGood);
            }
            //订单id
            if (orderMap.containsKey("order_id")) {
                order_id = orderMap.get("order_id").toString();
            }
        }
    }

    /**
     * Adds one row per OrderGoodsModel, and the item view fields are reassigned on each pass, so
     * afterwards they point at the last row. The amount charged is the model's total minus its
     * balance when that balance is positive.
     */
    private void loadGoodOrder(OrderGoodsShopModel orderGoodsShopModel) {
        llGoodsContent.removeAllViews();

        if (orderGoodsShopModel != null) {
            for (OrderGoodsModel orderGoodsModel : orderGoodsShopModel.getOrderGoodsModel()) {
                View item = View.inflate(this, R.layout.layout_order_add_good_item, null);
                imgGood = (ImageView) item.findViewById(R.id.orderAddGoodItem_imgGood);
                tvGoodName = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodName);
                tvGoodPrice = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodPrice);
                tvGoodProperty = (TextView) item.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
                tvGoodsNum = (TextView) item.findViewById(R.id.orderPayGoodItem_tvGoodNum);
                // A random query string makes each image URL distinct, so Picasso loads it fresh
                // instead of reusing a cached copy.
                llGoodsContent.addView(item);

                //图片
                Picasso.get()
                        .load(ImageUtil.initUrl(orderGoodsModel.getGoodsImg()) + "?" + Math.random())
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgGood);
                //名称
                tvGoodName.setText(orderGoodsModel.getGoodsName());
                //金额
                tvGoodPrice.setText("¥" + orderGoodsModel.getGoodsAmount());
                //属性
                tvGoodProperty.setText(orderGoodsModel.getGoodsAttr());
                //数量
                tvGoodsNum.setText("x" + orderGoodsModel.getGoodsNum());

            }
            //店铺logo
            Picasso.get()
                    .load(ImageUtil.initUrl(this.orderGoodsShopModel.getShopLogo()) + "?" + Math.random())
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.default_150)
                    .into(imgShop);
            //店铺名字
            tvShopName.setText(this.orderGoodsShopModel.getShopName());
        }
        //金额
        tvOrderMoney.setText("¥" + orderGoodsShopModel.getTotal_fee());
        //订单id
        order_id = orderGoodsShopModel.getOrder_id();
        //订单编号
        order_sn = orderGoodsShopModel.getOrder_sn();
        //支付总金额包括余额
        if (orderGoodsShopModel.getBalance() > 0) {
            // For example, a total of "100.00" with a balance of 30 shows the balance row and sets
            // total_fee to 70.0. The order money label still shows the full 100.00.
            llBalance.setVisibility(View.VISIBLE);
            tvBalanceMoney.setText("￥" + orderGoodsShopModel.getBalance());
            total_fee = Double.parseDouble(orderGoodsShopModel.getTotal_fee()) - orderGoodsShopModel.getBalance();
        } else {
            llBalance.setVisibility(View.GONE);
            tvBalanceMoney.setText("0");
            total_fee = Double.parseDouble(orderGoodsShopModel.getTotal_fee());
        }

        // Shows the double's default text, so 70 appears as "70.0".
        btnPay.setText("确认支付 ¥" + total_fee);
    }

    /**
     * 微信支付
     */
    private void getWxPayParams() {

        // The money parameter is in hundredths. 19.99 * 100 is 1998.9999999999998 as a double, and
        // Math.round brings it to 1999.
        Request billRequest = new Request.Builder()
                .url(Global.urlHost + "weixinpay/pay/app.php?ordersn=" + order_sn + "&money=" + Math.round(total_fee * 100))
                .build();
        OkHttpClient pUifeiBillClient = new OkHttpClient();
        openProgress();
        // Callbacks run on an OkHttp thread, so both paths only post to getWxhandler, which does
        // the UI work.
        pUifeiBillClient.newCall(billRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = getWxhandler.obtainMessage();
                msg.what = 2;
                msg.obj = e.getMessage();
                getWxhandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = getWxhandler.obtainMessage();
                msg.what = 1;
                // Any response, whatever its HTTP status, is passed on as what 1; string() reads
                // the whole body at once.
                msg.obj = response.body().string();
                getWxhandler.sendMessage(msg);
            }
        });
    }

    /**
     * Checkbox clicks keep exactly one method highlighted. The pay button needs a loaded order_id
     * and goes through whichever method is checked; if neither is checked, nothing happens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pay_chkWxPay:
                payItemSelected(view);
                chkAliPay.setBackgroundDrawable(getResources().getDrawable(R.drawable.pay_bg));
                chkAliPay.setChecked(false);
                break;
            case R.id.pay_chkAliPay:
                payItemSelected(view);
                chkWxPay.setBackgroundDrawable(getResources().getDrawable(R.drawable.pay_bg));
                chkWxPay.setChecked(false);
                break;
            case R.id.pay_btnPay:
                if (order_id.equals("0")) {
                    Toast.makeText(this, "订单id异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                // WeChat is checked first, so if both boxes were somehow checked, WeChat would
                // win.
                if (chkWxPay.isChecked()) {
                    if (api.isWXAppInstalled()) {
                        getWxPayParams();
                    } else {
                        Toast.makeText(this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
                    }
                } else if (chkAliPay.isChecked()) {
                    // Form-style body with the session token, the fixed type "appalipay" and the
                    // order number; aliPayHander receives the outcome.
                    String params = "token=" + Global.token + "&type=appalipay&order_sn=" + order_sn;
                    post(params, aliPayHander);
                }
                break;
        }
    }

    /**
     * 选择增加、取消
     */
    private void payItemSelected(View view) {
        // Trace: payItemNoSelected sets sel to false, then sel flips to true. So the clicked box
        // always ends checked and highlighted, even when the click itself had just unchecked it.
        CheckBox chkBox = (CheckBox) view;
        payItemNoSelected(chkBox);
        sel = !sel;
        chkBox.setChecked(sel);
        view.setBackgroundDrawable(getResources().getDrawable(sel ? R.drawable.pay_selected : R.drawable.pay_bg));
    }

    /**
     * 取消除当前之外的所有选项
     */
    private void payItemNoSelected(CheckBox checkBox) {
        // Resets the shared flag and clears whichever box is not the one passed in; any other id
        // only resets the flag.
        sel = false;
        if (R.id.pay_chkAliPay == checkBox.getId()) {
            chkWxPay.setBackgroundDrawable(getResources().getDrawable(R.drawable.pay_bg));
            chkWxPay.setChecked(false);
        } else if (R.id.pay_chkWxPay == checkBox.getId()) {
            chkAliPay.setBackgroundDrawable(getResources().getDrawable(R.drawable.pay_bg));
            chkAliPay.setChecked(false);
        }
    }
}
