/*
 * Collects a service order from a cart payload passed in the Intent, lets the user change the
 * quantity, pick a pay channel and choose whether to use the balance, then submits the order and
 * drives payment. onCreate parses the data extra into map. loadData fills the views and the shared
 * fields ru_id, goods_id, goods_attr_id and groupprice, which onSubmit and upCar later send.
 * Server replies arrive on Handlers: submitHandler either leaves at once for a result screen or
 * starts WeChat (getWxPayParams then getWxhandler) or Alipay (aliPayHander then mHandler). Payment
 * outcomes come back as the pay_success and pay_cancel broadcasts, whose receivers open the order
 * detail or group invite screen and finish this Activity.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.orders.ServiceOrderDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

/*服务下单*/
public class ServiceOrderAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * WeChat API handle, created once in onCreate. It is used to check that the app is installed
     * and to send the pay request, and getWxhandler registers it again before each send.
     */
    private IWXAPI api;

    private ImageView imgShopLogo;
    private TextView tvShopName;

    private ImageView imgGood;
    private TextView tvGoodName;
    private TextView tvGoodProperty;
    private TextView tvGoodPrice;

    private RelativeLayout rlBalance;
    private ImageView imgBalance;
    private TextView tvBalance;

    private LinearLayout llContent;
    private LinearLayout llGoods;
    private TextView tvShouldPay;//应付
    private RelativeLayout rlpzFree;
    private TextView tvFreePrice;

    private TextView tvMobile;//手机号
    private LinearLayout llMobile;
    private RelativeLayout rlAliPay;
    private RelativeLayout rlWxPay;
    private ImageView imgAliPay;
    private ImageView imgWxPay;

    private ImageButton imgBtnReduce;
    private ImageButton imgBtnAdd;
    private TextView tvSubtotal;
    private EditText etGoodsNum;
    private Button btnSubmit;

    /**
     * Parsed from the data extra in onCreate. onSubmit, upCar and loadData all read it without a
     * null check. It must hold cart_value before an order can be submitted or the quantity
     * changed.
     */
    private Map<String,Object> map = null;

    private String ru_id = "";//商城id 提交订单时候用
    /**
     * Spec id of the last goods item in loadData that carries goods_attr_id; upCar sends it as
     * arr, and it stays empty if no item has one.
     */
    private String goods_attr_id = "";
    /**
     * order_id and pzuser_id come from optional extras and stay null when absent; goods_id is
     * overwritten for each goods item in loadData and is read only by upCar.
     */
    private String order_id,goods_id;//详情id
    /**
     * Set by submitHandler from the reply's order.order_id; doPayCancel and regoOrderDetail pass
     * it on, so it is null if no submit reply carried it.
     */
    private String myorder_id;//我自己的订单Id
    private String pzuser_id;
    /**
     * Filled from the goods_type2 extra; onSubmit and regoOrderDetail compare it with "3" and "1",
     * and any other value adds no type parameter.
     */
    private String buytype = "";//购买类型，3为拼团
    /**
     * Starts true when the free extra exists, but loadData clears it unless the payload's free
     * count is positive. While true it makes onSubmit send free=1 and subtracts groupprice from
     * the shown totals.
     */
    private boolean ispzfree = false;//拼团赠送一个服务
    /**
     * Kept as text and parsed with Double.parseDouble wherever the free deduction is applied.
     */
    private String groupprice = "";//拼团价格

    /**
     * Read by onSubmit to choose the pay_id value and by submitHandler to choose the pay SDK; only
     * onClick changes it.
     */
    private int PAY_TYPE=0;//0 微信 1 支付宝
    /**
     * Toggled by the balance icon in onClick; onSubmit sends it as useBalance 1 or 0.
     */
    private boolean checkBalance = false;//是否选中余额

    /**
     * 下订单
     *
     */
    private void onSubmit() {
        // Checked first because the request body needs cart_value; without it nothing is sent.
        if (!map.containsKey("cart_value")) {
            Toast.makeText(this, "缺少参数cart_value", Toast.LENGTH_SHORT).show();
            return;
        }
        // Form body built by plain concatenation, so values go out exactly as stored; bonus_id is
        // always sent empty.
        String postBody = "token="+Global.token+
                "&bonus_id=&ru_id="+ru_id+ //商家ru_id
                "&cart_value="+map.get("cart_value").toString();
        // The XOR is true when exactly one id is present. For example, pzuser_id null with
        // order_id set stops here, while both null or both set pass.
        if(pzuser_id == null ^ order_id == null){
            Toast.makeText(this, "拼主信息不全", Toast.LENGTH_SHORT).show();
            return;
        }
        // After the check above, a non-null order_id means pzuser_id is also set, so both group
        // fields are appended together.
        if(order_id!=null){
            postBody+="&pin_u="+order_id+"&pin_order="+pzuser_id;
        }
        //区分拼团
        if (buytype.equals("3")) {
            // buytype 3 sends the group type and buytype 1 sends the service type with goods_type
            // 4.
            postBody += "&type=addgroupdone";
        }else if (buytype.equals("1")) {
            postBody += "&type=addservicedone&goods_type=4";
        }
        // free is always present in the body, as either 1 or empty.
        postBody += ispzfree?"&free=1":"&free=";
        // PAY_TYPE 0 sends 37 and PAY_TYPE 1 sends 9; submitHandler later opens the SDK for the
        // same PAY_TYPE.
        if(PAY_TYPE == 0){
            postBody += "&pay_id=37";
        }else if(PAY_TYPE == 1){
            postBody += "&pay_id=9";
        }
        if(checkBalance)
            postBody += "&useBalance=1";
        else
            postBody += "&useBalance=0";
        // The reply reaches submitHandler, which reads what 1 as response text and what 2 as an
        // error message.
        post(postBody,submitHandler);
    }

    /**
     * Handles the submit reply. On success it records myorder_id and order_sn, then takes one of
     * three exits: nothing left to pay, balance already covered the whole amount, or start a
     * third-party payment with the order number.
     */
    Handler submitHandler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    Map<String, Object> obj = JsonUtil.Json2Map(msg.obj.toString());
                    // order_sn stays empty when the reply lacks order.order_sn.
                    String order_sn = "";//订单号
                    if(obj.containsKey("order")){
                        Map<String, Object> orderObj = JsonUtil.Json2Map(obj.get("order").toString());
                        if(orderObj.containsKey("order_sn"))
                            order_sn = orderObj.get("order_sn").toString();
                        if (orderObj.containsKey("order_id")) {
                            myorder_id = orderObj.get("order_id").toString();
                        }
                    }
                    // Sent as soon as a free-gift order is created, whether or not a payment
                    // follows.
                    if(ispzfree)
                        sendBroadcast(new Intent("pzfree_addorder_success"));

                    // The amount due is read back from the label after dropping its first
                    // character, the currency sign. "¥0.0" gives 0 and takes the no-payment path,
                    // so the label must always be one sign character followed by a number.
                    String order = tvShouldPay.getText().toString();
                    if(Double.parseDouble(order.substring(1,order.length()))==0){
                        if(obj.containsKey("order")){
                            Map<String, Object> orderObj = JsonUtil.Json2Map(obj.get("order").toString());

                            if(orderObj.containsKey("order_id")){
                                Intent intent = new Intent();
                                intent.setClass(ServiceOrderAddActivity.this, InvitePinActivity.class).putExtra("order_id", orderObj.get("order_id").toString());
                                startActivity(intent);
                                finish();
                            }
                        }
                        // With a zero total but no order.order_id in the reply, this breaks
                        // without navigating and the screen stays open.
                        break;
                    }else {

                        if(obj.containsKey("order")){
                            Map<String, Object> orderObj = JsonUtil.Json2Map(obj.get("order").toString());
                            // balance_full_payed in the reply means the balance paid everything,
                            // so no pay SDK is started and the detail screen opens at once.
                            if(orderObj.containsKey("order_id")&&orderObj.containsKey("balance_full_payed")){
                                hideProgress();
                                Toast.makeText(ServiceOrderAddActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(ServiceOrderAddActivity.this, ServiceOrderDetailActivity.class).putExtra("order_id", orderObj.get("order_id").toString());
                                startActivity(intent);
                                finish();
                                break;
                            }
                        }


                        // The order already exists on the server whichever branch runs here; only
                        // PAY_TYPE 0 and 1 start a payment.
                        switch (PAY_TYPE){
                            case 0:
                                // Without the WeChat app only a toast is shown; the created order
                                // is left unpaid and this screen stays open.
                                if (!api.isWXAppInstalled()){
                                    Toast.makeText(ServiceOrderAddActivity.this,"您没有安装微信，不能使用微信支付!",Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                getWxPayParams(order_sn);
                                break;
                            case 1:
                                // Asks the server for the signed Alipay order string; the reply
                                // lands in aliPayHander.
                                ServiceOrderAddActivity.this.post("token="+Global.token+"&type=appalipay&order_sn="+order_sn,aliPayHander,false);
                                break;
                        }

                    }


                    break;
                case 2:
                    hideProgress();
                    Toast.makeText(ServiceOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Receives the Alipay order string. payV2 blocks until the user leaves the Alipay flow, so it
     * runs on a new thread and its result map is sent to mHandler on the main thread.
     */
    Handler aliPayHander = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    final String payInfo = msg.obj.toString();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(ServiceOrderAddActivity.this);
                            // true asks the SDK to show its loading UI while the call blocks.
                            Map<String,String> result = alipay.payV2(payInfo,true);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            // The message goes to mHandler, not to this Handler; what 1 tells
                            // mHandler that obj is the result map.
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                case 2:
                    Toast.makeText(ServiceOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /*支付宝回调*/
    private Handler mHandler = new Handler(){

        // MineNotify is posted for every message before the result is checked, so subscribers
        // refresh whatever the outcome.
        public void handleMessage(Message msg){
            EventBus.getDefault().post(new MineNotify());
            switch(msg.what){
                case 1:
                    //支付宝同步返回字段
                    AlipayPayResult payResult = new AlipayPayResult((HashMap<String,String>)msg.obj);

                    String resultInfo = payResult.getResultStatus();
                    // Only status 9000 leads to pay_success; 4000, 6001, 6002 and 8000 each show
                    // their own toast and all lead to pay_cancel.
                    switch (resultInfo){
                        case "9000":
                            Toast.makeText(ServiceOrderAddActivity.this, "支付成功!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        case "4000":
                            Toast.makeText(ServiceOrderAddActivity.this, "订单支付失败!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6001":
                            Toast.makeText(ServiceOrderAddActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6002":
                            Toast.makeText(ServiceOrderAddActivity.this, "网络连接出错!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "8000":
                            Toast.makeText(ServiceOrderAddActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        // Any other status shows nothing and sends no broadcast, so the screen
                        // stays open.
                        default:

                            break;
                    }

                    break;

                default:
                    Toast.makeText(ServiceOrderAddActivity.this,"支付出错!",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /*获取微信支付成功参数*/
    private void getWxPayParams(String orderNo){
        // Fetches the WeChat prepay parameters with a fresh OkHttpClient instead of post, keyed by
        // the order number in the query string.
        String reqUrl = Global.urlHost+"weixinpay/pay/app.php?ordersn="+orderNo;
        Request request = new Request.Builder().url(reqUrl).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // enqueue runs the call off the main thread; both callbacks hand their result to
        // getWxhandler, so all UI work happens on the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // what 2 carries the exception message, which getWxhandler shows as a toast.
                final Message msg = getWxhandler.obtainMessage();
                msg.what = 2;
                msg.obj = e.getMessage();
                getWxhandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = getWxhandler.obtainMessage();
                msg.what = 1;
                // The whole body is read on the network thread; what 1 marks it as JSON for the
                // handler.
                msg.obj = response.body().string();
                getWxhandler.sendMessage(msg);
            }
        });
    }

    /**
     * Turns the server's JSON into a WeChat PayReq. partnerid, prepayid, package, noncestr,
     * timestamp and sign must all be present, otherwise a toast names the missing group and
     * nothing is sent.
     */
    Handler getWxhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The same app id is registered here, used in the PayReq below and given to
                    // createWXAPI in onCreate, so all three must stay equal.
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    Map<String,Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    //获取支付参数
                    if (map!=null) {
                        // The if-body is empty and only the else acts; prepayid must also be
                        // non-null because its toString is called below.
                        if(map.containsKey("partnerid")&&map.containsKey("prepayid")&&map.get("prepayid")!=null&&map.containsKey("package")){}
                        else{
                            Toast.makeText(ServiceOrderAddActivity.this,"缺少partnerid/prepayid/package",Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if(map.containsKey("noncestr")&&map.containsKey("timestamp")&&map.containsKey("sign")){}
                        else{
                            Toast.makeText(ServiceOrderAddActivity.this,"缺少noncestr/timestamp/sign",Toast.LENGTH_SHORT).show();
                            break;
                        }
                        PayReq request = new PayReq();
                        request.appId = "YOUR_WECHAT_APP_ID";
                        request.partnerId = map.get("partnerid").toString();
                        request.prepayId= map.get("prepayid").toString();
                        request.packageValue = map.get("package").toString();
                        request.nonceStr= map.get("noncestr").toString();
                        request.timeStamp= map.get("timestamp").toString();
                        request.sign= map.get("sign").toString();

                        // sendReq only hands the request to WeChat. This Handler never sees the
                        // outcome; the screen moves on when a pay_success or pay_cancel broadcast
                        // arrives.
                        api.sendReq(request);
                    }

                    // Posted even when map is null, but skipped when a missing-field break above
                    // has run.
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    Toast.makeText(ServiceOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Applies the server's reply after a quantity change: both totals and the count field are
     * overwritten with server values.
     */
    Handler upcarhandle = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    Map<String, Object> response = JsonUtil.Json2Map(msg.obj.toString());
                    if (response.containsKey("amount") &&response.containsKey("goods_number")) {
                        // The free deduction applies only when ispzfree is set. For amount "120"
                        // and groupprice "40" the label becomes "¥80.0"; with ispzfree false it is
                        // "¥120.0". groupprice must still parse even when multiplied by 0.
                        tvSubtotal.setText("¥"+(Double.parseDouble(response.get("amount").toString()) - Double.parseDouble(groupprice) * (ispzfree?1:0)));
                        tvShouldPay.setText("¥"+(Double.parseDouble(response.get("amount").toString()) - Double.parseDouble(groupprice) * (ispzfree?1:0)));
                        // The quantity is written back from the server, replacing the number upCar
                        // asked for.
                        etGoodsNum.setText(response.get("goods_number").toString());
                    }
                    break;
                case 2:
                    Toast.makeText(ServiceOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Sends the new quantity for the cart entry, and upcarhandle handles the reply. onClick keeps
     * the requested number at 1 or more.
     */
    private void upCar(int number){
     /*
                 token:用户标识
                 type:addnumber(直接输入商品数量)
                 goods_id:商品id
                 cart_value:cart_id值
                 number:购买数量
                 arr:商品规格id
                 bonus_id
         */
        String postBody = "token="+ Global.token+
                "&type="+
                "addnumber"+
                "&goods_id="+
                goods_id+
                "&cart_value="
                + map.get("cart_value").toString();
        postBody += "&number=" + number;
        // arr and goods_id come from the goods items parsed last in loadData.
        postBody += "&arr=" + goods_attr_id;
        postBody += "&bonus_id=";
        post(postBody,upcarhandle);
    }

    BroadcastReceiver brPaySuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Handler binds to the main looper because onReceive runs there, so
            // regoOrderDetail runs on the UI thread after 600 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    regoOrderDetail();
                }
            },600);

        }
    };

    /**
     * Uses the same 600 ms delay as the success receiver. A cancel still opens the order detail
     * because the order already exists unpaid.
     */
    BroadcastReceiver brPayCancel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPayCancel();
                }
            },600);
        }
    };

    /*取消支付回调*/
    private void doPayCancel(){
        // Opens the detail of the order created in submitHandler, then closes this screen.
        Intent intent = new Intent();
        intent.setClass(ServiceOrderAddActivity.this, ServiceOrderDetailActivity.class).putExtra("order_id", myorder_id);
        startActivity(intent);
        finish();
    }

    /*支付成功回调*/
    private void regoOrderDetail(){
        // For a group purchase the invite screen is first told to refresh for order_id, which is
        // null when no order_id extra was given. After 500 more ms it is reopened for myorder_id,
        // so the refresh goes out before the new screen starts.
        if (buytype.equals("3")) {
            Intent intent1 = new Intent("invite_pin_refresh");
            intent1.putExtra("order_id", order_id);
            sendBroadcast(intent1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent theintent = new Intent();
                    theintent.setClass(ServiceOrderAddActivity.this, InvitePinActivity.class).putExtra("order_id", myorder_id);
                    startActivity(theintent);
                    finish();
                }
            },500);
        }else {
            // Every other buytype opens the service order detail at once.
            Intent theintent = new Intent();
            theintent.setClass(ServiceOrderAddActivity.this, ServiceOrderDetailActivity.class).putExtra("order_id", myorder_id);
            startActivity(theintent);
            finish();
        }
    }

    //生命周期===========================================
    @Override
    protected void onCreate(Bundle savedInstanceState){
        setContentView(R.layout.activity_order_add_service);
        super.onCreate(savedInstanceState);

        //1.获取Intent参数,并作判断
        Intent intent = getIntent();
        // Both the data and goods_type2 extras are needed for this screen.
        if(!intent.hasExtra("data")||!intent.hasExtra("goods_type2")){
            Toast.makeText(this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Only the presence of the free extra matters here, not its value; loadData may clear the
        // flag again.
        if(intent.hasExtra("free")){
            ispzfree = true;
        }
        if(intent.hasExtra("order_id")){
            order_id = intent.getStringExtra("order_id");
        }
        if(intent.hasExtra("pzuser_id")){
            pzuser_id = intent.getStringExtra("pzuser_id");
        }
        // The API handle is created only if not already set.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        }


        // map is filled before initView, initListener and loadData run; loadData reads the payload
        // only through it.
        String data = intent.getStringExtra("data");
        map = JsonUtil.Json2Map(data);
        buytype = intent.getStringExtra("goods_type2");


        // Registered before any payment can start; onDestroy unregisters both receivers.
        registerPayReceiver(brPaySuccess,new IntentFilter("pay_success"));
        registerPayReceiver(brPayCancel,new IntentFilter("pay_cancel"));

        //2.初始化组件
        initView();

        //3.初始化事件
        initListener();

        //4.加载参数数据
        loadData();

    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it; earlier versions lack that flag and use the plain overload.
     */
    private void registerPayReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Looks up views once; loadData later repoints the goods item fields at the views of each
     * inflated row.
     */
    private void initView(){
        rlWxPay = (RelativeLayout) findViewById(R.id.orderAddService_rlWxPay);
        rlAliPay = (RelativeLayout) findViewById(R.id.orderAddService_rlAliPay);
        imgWxPay = (ImageView) findViewById(R.id.orderAddService_imgWxPay);
        imgAliPay = (ImageView) findViewById(R.id.orderAddService_imgAliPay);

        tvFreePrice = (TextView) findViewById(R.id.orderAddService_tvFreePrice);
        rlpzFree = (RelativeLayout) findViewById(R.id.orderAddService_rlpzFree);

        imgBtnReduce = (ImageButton) findViewById(R.id.orderAddService_imgBtnReduce);
        imgBtnAdd = (ImageButton) findViewById(R.id.orderAddService_imgBtnAdd);
        tvSubtotal = (TextView) findViewById(R.id.orderAddService_tvSubtotal);
        etGoodsNum = (EditText) findViewById(R.id.orderAddService_etGoodsNum);
        btnSubmit = (Button) findViewById(R.id.orderAddService_btnSubmit);

        imgShopLogo = (ImageView) findViewById(R.id.shopItem_imgShop);
        tvShopName = (TextView) findViewById(R.id.shopItem_tvShopName);

        imgGood = (ImageView) findViewById(R.id.orderAddGoodItem_imgGood);
        tvGoodName = (TextView) findViewById(R.id.orderAddGoodItem_tvGoodName);
        tvGoodPrice = (TextView) findViewById(R.id.orderAddGoodItem_tvGoodPrice);

        tvShouldPay = (TextView) findViewById(R.id.orderAddService_tvShouldPay);

        tvMobile = (TextView) findViewById(R.id.orderAddService_tvMobile);

        llContent = (LinearLayout) findViewById(R.id.orderAddService_llContent);

        llGoods = (LinearLayout) findViewById(R.id.orderAddService_llGoods);
        llMobile = (LinearLayout) findViewById(R.id.orderAddService_llMobile);
        // Clears any rows the layout defines so loadData adds the only goods rows. The phone label
        // is emptied so onClick treats the phone as unbound until loadData fills it.
        llGoods.removeAllViews();
        tvMobile.setText("");

        rlBalance = (RelativeLayout) findViewById(R.id.orderAddService_rlBalancePay);
        imgBalance = (ImageView) findViewById(R.id.orderAddService_imgBalance);
        tvBalance = (TextView) findViewById(R.id.orderAddService_tvBalance);

    }

    /**
     * Every click goes to onClick, which tells the views apart by id.
     */
    private void initListener(){
        btnSubmit.setOnClickListener(this);
        imgBtnReduce.setOnClickListener(this);
        imgBtnAdd.setOnClickListener(this);
        llMobile.setOnClickListener(this);
        rlWxPay.setOnClickListener(this);
        rlAliPay.setOnClickListener(this);
        imgBalance.setOnClickListener(this);
    }

    /**
     * Fills the screen from map in a fixed order: phone, quantity, goods groups, then the free
     * deduction and balance. The deduction must come after goodslist because it reads the total
     * set there and groupprice from the items.
     */
    private void loadData(){
        if(map.containsKey("mobile")){
            tvMobile.setText(map.get("mobile").toString());
        }
        if(map.containsKey("goods_number")){
            etGoodsNum.setText(map.get("goods_number").toString());
        }

        // mobile_phone overrides mobile when both exist.
        if(map.containsKey("mobile_phone")){
            tvMobile.setText(map.get("mobile_phone").toString());
        }


        // Each goodslist entry holds a shop's data. A later entry overwrites the shop name, logo,
        // ru_id and total, so the last entry's values are kept.
        if(map.containsKey("goodslist")) {
            List<Map<String, Object>> datas = JsonUtil.GetMapList(map.get("goodslist").toString());
            for (Map<String, Object> data : datas) {
                if(data.containsKey("amount")){
                    tvShouldPay.setText("¥"+data.get("amount").toString());
                }
                if(data.containsKey("ru_name")) {
                    tvShopName.setText(data.get("ru_name").toString());
                }
                if(data.containsKey("shop_logo")){
                    Picasso.get().load(ImageUtil.initUrl(data.get("shop_logo").toString())).fit().
                            centerCrop().
                            config(Bitmap.Config.RGB_565).
                            placeholder(R.drawable.default_150).
                            into(imgShopLogo);
                }

                // ru_id is later sent in the submit body.
                if(data.containsKey("ru_id")){
                    ru_id = data.get("ru_id").toString();
                }

                if(data.containsKey("goods_list")){
                    List<Map<String, Object>> dataList = JsonUtil.GetMapList(data.get("goods_list").toString());
                    for(Map<String, Object> itemMap:dataList){
                        // One row is inflated per goods item and added to llGoods below; llContent
                        // only supplies layout parameters because attach is false.
                        View view = LayoutInflater.from(this).
                                inflate(R.layout.layout_order_add_good_item, llContent, false);

                        // The item fields now point at this row's views, so after the loops they
                        // refer to the last row.
                        imgGood = (ImageView) view.findViewById(R.id.orderAddGoodItem_imgGood);
                        tvGoodName = (TextView)view.findViewById(R.id.orderAddGoodItem_tvGoodName);
                        tvGoodProperty = (TextView)view.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
                        tvGoodPrice = (TextView)view.findViewById(R.id.orderAddGoodItem_tvGoodPrice);

                        // goods_id is overwritten per item, so upCar uses the last item's id; the
                        // click listener reads the id back from the view tag.
                        if(itemMap.containsKey("goods_id")){
                            goods_id = itemMap.get("goods_id").toString();

                            view.setTag(itemMap.get("goods_id").toString());
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String tag = v.getTag().toString();
                                    shopItemClicked(tag);
                                }

                                private void shopItemClicked(String id){
                                    Intent intent = new Intent();
                                    intent.putExtra("goods_id", id);
                                }
                            });
                        }

                        if(itemMap.containsKey("goods_name")){
                            tvGoodName.setText(itemMap.get("goods_name").toString());
                        }
                        if(itemMap.containsKey("goods_thumb")){
                            Picasso.get().load(ImageUtil.initUrl(itemMap.get("goods_thumb").toString())).fit().
                                    centerCrop().
                                    config(Bitmap.Config.RGB_565).
                                    placeholder(R.drawable.default_150).
                                    into(imgGood);
                        }
                        // tvSubtotal is a single label outside the rows, so the last item's
                        // subtotal is the one left shown.
                        if(itemMap.containsKey("subtotal")){
                            tvSubtotal.setText("¥"+itemMap.get("subtotal").toString());
                        }
                        if(itemMap.containsKey("goods_attr")){
                            tvGoodProperty.setText(itemMap.get("goods_attr").toString());
                        }
                        if(itemMap.containsKey("goods_attr_id")){
                            goods_attr_id = itemMap.get("goods_attr_id").toString();
                        }
                        // groupprice comes from the last item carrying goods_price, and it is what
                        // the free deduction subtracts.
                        if(itemMap.containsKey("goods_price")){
                            groupprice = itemMap.get("goods_price").toString();//拼团价格 组装购物车的时候用
                            tvGoodPrice.setText("¥"+itemMap.get("goods_price").toString());
                        }
                        llGoods.addView(view);
                    }
                }
            }
        }

        // An empty free value counts as 0. For example, free "" becomes "0" and turns the gift
        // off, while a positive count together with the free extra shows the deduction row.
        if (map.containsKey("free")) {
            //判断免费版需要
            int shuoldbe = Integer.parseInt(!map.get("free").toString().equals("")?map.get("free").toString():"0");
            // The payload count and the Intent flag are both needed. Otherwise ispzfree is
            // cleared, so onSubmit sends an empty free and upcarhandle subtracts nothing.
            if (shuoldbe > 0 && ispzfree) {
                rlpzFree.setVisibility(View.VISIBLE);
                tvFreePrice.setText("¥-" + groupprice);
                String order = tvShouldPay.getText().toString();
                try {
                    // Strips the currency sign and subtracts groupprice. For example, "¥100" with
                    // groupprice "30" becomes "¥70.0". A parse failure in either value is reported
                    // to the crash service and leaves the total unchanged.
                    Double hasPay = Double.parseDouble(order.substring(1, order.length()));
                    tvShouldPay.setText("¥" + (hasPay - Double.parseDouble(groupprice)));
                } catch (NumberFormatException e) {
                    CrashReport.postCatchedException(e);
                }
            } else {
                ispzfree = false;
            }
        }

        // The balance row shows only for a positive balance. For example, "12.5" shows 当前余额￥12.5,
        // while "0" or a missing key hides the row.
        if(map.containsKey("balance")){
            double balance = Double.parseDouble(map.get("balance").toString());
            if(balance<=0){
                rlBalance.setVisibility(View.GONE);
            }else {
                tvBalance.setText("当前余额￥"+balance);
            }
        }else {
            rlBalance.setVisibility(View.GONE);
        }

    }

    // 选择手机号===============================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode 223 is acted on, whatever the requestCode; its data must carry a mobile
        // extra, which becomes the phone label.
        if(resultCode==223)
        {
            if(!data.hasExtra("mobile")){
                Toast.makeText(this, "参数有误", Toast.LENGTH_SHORT).show();
                return;
            }
            tvMobile.setText(data.getStringExtra("mobile").toString());
        }
    }

    /**
     * Marks exactly one of the two pay rows as selected to match PAY_TYPE.
     */
    private void upPayUI(){
        switch (PAY_TYPE){
            case 0:
                imgWxPay.setImageResource(R.drawable.pay_selected);
                imgAliPay.setImageResource(R.drawable.pay_bg);
                break;
            case 1:
                imgWxPay.setImageResource(R.drawable.pay_bg);
                imgAliPay.setImageResource(R.drawable.pay_selected);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.orderAddService_btnSubmit:
                onSubmit();
                break;
            case R.id.orderAddService_imgBtnReduce:
                // The quantity never goes below 1: a field showing "1" does nothing, while "3"
                // requests 2. The field text must parse as an integer here and in the add branch.
                if (Integer.parseInt(etGoodsNum.getText().toString()) <= 1) {
                    return;
                }
                upCar(Integer.parseInt(etGoodsNum.getText().toString()) - 1);
                break;
            case R.id.orderAddService_imgBtnAdd:
                // No upper limit is checked here; upcarhandle sets the final count from the
                // server's reply.
                upCar(Integer.parseInt(etGoodsNum.getText().toString()) + 1);
                break;
            // A phone can be bound only while the label is empty; binding opens a screen with
            // request code 222, and onActivityResult reads its result.
            case R.id.orderAddService_llMobile:
                //当已经设置了手机号的情况，则不让进入修改手机号
                if (!tvMobile.getText().toString().equals("")) {
                    Toast.makeText(this, "已经绑定手机", Toast.LENGTH_SHORT).show();
                } else
                {
                    Intent intent = new Intent();
                    intent.setClass(ServiceOrderAddActivity.this, BindMobileActivity.class);
                    startActivityForResult(intent, 222);
                }
                break;
            case R.id.orderAddService_rlWxPay:
                PAY_TYPE = 0;

                upPayUI();
                break;
            case R.id.orderAddService_rlAliPay:
                PAY_TYPE = 1;

                upPayUI();
                break;
            // The break inside the if stops the lines below from undoing the change, so each tap
            // flips checkBalance and its icon once.
            case R.id.orderAddService_imgBalance:
                if(!checkBalance){
                    checkBalance = true;
                    imgBalance.setImageResource(R.drawable.pay_balance_selected);
                    break;
                }
                checkBalance = false;
                imgBalance.setImageResource(R.drawable.pay_balance_normal);
                break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // unregisterReceiver throws for a receiver that is not registered; any such exception is
        // ignored here.
        try{
            unregisterReceiver(brPaySuccess);
            unregisterReceiver(brPayCancel);
        }catch (Exception e){

        }
    }
}
