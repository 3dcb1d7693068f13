/*
 * Shows a checkout screen for a combined order built from a JSON payload in the launching intent,
 * then submits the order and starts WeChat or Alipay payment. onCreate parses the payload into map
 * and binds views, and loadGoodData fills in the address, the per-shop goods rows and the totals;
 * showGoods builds shop_cart_values and goodsNum along the way. Submitting sends the order through
 * post with submitHandler as the reply target. That reply sets union_order_sn, then either ends a
 * balance-only payment or branches on PAY_TYPE: WeChat goes through getWxPayParams and
 * getWxhandler, and Alipay goes through aliPayHander, a worker thread and mHandler. Payment
 * outcomes are broadcast as pay_success or pay_cancel, which this activity's own receivers turn
 * into a delayed jump to the order detail screen, while address and invoice choices come back
 * through onActivityResult.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.orders.UnionOrderDetailActivity;
import com.valtavex.user.shopcarts.listeners.ShopCartToOrderListener;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class UnionOrderAddActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvContract, tvMobile, tvAddress, tvInvoice, tvShouldPay,tvFreePrice, tvGoodQty, tvSubTotal, tvBalance;
    private LinearLayout llContract, llpzFree;

    private RelativeLayout rlInvoice;
    private Button btnSubmit;
    private RelativeLayout rlWxPay, rlAliPay, rlBalancePay;
    private ImageView imgWxPay, imgAliPay, imgBalance;
    private ImageView imgShop, imgGood;
    private TextView tvShopName, tvGoodName, tvGoodProperty, tvGoodPrice, tvGoodsNumber;
    /**
     * Reassigned to each shop row's shipping row in showGoods, so it refers to the row being built
     * at that moment.
     */
    private RelativeLayout rlShippingMoney;//运费

    private LinearLayout llShopGoodsContent;

    /**
     * Top-level fields of the intent's data JSON, read by loadGoodData and by the invoice click;
     * it is set in onCreate only after the data extra check passes.
     */
    private Map<String, Object> map;

    /**
     * Empty means no address is chosen, and buildbill refuses to submit while it is empty;
     * loadAddress and the address result branch set it, and broadcastReceiver clears it.
     */
    private String address_id = "";

    /**
     * Segments of the form ru_id:rec_id,rec_id separated by semicolons, built shop by shop in
     * showGoods and sent as shop_cart_values in buildbill.
     */
    private String shop_cart_values = "";//订单数据凭证
    /**
     * showGoods skips any rec_id already in this list when appending to shop_cart_values.
     */
    private List<String> cart_ids = new ArrayList<>();
    /**
     * Each shop's shipping_type followed by a comma; buildbill strips the final comma.
     */
    private String shipping_type = "";//物流id
    /**
     * Set per shop in loadGoodData with a trailing comma, so after the loop it holds the last
     * shop's value; buildbill strips that comma.
     */
    private String bonus_id = "";//红包id

    /**
     * Filled by the invoice branch of onActivityResult.
     */
    private String invoiceContent = "", invoiceHead = "", invoiceNo = "";

    private String groupprice = "";//拼团价格

    /**
     * 0 selects WeChat and 1 selects Alipay in upPayUI, in the pay_id of buildbill and in the
     * payment branch of submitHandler; starting at 0 makes WeChat the default.
     */
    private int PAY_TYPE = 0;
    /**
     * Order number from the submit reply, used by both payment requests and passed to the order
     * detail screen.
     */
    private String union_order_sn;

    /**
     * When this is "1", showGoods prefixes each goods name with a red rounded tag.
     */
    private String isSelfSell = "0"; // 是否自营，1是自营

    /**
     * Sum of goods_number over all goods rows; for example, quantities 2 and 3 give 5 and the
     * label 共5件商品.
     */
    private int goodsNum = 0;//商品数量

    /**
     * Toggled by the balance icon and sent as useBalance=1 or useBalance=0.
     */
    private boolean checkBalance = false;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("address_id")) {
                String addr_id = intent.getStringExtra("address_id");
                // Only the currently selected address is cleared, and deleting a different address
                // leaves the selection alone; clearing address_id makes buildbill block submission
                // until a new address is picked.
                if (addr_id.equals(address_id)) {
                    address_id = "";

                    tvContract.setText("请填写收货信息");
                    tvMobile.setText("");
                    tvAddress.setText("");
                }
            }
        }
    };
    /**
     * Both payment receivers wait 600 ms on the main thread, then open the order detail screen and
     * finish, so a pending or failed payment ends on the same detail screen as a successful one.
     */
    BroadcastReceiver brPaySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    jumpOrderDetial();
                }
            }, 600);
        }
    };
    BroadcastReceiver brPayCancel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    jumpOrderDetial();
                }
            }, 600);
        }
    };


    /**
     * Reply to the addUnionOrder submission: what 1 carries the JSON body and what 2 carries an
     * error text to show.
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // These events are posted for every reply, including errors, before the reply is
            // examined.
            EventBus.getDefault().post(new ShopCartToOrderListener());
            EventBus.getDefault().post(new MineNotify());
            switch (msg.what) {
                case 1:
                    String result = msg.obj.toString();
                    Map<String, Object> temp = JsonUtil.Json2Map(result);
                    if (temp.containsKey("order")) {
                        Map<String, Object> order = JsonUtil.Json2Map(temp.get("order").toString());
                        if (order.containsKey("order_sn")) {
                            union_order_sn = order.get("order_sn").toString();
                        }
                        // A value of "1" means the balance covered the whole order, so no WeChat
                        // or Alipay step runs and the screen goes straight to the order detail.
                        if (order.containsKey("balance_full_payed") && order.get("balance_full_payed").equals("1")) {
                            hideProgress();
                            Toast.makeText(UnionOrderAddActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            jumpOrderDetial();
                            return;
                        }
                    }
                    // The progress indicator stays up in these branches; the handlers of the
                    // follow-up requests hide it.
                    switch (UnionOrderAddActivity.this.PAY_TYPE) {
                        case 0://微信支付
                            // This is checked before fetching parameters, so no server request is
                            // made when WeChat is absent.
                            if (!api.isWXAppInstalled()) {
                                hideProgress();
                                Toast.makeText(UnionOrderAddActivity.this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            getWxPayParams(union_order_sn);
                            break;
                        case 1://支付宝支付
                            // Requests the Alipay order info string for this order, and the reply
                            // goes to aliPayHander.
                            UnionOrderAddActivity.this.post("token=" + Global.token + "&type=appalipay&order_sn=" + union_order_sn, aliPayHander, false);
                            break;
                    }
                    break;
                case 2:
                    hideProgress();
                    Toast.makeText(UnionOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Receives the Alipay order info string with what 1, or an error text with what 2.
     */
    Handler aliPayHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    final String payInfoParam = msg.obj.toString();
                    final String orderInfo = payInfoParam;           // 订单信息
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, so it runs on this worker
                            // thread and hands its result map back to mHandler on the main thread.
                            PayTask alipay = new PayTask(UnionOrderAddActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                case 2:
                    Toast.makeText(UnionOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Maps the Alipay resultStatus to a toast and a broadcast: 9000 alone broadcasts pay_success,
     * every other listed code broadcasts pay_cancel, and an unlisted code does nothing further.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    AlipayPayResult payResult = new AlipayPayResult((HashMap<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    switch (resultStatus) {
                        case "9000":// 判断resultStatus 为9000则代表支付成功
                            Toast.makeText(UnionOrderAddActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        case "8000":// 判断resultStatus 为"8000"则代表支付结果确认中
                            Toast.makeText(UnionOrderAddActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "4000":// 订单支付失败
                            Toast.makeText(UnionOrderAddActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6001":// 用户中途取消
                            Toast.makeText(UnionOrderAddActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6002":// 网络连接出错
                            Toast.makeText(UnionOrderAddActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    Toast.makeText(UnionOrderAddActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Receives the WeChat parameter JSON from getWxPayParams; each required field is checked
     * before a PayReq is built, and the first missing one is reported and stops the payment.
     */
    Handler getWxhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    Map<String, Object> temp = JsonUtil.Json2Map(msg.obj.toString());
                    // A null parse result skips the payment without any message.
                    if (temp != null) {
                        if (!temp.containsKey("partnerid")) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有partnerid", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // prepayid is also rejected when the key is present but its value is null.
                        if (!temp.containsKey("prepayid") || temp.get("prepayid") == null) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有prepayid", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!temp.containsKey("package")) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有package", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!temp.containsKey("noncestr")) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有noncestr", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!temp.containsKey("timestamp")) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有timestamp", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!temp.containsKey("sign")) {
                            Toast.makeText(UnionOrderAddActivity.this, "没有sign", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PayReq req = new PayReq();
                        req.appId = "YOUR_WECHAT_APP_ID";
                        req.partnerId = temp.get("partnerid").toString();
                        req.prepayId = temp.get("prepayid").toString();
                        req.packageValue = temp.get("package").toString();
                        req.nonceStr = temp.get("noncestr").toString();
                        req.timeStamp = temp.get("timestamp").toString();
                        req.sign = temp.get("sign").toString();
                        // Hands the request to the WeChat app; this handler does not wait for the
                        // payment result.
                        api.sendReq(req);
                    }

                    break;
                case 2:
                    Toast.makeText(UnionOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Created once in onCreate and used for the install check, registration and the payment
     * request.
     */
    private IWXAPI api;

    /**
     * Dispatches on resultCode rather than requestCode, so the called screen picks the branch
     * through the code it sets: 1 for invoice, 2 for address and 3 for coupon.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1://发票
                invoiceContent = data.getStringExtra("invoiceContent");
                invoiceHead = data.getStringExtra("invoiceHead");
                invoiceNo = data.getStringExtra("invoiceNo");
                tvInvoice.setText(invoiceContent);
                break;
            case 2:
                Map<String, Object> m = (Map<String, Object>) data.getSerializableExtra("data");
                // The parts are joined without separators, appended in the order province, city,
                // district, street, each only if its key is present.
                String loadAdd = "";
                if (m.containsKey("province")) {
                    loadAdd += m.get("province").toString();
                }
                if (m.containsKey("city")) {
                    loadAdd += m.get("city").toString();
                }
                if (m.containsKey("district")) {
                    loadAdd += m.get("district").toString();
                }
                if (m.containsKey("address")) {
                    loadAdd += m.get("address").toString();
                }
                tvAddress.setText(loadAdd);
                if (m.containsKey("consignee")) {
                    tvContract.setText(m.get("consignee").toString());
                }
                if (m.containsKey("mobile")) {
                    tvMobile.setText(m.get("mobile").toString());
                }
                if (m.containsKey("address_id")) {
                    // Setting address_id here is what lets buildbill proceed.
                    address_id = m.get("address_id").toString();
                }
                break;
            case 3:
                // The coupon id is only shown as a toast and is not stored.
                String aid = data.getStringExtra("couponId");
                Toast.makeText(this, aid, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.orderAddAddress_llContract://收货信息
                intent = new Intent();
                intent.setClass(UnionOrderAddActivity.this, AddressListActivity.class);
                // The request codes given here are not examined by onActivityResult.
                startActivityForResult(intent, 2);
                break;
            case R.id.orderAdd_rlInvoice://发票
                // inv_content_list is passed on as its JSON text for the invoice screen to parse.
                if (map.containsKey("inv_content_list")) {
                    intent = new Intent();
                    intent.putExtra("data", map.get("inv_content_list").toString());
                    intent.setClass(UnionOrderAddActivity.this, OrderAddInvoiceActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(this, "无发票信息!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.orderAddService_rlWxPay://微信支付
                PAY_TYPE = 0;
                upPayUI();
                break;
            case R.id.orderAddService_rlAliPay://支付宝
                PAY_TYPE = 1;
                upPayUI();
                break;
            case R.id.orderAddGood_btnSubmit://提交订单
                buildbill();
                break;
            case R.id.orderAdd_imgBalance:
                // Balance use is a toggle independent of the WeChat or Alipay choice, so it has
                // its own flag rather than a PAY_TYPE value.
                if (checkBalance) { // 不使用余额
                    checkBalance = false;
                    imgBalance.setImageResource(R.drawable.pay_balance_normal);
                } else {
                    checkBalance = true;
                    imgBalance.setImageResource(R.drawable.pay_balance_selected);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_add_good);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a data extra the activity finishes before creating the WeChat API or registering
        // receivers.
        if (!intent.hasExtra("data")) {
            Toast.makeText(this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        }
        if (intent.hasExtra("isSelfSell")) {
            isSelfSell = intent.getStringExtra("isSelfSell");
        }
        map = JsonUtil.Json2Map(intent.getStringExtra("data"));
        // initView must run before initListener and loadGoodData, which use the view fields it
        // assigns.
        initView();
        initListener();
        loadGoodData();
        // The receivers are registered last, so they run only once views and map are ready;
        // onDestroy unregisters them.
        registerReceiver(broadcastReceiver, new IntentFilter("order_address_del"));
        registerReceiver(brPaySuccess, new IntentFilter("pay_success"));
        registerReceiver(brPayCancel, new IntentFilter("pay_cancel"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as when onCreate finished early, so the exception is swallowed; all three
        // are registered together, so stopping at the first failure loses nothing.
        try {
            unregisterReceiver(broadcastReceiver);

            unregisterReceiver(brPaySuccess);
            unregisterReceiver(brPayCancel);
        } catch (Exception err) {

        }

    }

    /**
     * 初始化控件控件
     */
    private void initView() {
        rlWxPay = findViewById(R.id.orderAddService_rlWxPay);
        rlAliPay = findViewById(R.id.orderAddService_rlAliPay);
        imgWxPay = findViewById(R.id.orderAddService_imgWxPay);
        imgAliPay = findViewById(R.id.orderAddService_imgAliPay);
        llContract = findViewById(R.id.orderAddAddress_llContract);

        btnSubmit = findViewById(R.id.orderAddGood_btnSubmit);
        tvGoodQty = findViewById(R.id.orderAddGood_tvGoodQty);
        tvSubTotal = findViewById(R.id.orderAddGood_tvSubTotal);
        rlInvoice = findViewById(R.id.orderAdd_rlInvoice);
        // The invoice row starts hidden, although initListener still wires its click.
        rlInvoice.setVisibility(View.GONE);

        //显示数据的TextView
        tvContract = findViewById(R.id.orderAddAddress_tvContract);
        tvMobile = findViewById(R.id.orderAddAddress_tvMobile);
        tvAddress = findViewById(R.id.orderAddAddress_tvAddress);
        tvInvoice = findViewById(R.id.orderAddGood_tvInvoice);

        tvShouldPay = findViewById(R.id.orderAddGood_tvShouldPay);
        tvFreePrice = findViewById(R.id.GoodOrderAdd_tvFreePrice);
        llpzFree = findViewById(R.id.GoodOrderAdd_llpzFree);

        rlBalancePay = findViewById(R.id.orderAddGood_rlBalancePay);
        tvBalance = findViewById(R.id.orderAdd_tvBalance);
        imgBalance = findViewById(R.id.orderAdd_imgBalance);

        llShopGoodsContent = findViewById(R.id.orderAdd_llShopGoodsContent);
        // Shop rows are added by loadGoodData, so the container is emptied first.
        llShopGoodsContent.removeAllViews();
    }

    /**
     * 初始化控件点击事件
     */
    private void initListener() {
        btnSubmit.setOnClickListener(this);
        llContract.setOnClickListener(this);
        rlInvoice.setOnClickListener(this);
        rlWxPay.setOnClickListener(this);
        rlAliPay.setOnClickListener(this);
        imgBalance.setOnClickListener(this);
    }

    /**
     * 跳转到订单详情页面
     */
    private void jumpOrderDetial() {
        // union_order_sn is whatever the last submit reply provided, and it stays null if no reply
        // contained order_sn; finishing the checkout screen keeps back navigation from returning
        // to it.
        Intent intent = new Intent();
        intent.setClass(UnionOrderAddActivity.this, UnionOrderDetailActivity.class);
        intent.putExtra("order_sn", union_order_sn);
        startActivity(intent);
        finish();
    }

    /**
     * 加载商品数据
     */
    private void loadGoodData() {
        if (map.containsKey("consignee")) {
            // A consignee value of the text "false" means there is no saved address, and any other
            // value is parsed as the address JSON.
            if (map.get("consignee").toString().equals("false")) {
                Toast.makeText(this, "你还没有填写收货地址", Toast.LENGTH_SHORT).show();
            } else {
                loadAddress(JsonUtil.Json2Map(map.get("consignee").toString()));
            }
        }
        if (map.containsKey("goodslist")) {
            List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("goodslist").toString());
            if (list.size() > 0) {
                // One order_item row is inflated per shop, and showGoods fills its goods list and
                // extends shop_cart_values.
                for (int i = 0; i < list.size(); i++) {
                    final Map<String, Object> m = list.get(i);
                    View v = LayoutInflater.from(UnionOrderAddActivity.this).inflate(R.layout.layout_order_item, llShopGoodsContent, false);
                    // imgShop and tvShopName are rebound to this shop's row before use, so earlier
                    // rows keep their own views and images.
                    imgShop = v.findViewById(R.id.shopItem_imgShop);
                    tvShopName = v.findViewById(R.id.shopItem_tvShopName);

                    if (m.containsKey("shipping_type")) {
                        // For example, shops with types 1 and 2 give "1,2,", which buildbill trims
                        // to "1,2".
                        shipping_type += m.get("shipping_type").toString() + ",";
                    }

                    if (m.containsKey("ru_name")) {
                        tvShopName.setText(m.get("ru_name").toString());
                    }
                    String ru_id = "";
                    if (m.containsKey("ru_id")) {
                        ru_id = m.get("ru_id").toString();
                    }
                    if (m.containsKey("goods_list")) {
                        showGoods(ru_id, JsonUtil.GetMapList(m.get("goods_list").toString()), v);
                    }


                    if (m.containsKey("bonus_id")) {
                        // This is an assignment, not an append, so each shop replaces the previous
                        // value.
                        bonus_id = m.get("bonus_id").toString() + ",";
                    }

                    if (m.containsKey("shop_logo")) {
                        Picasso.get()
                                .load(ImageUtil.initUrl(m.get("shop_logo").toString()))
                                .fit().centerCrop().config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.default_150)
                                .into(imgShop);
                    }

                    llShopGoodsContent.addView(v);
                }
            }
        }
        if (map.containsKey("order")) {
            Map<String, Object> m = JsonUtil.Json2Map(map.get("order").toString());
            loadDefaultInvoice(m);
        }
        // goodsNum is complete only here, after showGoods has run for every shop.
        tvGoodQty.setText("共" + goodsNum + "件商品");
        if (map.containsKey("all_amount")) {
            // For example, 99.00 is shown as ¥99.00, while a value that already holds ¥ is shown
            // unchanged.
            if (map.get("all_amount").toString().contains("¥")) {
                tvShouldPay.setText(map.get("all_amount").toString());
            } else {
                tvShouldPay.setText("¥" + map.get("all_amount").toString());
            }
        }

        if (map.containsKey("balance")) {
            // For example, a balance of "12" parses to 12.0 and shows as 当前余额￥12.0; zero, a
            // negative value or a missing key hides the balance row.
            double balance = Double.parseDouble(map.get("balance").toString());
            if (balance > 0) { // 有余额可以用
                tvBalance.setText("当前余额￥" + balance);
                rlBalancePay.setVisibility(View.VISIBLE);
            } else {
                rlBalancePay.setVisibility(View.GONE);
            }
        } else {
            rlBalancePay.setVisibility(View.GONE);
        }
    }

    /**
     * The payee comes first and the content is appended after a space, so payee A and content B
     * show as "A B".
     */
    private void loadDefaultInvoice(Map<String, Object> m) {
        if (m.containsKey("inv_payee")) {
            tvInvoice.setText(m.get("inv_payee").toString());
        }
        if (m.containsKey("inv_content")) {
            tvInvoice.setText(tvInvoice.getText().toString() + " " + m.get("inv_content").toString());
        }
    }

    private void showGoods(String ru_id, List<Map<String, Object>> listTemp, View v) {
        LinearLayout llGoodContent = v.findViewById(R.id.orderAddGood_llGoodContent);
        llGoodContent.removeAllViews();

        // Opens this shop's segment; for example, ru_id 5 with rec_ids 11 and 12 yields 5:11,12;
        // and a second shop 8 with rec_id 20 extends it to 5:11,12;8:20;.
        shop_cart_values += ru_id + ":";

        rlShippingMoney = v.findViewById(R.id.orderItem_rlShippingMoney);

        for (Map<String, Object> mm : listTemp) {
            // The per-item view fields are rebound to each inflated row, so image loads and texts
            // target the row being built.
            View v1 = LayoutInflater.from(UnionOrderAddActivity.this).inflate(R.layout.layout_order_add_good_item, llGoodContent, false);
            imgGood = v1.findViewById(R.id.orderAddGoodItem_imgGood);
            tvGoodName = v1.findViewById(R.id.orderAddGoodItem_tvGoodName);
            tvGoodProperty = v1.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
            tvGoodPrice = v1.findViewById(R.id.orderAddGoodItem_tvGoodPrice);
            tvGoodsNumber = v1.findViewById(R.id.orderPayGoodItem_tvGoodNum);

            if (mm.containsKey("goods_price")) {
                // Overwritten per item, so it ends with the last item's price.
                groupprice = mm.get("goods_price").toString();
                tvGoodPrice.setText("¥" + mm.get("goods_price").toString());
            }
            // 添加凭证
            if (mm.containsKey("rec_id") && !cart_ids.contains(mm.get("rec_id").toString())) {
                // Each rec_id is followed by a comma, and the final comma is trimmed after the
                // loop.
                shop_cart_values += mm.get("rec_id").toString() + ",";
            }

            if (mm.containsKey("goods_name")) {
                if (isSelfSell.equals("1")) {
                    Spannable spannable = new SpannableString("  自营   " + mm.get("goods_name").toString());
                    RoundBackgroundColorSpan span = new RoundBackgroundColorSpan(
                            Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"),
                            UnitUtil.sp2px(this, 10)); // 红色背景，白色字体，10sp字体大小
                    // The span covers indices 0 to 6 of the padded tag prefix, leaving the goods
                    // name itself unstyled.
                    spannable.setSpan(span, 0, 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvGoodName.setText(spannable);
                } else {
                    tvGoodName.setText(mm.get("goods_name").toString());
                }
            }
            if (mm.containsKey("goods_number")) {
                tvGoodsNumber.setText("x" + mm.get("goods_number").toString());
                // Adds to the running total that loadGoodData shows after all shops are built.
                goodsNum += Integer.parseInt(mm.get("goods_number").toString());
            }
            if (mm.containsKey("goods_thumb")) {
                Picasso.get().load(ImageUtil.initUrl(mm.get("goods_thumb").toString()))
                        .fit().centerCrop().config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgGood);
            }
            if (mm.containsKey("subtotal")) {
                // tvSubTotal is a single screen-level view, so it ends up showing the last item's
                // subtotal.
                tvSubTotal.setText("¥" + mm.get("subtotal").toString());
            }
            if (mm.containsKey("goods_attr")) {
                tvGoodProperty.setText(mm.get("goods_attr").toString());
            }
            //如果是卡券，不显示运费
            if(mm.containsKey("type") && "4".equals(mm.get("type"))){
                // A type of "4" hides this shop's shipping row; equals matches only a String value
                // of "4".
                rlShippingMoney.setVisibility(View.GONE);
            }
            llGoodContent.addView(v1);
        }
        // Trims the trailing comma and closes the shop with a semicolon; a shop with no new rec_id
        // yields ru_id followed by ":;".
        if (shop_cart_values.endsWith(",")) {
            shop_cart_values = shop_cart_values.substring(0, shop_cart_values.length() - 1);
        }
        shop_cart_values += ";";
    }

    /**
     * 加载默认收货信息
     */
    private void loadAddress(Map<String, Object> m) {
        if (m.containsKey("address_id")) {
            address_id = m.get("address_id").toString();
        }
        if (m.containsKey("consignee")) {
            tvContract.setText(m.get("consignee").toString());
        }
        if (m.containsKey("address")) {
            tvAddress.setText(m.get("address").toString());
        }
        if (m.containsKey("mobile")) {
            tvMobile.setText(m.get("mobile").toString());
        }
        if (m.containsKey("region")) {
            // region is prefixed after address is set, so region X and address Y show as XY;
            // without an address key, region is prefixed to the view's existing text.
            tvAddress.setText(m.get("region").toString() + tvAddress.getText().toString());
        }
    }

    /**
     * 更新支付方式显示UI
     */
    private void upPayUI() {
        // Only the two icons change, and a PAY_TYPE other than 0 or 1 leaves them as they are.
        switch (PAY_TYPE) {
            case 0://微信支付
                imgWxPay.setImageResource(R.drawable.pay_selected);
                imgAliPay.setImageResource(R.drawable.pay_bg);
                break;
            case 1://支付宝
                imgWxPay.setImageResource(R.drawable.pay_bg);
                imgAliPay.setImageResource(R.drawable.pay_selected);
                break;
        }
    }

    /**
     * 下单
     */
    private void buildbill() {
        // Submission requires a selected address, and nothing is sent without one.
        if(address_id.equals("")){
            Toast.makeText(this,"请先填写收货信息",Toast.LENGTH_SHORT).show();
            return;
        }
        // Each check removes one trailing separator left by loadGoodData, so calling buildbill
        // again after a failed submit does not shorten the values further.
        if (shipping_type != null && shipping_type.endsWith(",")) {
            shipping_type = shipping_type.substring(0, shipping_type.length() - 1);
        }
        if (bonus_id != null && bonus_id.endsWith(",")) {
            bonus_id = bonus_id.substring(0, bonus_id.length() - 1);
        }
        // For example, 5:11,12;8:20; becomes 5:11,12;8:20 for the request.
        if (shop_cart_values.endsWith(";")) {
            shop_cart_values = shop_cart_values.substring(0, shop_cart_values.length() - 1);
        }
        // The form-style parameters are concatenated as given; post sends them, and submitHandler
        // receives the reply.
        String buildSql = "token=" + Global.token;
        buildSql += "&shop_cart_values=" + shop_cart_values;
        buildSql += "&address_id=" + address_id;
        buildSql += "&type=addUnionOrder";
        // A PAY_TYPE outside 0 and 1 adds no pay_id.
        switch (PAY_TYPE) {
            case 0:
                buildSql += "&pay_id=" + 37;
                break; // 微信
            case 1:
                buildSql += "&pay_id=" + 9;
                break; // 支付宝
        }
        if (checkBalance) {
            buildSql += "&useBalance=1";
        } else {
            buildSql += "&useBalance=0";
        }
        post(buildSql, submitHandler);
    }

    /**
     * 从服务端获取微信支付参数
     *
     * @param id 订单号
     */
    private void getWxPayParams(String id) {
        // OkHttp runs these callbacks on a background thread, so both outcomes are passed to
        // getWxhandler, which handles them on the main thread it was created on.
        Request request = new Request.Builder()
                .url(Global.urlHost + "weixinpay/pay/app.php?ordersn=" + id)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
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
                // Any HTTP status arrives here, and only the field checks in getWxhandler decide
                // whether the body is usable.
                msg.obj = response.body().string();
                getWxhandler.sendMessage(msg);
            }
        });
    }
}
