/*
 * Lets the user pay for a business order with WeChat or Alipay, then opens EnterReviewActivity.
 * The order JSON and contact phone arrive as intent extras, and the order's goods_price is shown
 * on screen. Tapping a row picks the method in paytype, and the pay button calls onPay. Network
 * replies and SDK results are passed back through three Handlers so that the UI is only touched on
 * the main thread. A successful Alipay result sends a "business_success" broadcast, which this
 * activity's own receiver turns into navigation.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.util.JsonUtil;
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

public class PayBusinessActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llWx, llAli;
    private ImageView imgWx, imgAli;
    private Button btnPay;
    private TextView tvOrderPrice;
    private Map<String, Object> map;
    /**
     * 0 means WeChat and 1 means Alipay. It starts at 0, so WeChat is used if the user never taps
     * a row.
     */
    private int paytype = 0;
    /**
     * Read from the launching intent and passed on unchanged to EnterReviewActivity.
     */
    private String contactPhone;
    //微信支付

    private IWXAPI api;
    //自定义广播接收支付结果
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent that matches the "business_success" filter lands here, and its contents
            // are not checked.
            Intent i = new Intent();
            i.putExtra("state", "1");
            i.putExtra("contactPhone", contactPhone);
            i.setClass(PayBusinessActivity.this, EnterReviewActivity.class);
            startActivity(i);
            // Finishing removes the payment screen from the back stack, so pressing back on the
            // review screen does not return here.
            finish();
        }
    };


    //支付宝支付结果处理
    Handler aliPayHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden for both the success and the error message.
            hideProgress();
            switch (msg.what) {
                case 1:
                    // For what 1, obj is the order string that the Alipay SDK needs.
                    final String payInfo = msg.obj.toString();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(PayBusinessActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(payInfo, true);
                            // payV2 blocks until the user leaves the Alipay cashier, so it runs on
                            // its own thread and sends the result to mHandler, which runs on the
                            // main thread.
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
                    Toast.makeText(PayBusinessActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    //支付宝支付
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // getResultStatus gives the SDK's status code as a string, which is matched
                    // below.
                    AlipayPayResult aResult = new AlipayPayResult((HashMap) msg.obj);
                    // 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                    switch (aResult.getResultStatus()) {
                        // Both 9000 and 8000 send the broadcast, so a pending (8000) payment also
                        // moves on to the review screen. For example, "8000" shows a toast, and
                        // the receiver then starts EnterReviewActivity with state "1".
                        case "9000":
                            Toast.makeText(PayBusinessActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("business_success"));
                            break;
                        case "8000":
                            Toast.makeText(PayBusinessActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("business_success"));
                            break;
                        case "4000":
                            Toast.makeText(PayBusinessActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6001":
                            Toast.makeText(PayBusinessActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            break;
                        case "6002":
                            Toast.makeText(PayBusinessActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            break;
                        // Any other status code is ignored without a message.
                        default:
                            break;
                    }
                }
                break;
                default:
                    // Only what 1 is sent to this handler here, so this branch covers any other
                    // message code.
                    Toast.makeText(PayBusinessActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    //获取微信支付所需参数
    Handler getWxhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The app must be registered with the same app id as in createWXAPI before
                    // sendReq.
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    // If parsing returns null, nothing is shown and no request is sent.
                    Map<String, Object> dataMap = JsonUtil.Json2Map(msg.obj.toString());
                    if (dataMap != null) {
                        // The six keys are checked in a fixed order, and only the first missing
                        // one is reported. For example, a body with partnerid and prepayid but no
                        // package shows "缺少package", and no request is sent.
                        if (dataMap.containsKey("partnerid")) {
                            if (dataMap.containsKey("prepayid")) {
                                if (dataMap.containsKey("package")) {
                                    if (dataMap.containsKey("noncestr")) {
                                        if (dataMap.containsKey("timestamp")) {
                                            if (dataMap.containsKey("sign")) {
                                                PayReq request = new PayReq();
                                                request.appId = "YOUR_WECHAT_APP_ID";
                                                request.partnerId = dataMap.get("partnerid").toString();
                                                request.prepayId = dataMap.get("prepayid").toString();
                                                request.packageValue = dataMap.get("package").toString();
                                                request.nonceStr = dataMap.get("noncestr").toString();
                                                request.timeStamp = dataMap.get("timestamp").toString();
                                                request.sign = dataMap.get("sign").toString();
                                                // Sends the signed request to the WeChat app. This
                                                // handler does not act on the payment's outcome.
                                                api.sendReq(request);
                                            } else {
                                                Toast.makeText(PayBusinessActivity.this, "缺少sign", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(PayBusinessActivity.this, "缺少timestamp", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(PayBusinessActivity.this, "缺少noncestr", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(PayBusinessActivity.this, "缺少package", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(PayBusinessActivity.this, "缺少prepayid", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(PayBusinessActivity.this, "缺少partnerid", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 2:
                    // For what 2, obj holds the exception message from the failed HTTP call.
                    Toast.makeText(PayBusinessActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_paybusiness);
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Both extras are required. Without them, the activity finishes before the receiver is
        // registered, which is why onDestroy catches the unregister error.
        if (i.hasExtra("orderjson") && i.hasExtra("contactPhone")) {
            map = JsonUtil.Json2Map(i.getStringExtra("orderjson"));
            contactPhone = i.getStringExtra("contactPhone");
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            }
            // Stays registered until onDestroy, so a broadcast sent while this activity is alive
            // will navigate away.
            registerReceiver(broadcastReceiver, new IntentFilter("business_success"));
            initView();
            initListener();
            loadData();
        } else {
            Toast.makeText(PayBusinessActivity.this, "参数不全，无法进入支付", Toast.LENGTH_SHORT).show();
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
     * 微信支付初始化参数
     */

    private void getWxPayParams() {
        // onPay calls this only after checking that order_sn exists, so map.get("order_sn") is not
        // null here.
        String url = Global.urlHost + "weixinpay/pay/app.php?"
                + "ordersn=" + map.get("order_sn").toString() + "&money=100000";
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        openProgress();
        // OkHttp runs both callbacks on a background thread, so they only forward the result to
        // getWxhandler.
        okHttpClient.newCall(request).enqueue(new Callback() {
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
                // onResponse also runs for non-2xx HTTP statuses, so an error body is sent as what
                // 1 and fails the key checks in getWxhandler.
                msg.obj = response.body().string();
                getWxhandler.sendMessage(msg);
            }
        });
    }

    /**
     * 初始化支付方式选择图标
     */
    private void initImg() {
        // Resets both icons so that only the row tapped in onClick shows as selected.
        imgWx.setImageResource(R.drawable.pay_bg);
        imgAli.setImageResource(R.drawable.pay_bg);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        llWx = (LinearLayout) findViewById(R.id.businessPay_llWx);
        llAli = (LinearLayout) findViewById(R.id.businessPay_llAli);
        imgWx = (ImageView) findViewById(R.id.businessPay_imgWx);
        imgAli = (ImageView) findViewById(R.id.businessPay_imgAli);
        btnPay = (Button) findViewById(R.id.pay_btnPay);
        tvOrderPrice = (TextView) findViewById(R.id.businessPay_tvOrderPrice);
    }

    /**
     * 绑定事件
     */
    private void initListener() {
        llWx.setOnClickListener(this);
        llAli.setOnClickListener(this);
        btnPay.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Without goods_price, the price text and button keep their layout defaults.
        if (map.containsKey("goods_price")) {
            tvOrderPrice.setText("¥" + map.get("goods_price").toString());
            btnPay.setText("确认支付 ¥" + map.get("goods_price").toString());
        }
    }

    /**
     * 发起支付
     */
    private void onPay() {
        // Both keys are required before either payment method starts.
        if (map.containsKey("order_sn") && map.containsKey("goods_price")) {
            switch (paytype) {
                case 0:
                    // Parameters are fetched only when the WeChat app is installed, since sendReq
                    // needs it.
                    if (api.isWXAppInstalled()) {
                        getWxPayParams();
                    } else {
                        Toast.makeText(PayBusinessActivity.this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    // post is given aliPayHander, which expects what 1 with the order string or
                    // what 2 with an error text.
                    post("token=" + Global.token + "&type=appalipay&order_sn=" + map.get("order_sn").toString() + "&order_amount=10", aliPayHander);
                    break;
            }
        } else {
            Toast.makeText(PayBusinessActivity.this, "订单信息异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Choosing a row only sets paytype and updates the icons. Nothing is charged until
        // pay_btnPay is tapped.
        switch (v.getId()) {
            case R.id.businessPay_llAli:
                initImg();
                imgAli.setImageResource(R.drawable.pay_selected);
                paytype = 1;
                break;
            case R.id.businessPay_llWx:
                initImg();
                imgWx.setImageResource(R.drawable.pay_selected);
                paytype = 0;
                break;
            case R.id.pay_btnPay:
                onPay();
                break;
        }
    }
}
