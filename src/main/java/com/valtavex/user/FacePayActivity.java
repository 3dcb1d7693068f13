/*
 * Lets the user pay a shop an amount typed on this screen, choosing WeChat Pay or Alipay and
 * optionally applying their account balance. onPay checks the amount and posts an order request,
 * and the reply arrives on payHandler. If that reply says the balance covered everything, the flow
 * ends there. Otherwise the reply's fields go to the WeChat SDK, or for Alipay the whole reply
 * goes to PayTask on a worker thread whose result comes back through aliHandler. payType and
 * checkBalance are set by clicks and read again when the reply is handled, so changing them while
 * a request is in flight changes how its reply is treated.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class FacePayActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgShop, imgWxpay, imgAlipay, imgBalance;
    private TextView tvShopName, tvMoney, tvBalance;
    private EditText etMoney;
    private RelativeLayout rlWxpay, rlAlipay, rlBalancepay;
    private LinearLayout llConfirm;

    /**
     * Sent as payTp by onPay. payHandler reads it again when the reply arrives to decide which
     * payment SDK gets the reply.
     */
    private String payType = "wx";// 支付类型：wx/alipay
    private String shopname = "";
    private String shopimg = "";
    private String shop_id = "";
    /**
     * Comes from the optional "balance" intent extra and defaults to 0. It only decides whether
     * the balance row is shown and what that row's text says.
     */
    private double balance = 0.00;// 余额
    /**
     * Created once in onCreate. onPay uses it for the installed-app check, and payHandler uses it
     * to register the app and send the pay request.
     */
    private IWXAPI api;
    /**
     * Toggled by tapping imgBalance. onPay sends it as useBalance=1 or 0, and payHandler looks for
     * a balance-covered order only while it is true.
     */
    private Boolean checkBalance = false;// 是否勾选余额

    /**
     * Registered for "pay_success" in onCreate and unregistered in onDestroy. Any such broadcast
     * closes this screen.
     */
    BroadcastReceiver paySuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Handles the reply to onPay's request. A what of 1 carries the JSON reply text and a what of
     * 2 carries an error code or message. The progress indicator is hidden before either is
     * handled.
     */
    Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            switch (msg.what) {
                case 1:
                    final String response = msg.obj.toString();
                    final Map<String, Object> map = JsonUtil.Json2Map(response);

                    // The nested "order" value is parsed again from its string form. A
                    // balance_full_payed of "1" means no third-party payment is needed, so the
                    // screen announces success, broadcasts "face_pay_success" and closes without
                    // calling any SDK.
                    if (checkBalance && map.containsKey("order")) {
                        Map<String, Object> orderMap = JsonUtil.Json2Map(map.get("order").toString());
                        if (orderMap.containsKey("balance_full_payed") && orderMap.get("balance_full_payed").toString().equals("1")) {
                            Toast.makeText(FacePayActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("face_pay_success"));
                            // The order-list reload broadcast is only sent while
                            // OrderListServiceActivity exists, so nothing else receives it
                            // otherwise.
                            if (ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                                sendBroadcast(new Intent("order_list_fragment_reload"));
                            }
                            finish();
                            return;
                        }
                    }

                    if (payType.equals("wx")) {
                        // The six fields are checked in order and only the first missing one is
                        // named in the toast. If any is missing, no payment request is sent.
                        if (!map.containsKey("partnerid")) {
                            Toast.makeText(FacePayActivity.this, "没有partnerid", Toast.LENGTH_SHORT).show();
                        } else if (!map.containsKey("prepayid")) {
                            Toast.makeText(FacePayActivity.this, "没有prepayid", Toast.LENGTH_SHORT).show();
                        } else if (!map.containsKey("package")) {
                            Toast.makeText(FacePayActivity.this, "没有package", Toast.LENGTH_SHORT).show();
                        } else if (!map.containsKey("noncestr")) {
                            Toast.makeText(FacePayActivity.this, "没有noncestr", Toast.LENGTH_SHORT).show();
                        } else if (!map.containsKey("timestamp")) {
                            Toast.makeText(FacePayActivity.this, "没有timestamp", Toast.LENGTH_SHORT).show();
                        } else if (!map.containsKey("sign")) {
                            Toast.makeText(FacePayActivity.this, "没有sign", Toast.LENGTH_SHORT).show();
                        } else {
                            // The app is registered under the same id used in createWXAPI, and
                            // that id is also set as appId on the request. The other request
                            // fields are copied from the reply's values as strings.
                            api.registerApp("YOUR_WX_APP_ID");
                            PayReq request = new PayReq();
                            request.appId = "YOUR_WX_APP_ID";
                            request.partnerId = map.get("partnerid").toString();
                            request.prepayId = map.get("prepayid").toString();
                            request.packageValue = map.get("package").toString();
                            request.nonceStr = map.get("noncestr").toString();
                            request.timeStamp = map.get("timestamp").toString();
                            request.sign = map.get("sign").toString();
                            api.sendReq(request);
                        }
                    } else if (payType.equals("alipay")) {
                        // For Alipay the whole reply text is the order string given to payV2.
                        // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and
                        // its result map is posted to aliHandler as what 1.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(FacePayActivity.this);
                                Map<String, String> result = alipay.payV2(response, true);

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                aliHandler.sendMessage(msg);
                            }
                        };
                        new Thread(payRunnable).start();
                    }
                    break;
                case 2:
                    // The code "40001" shows a parameter-error toast, and "40000" shows a
                    // login-expired toast and clears the stored user data. Any other value is
                    // shown to the user as it is.
                    switch (msg.obj.toString()) {
                        case "40001":
                            Toast.makeText(FacePayActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;

                        case "40000":
                            Toast.makeText(FacePayActivity.this,"登录失效，请重新登录",Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(FacePayActivity.this);// 清空用户数据
                            break;
                        default:
                            Toast.makeText(FacePayActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Receives the result map that the Alipay thread posts and reads its resultStatus. A status
     * not listed below shows no toast and leaves the screen open.
     */
    private Handler aliHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {

                    // The raw cast relies on the Alipay thread having put the map returned by
                    // payV2 into msg.obj.
                    AlipayPayResult payResult = new AlipayPayResult((HashMap) msg.obj);

                    String resultStatus = payResult.getResultStatus();

                    switch (resultStatus) {
                        // 判断resultStatus 为9000则代表支付成功
                        case "9000":
                            Toast.makeText(FacePayActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("face_pay_success"));
                            if (ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                                sendBroadcast(new Intent("order_list_fragment_reload"));
                            }
                            finish();
                            break;
                        // A pending result still sends "face_pay_success" but keeps this screen
                        // open, unlike the success case.
                        case "8000":
                            Toast.makeText(FacePayActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("face_pay_success"));
                            break;
                        case "4000":
                            // 该笔订单支付失败
                            Toast.makeText(FacePayActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6002":
                            // 网络连接出错
                            Toast.makeText(FacePayActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6001":
                            // 用户取消支付
                            Toast.makeText(FacePayActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                }
                // Any message whose what is not 1 is reported as a generic payment error.
                default:
                    Toast.makeText(FacePayActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * The balance option is toggled by its icon only, since rlBalancepay gets no click listener.
     */
    private void initListener() {
        rlWxpay.setOnClickListener(this);
        rlAlipay.setOnClickListener(this);
        llConfirm.setOnClickListener(this);

        // 金额文本框监听
        etMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A leading "." gets a "0" put in front of it, so ".5" becomes "0.5", and the
                // cursor moves to the end. The setText here runs this watcher again on the new
                // text.
                if (etMoney.getText().toString().length() > 0) {
                    if (etMoney.getText().toString().substring(0, 1).equals(".")) {
                        etMoney.setText("0" + etMoney.getText().toString());
                        etMoney.setSelection(etMoney.getText().toString().length());
                    }
                }

                if (etMoney.getText().toString().length() > 0) {
                    // Everything after the first "." is kept, with any later "." turned into "0",
                    // and then cut to two digits. For example, "1.234" becomes "1.23" and "1.2.3"
                    // becomes "1.20".
                    int position = etMoney.getText().toString().indexOf(".");
                    if (position != -1) {
                        String temp1 = etMoney.getText().toString();
                        String temp2 = etMoney.getText().toString().substring(0, position + 1);
                        String temp3 = etMoney.getText().toString().substring(position + 1, etMoney.getText().toString().length()).replace(".", "0");

                        // 只能输入两位小数
                        if (temp3.length() > 2) {
                            temp3 = temp3.substring(0, 2);
                        }

                        // The text is only replaced when it changed, because setText fires this
                        // watcher again. Replacing it unconditionally would recurse without end.
                        if (!temp1.equals(temp2 + temp3)) {
                            etMoney.setText(temp2 + temp3);
                            etMoney.setSelection(etMoney.getText().toString().length());
                        }
                    }

                    // The preview adds a "0" after a trailing dot, so "12." is shown as "¥12.0".
                    // An empty field is shown as "¥0".
                    String check = etMoney.getText().toString();
                    if (check.substring(check.length() - 1, check.length()).equals(".")) {
                        check = check + "0";
                    }
                    tvMoney.setText("¥" + check);
                } else {
                    tvMoney.setText("¥0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgBalance.setOnClickListener(this);
    }

    private void initView() {
        imgShop = (ImageView) findViewById(R.id.facePay_imgShop);
        tvShopName = (TextView) findViewById(R.id.facePay_tvShopName);
        etMoney = (EditText) findViewById(R.id.facePay_etMoney);
        rlWxpay = (RelativeLayout) findViewById(R.id.facePay_rlWxpay);
        imgWxpay = (ImageView) findViewById(R.id.facePay_imgWxpay);
        rlAlipay = (RelativeLayout) findViewById(R.id.facePay_rlAlipay);
        imgAlipay = (ImageView) findViewById(R.id.facePay_imgAlipay);
        llConfirm = (LinearLayout) findViewById(R.id.facePay_llConfirm);
        tvMoney = (TextView) findViewById(R.id.facePay_tvMoney);

        // Loads the shop image into imgShop, using a placeholder drawable until the image is
        // ready.
        Picasso.get().load(ImageUtil.initUrl(shopimg)).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgShop);// 图片
        tvShopName.setText(shopname);

        rlBalancepay = (RelativeLayout) findViewById(R.id.facePay_rlBalancepay);
        tvBalance = (TextView) findViewById(R.id.facePay_tvBalance);
        imgBalance = (ImageView) findViewById(R.id.facePay_imgBalance);
        // The balance row is shown only for a positive balance, and the amount is printed as a
        // plain double.
        if (balance > 0) {
            rlBalancepay.setVisibility(View.VISIBLE);
            tvBalance.setText("当前余额￥" + balance);
        } else {
            rlBalancepay.setVisibility(View.GONE);
        }
    }

    private void onPay() {
        // The checks run in order: an empty field, then a trailing ".", then a value that parses
        // to zero or less. Each failure shows a toast and sends nothing.
        if (etMoney.getText().toString().length() == 0) {
            Toast.makeText(FacePayActivity.this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }

        String money = etMoney.getText().toString();
        if (money.substring(money.length() - 1, money.length()).equals(".")) {
            Toast.makeText(FacePayActivity.this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            return;
        }

        // The watcher guarantees a leading digit, so "0" or "0.0" parses to 0 and is rejected here.
        if (Float.parseFloat(money) <= 0) {
            Toast.makeText(FacePayActivity.this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only WeChat is checked for an installed app. Choosing Alipay skips straight to the
        // request.
        if (payType.equals("wx") && !api.isWXAppInstalled()) {
            Toast.makeText(FacePayActivity.this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
        } else {
            String params;
            // The fields are joined into one form string in a fixed order. userID is sent empty
            // and the amount is sent exactly as typed.
            params = "token=" + Global.token
                    + "&userID=&merchantID=" + shop_id
                    + "&moneyPaid=" + money
                    + "&type=faceToFacePay"
                    + "&payTp=" + payType;
            params = checkBalance ? params + "&useBalance=1" : params + "&useBalance=0";
            postV2(params, "v2/Index/controller/OrderManage", payHandler);
        }
    }

    @Override
    public void onClick(View v) {
        // Selecting WeChat or Alipay sets payType and swaps the two selection icons, so exactly
        // one of them shows as selected.
        switch (v.getId()) {
            case R.id.facePay_rlWxpay:// 微信支付
                payType = "wx";
                imgWxpay.setImageResource(R.drawable.pay_selected);
                imgAlipay.setImageResource(R.drawable.pay_bg);
                break;
            case R.id.facePay_rlAlipay:// 支付宝支付
                payType = "alipay";
                imgWxpay.setImageResource(R.drawable.pay_bg);
                imgAlipay.setImageResource(R.drawable.pay_selected);
                break;
            case R.id.facePay_llConfirm:// 确认付款
                onPay();
                break;
            case R.id.facePay_imgBalance://余额支付
                // Each tap flips checkBalance and swaps the icon to match. The value is only read
                // later, by onPay and payHandler.
                if (!checkBalance) {
                    checkBalance = true;
                    imgBalance.setImageResource(R.drawable.pay_balance_selected);
                } else {
                    checkBalance = false;
                    imgBalance.setImageResource(R.drawable.pay_balance_normal);
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_pay);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // All three shop extras are required. If any is missing, the screen shows a toast and
        // finishes before the API, the views or the receiver are set up.
        if (!intent.hasExtra("shopname") || !intent.hasExtra("shopimg") || !intent.hasExtra("shop_id")) {
            Toast.makeText(FacePayActivity.this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The API object is only created if it does not exist yet.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        }

        shopname = intent.getStringExtra("shopname");
        shopimg = intent.getStringExtra("shopimg");
        shop_id = intent.getStringExtra("shop_id");
        // The balance extra is optional and defaults to 0, which hides the balance row.
        balance = intent.getDoubleExtra("balance", 0);

        initView();
        initListener();

        // Registered last, so it only happens when onCreate ran to the end.
        registerReceiver(paySuccessReceiver, new IntentFilter("pay_success"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If onCreate returned early, the receiver was never registered, and unregisterReceiver
        // throws IllegalArgumentException in that case. The empty catch absorbs that exception.
        try {
            unregisterReceiver(paySuccessReceiver);
        } catch (Exception e) {
        }
    }
}
