/*
 * Runs the checkout screen for buying a single package. It loads the package and a default
 * address, lets the user pick an address, an invoice and a payment method, then submits the order
 * and hands the returned payment data to the WeChat or Alipay SDK. Network calls go through the
 * inherited post and postV2 methods, each paired with its own Handler. Every Handler hides the
 * progress indicator and treats message what 1 as a success body and what 2 as an error code or
 * text. Selection state lives in string fields shared by the click handler, onActivityResult and
 * the receivers, and onSubmit reads them all into one request. A "pay_success" broadcast, which
 * the Alipay result path sends, makes the screen update the stored marketer flag and close.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class PkgOrderAddActivity extends BaseActivity implements View.OnClickListener{
    private IWXAPI api;
    private LinearLayout llContract;
    private TextView tvContract;
    private TextView tvMobile;
    private TextView tvAddress;
    private ImageView imgGood;
    private TextView tvGoodPrice;
    private TextView tvGoodName;
    private TextView tvShouldPay;
    private RelativeLayout rlWxPay;
    private RelativeLayout rlInvoice;
    private RelativeLayout rlAliPay;
    private ImageView imgWxPay;
    private ImageView imgAliPay;
    private Button btnSubmit;

    private TextView tvGoodProperty;

    /**
     * Package id and attribute text from the launching intent; both are required extras, and
     * attrStr is also sent as given in the confirm request.
     */
    private String pkgID="";
    private String attrStr="";
    /**
     * Id of the chosen delivery address; the empty string means none is chosen, which makes
     * onSubmit open the address list instead of ordering. It is set by the initial load and by the
     * address picker result, and cleared by the address-deleted broadcast.
     */
    private String address_id="";
    /**
     * Payment method sent as payTp: "wx" by default or "alipay". submitHandler reads it again when
     * the confirm response arrives to decide how to parse the body.
     */
    private String payTp="wx";

    /**
     * Invoice title, content and number returned by the invoice screen; they stay empty when no
     * invoice is chosen and are then sent as empty parameters.
     */
    private String invoiceHead="";
    private String invoiceContent="";
    private String invoiceNo="";
    /**
     * Cached raw invoice-info JSON; empty until the first fetch, after which the invoice row opens
     * the invoice screen directly with it.
     */
    private String inJson="";
    private TextView tvInvoice;

    private void initListener()
    {
        llContract.setOnClickListener(this);
        rlWxPay.setOnClickListener(this);
        rlAliPay.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        rlInvoice.setOnClickListener(this);
    }

    private void initView()
    {
        llContract=(LinearLayout)findViewById(R.id.orderAddAddress_llContract);
        tvContract=(TextView)findViewById(R.id.orderAddAddress_tvContract);
        tvMobile=(TextView)findViewById(R.id.orderAddAddress_tvMobile);
        tvAddress=(TextView)findViewById(R.id.orderAddAddress_tvAddress);
        imgGood=findViewById(R.id.orderAddGoodItem_imgGood);
        tvGoodPrice=findViewById(R.id.orderAddGoodItem_tvGoodPrice);
        tvGoodName=findViewById(R.id.orderAddGoodItem_tvGoodName);
        tvShouldPay=findViewById(R.id.orderAddGood_tvShouldPay);
        rlWxPay=(RelativeLayout)findViewById(R.id.orderAddService_rlWxPay);
        rlAliPay=(RelativeLayout)findViewById(R.id.orderAddService_rlAliPay);
        btnSubmit=(Button)findViewById(R.id.orderAddGood_btnSubmit);
        tvInvoice=(TextView)findViewById(R.id.orderAddGood_tvInvoice);
        imgWxPay=(ImageView)findViewById(R.id.orderAddService_imgWxPay);
        imgAliPay=(ImageView)findViewById(R.id.orderAddService_imgAliPay);
        rlInvoice=findViewById(R.id.orderAdd_rlInvoice);

        tvGoodProperty=(TextView)findViewById(R.id.orderAddGoodItem_tvGoodProperty);
        // Needs attrStr already read from the intent, so initView must run after the extras are
        // parsed in onCreate.
        tvGoodProperty.setText(attrStr);
    }

    /**
     * Listens for "order_address_del"; only deleting the address currently selected resets the
     * contact rows and clears address_id, so the next submit asks for an address again.
     */
    BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("address_id")){
                if (intent.getStringExtra("address_id").equals(address_id)){
                    address_id="";
                    tvContract.setText("请填写收货信息");
                    tvMobile.setText("");
                    tvAddress.setText("");
                }
            }
        }
    };
    /**
     * Listens for "pay_success" and, after 1500 ms, sets the stored marketer flag to "1",
     * broadcasts "pgk_buy_success" and finishes this screen.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A no-argument Handler binds to the current thread's looper, and a context-registered
            // receiver runs onReceive on the main thread, so the delayed runnable also runs there
            // and can finish the activity.
            Handler handler = new Handler();
            Runnable r=new Runnable() {
                public void run() {
                    DataUtil.upIsMarketer(PkgOrderAddActivity.this,"1");
                    PkgOrderAddActivity.this.sendBroadcast(new Intent("pgk_buy_success"));
                    PkgOrderAddActivity.this.finish();
                }
            };
            handler.postDelayed(r, 1500);
        }
    };
    /**
     * Receives the invoice-info response requested by loadInvoiceinfo. On success the body is
     * cached in inJson and the invoice screen opens with request code 1, so the first tap on the
     * invoice row both fetches and opens. On failure the error text is shown.
     */
    Handler inHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what)
            {
                case 1:
                    inJson=msg.obj.toString();
                    Intent intent1=new Intent();
                    intent1.setClass(PkgOrderAddActivity.this, OrderAddInvoiceActivity.class).putExtra("data",inJson);
                    startActivityForResult(intent1,1);
                    break;
                case 2:
                    Toast.makeText(PkgOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Uses post with only the type parameter; the reply goes to inHandler.
     */
    private void loadInvoiceinfo()
    {
        post("type=invoiceinfo",inHandler);
    }
    /**
     * Receives the giftPkgOrder response from loadData. addrInfo and pkgInfo are nested JSON
     * strings parsed separately, and each field is applied only if its key is present, so a
     * missing address leaves the placeholder rows and an empty address_id.
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    Map<String,Object> resultMap= JsonUtil.Json2Map(msg.obj.toString());
                    if (resultMap.containsKey("addrInfo"))
                    {
                        Map<String,Object> addrMap = JsonUtil.Json2Map(resultMap.get("addrInfo").toString());
                        if (addrMap.containsKey("consignee"))
                        {
                            tvContract.setText(addrMap.get("consignee").toString());
                        }
                        if (addrMap.containsKey("mobile"))
                        {
                            tvMobile.setText(addrMap.get("mobile").toString());
                        }
                        if (addrMap.containsKey("addr_detail"))
                        {
                            tvAddress.setText(addrMap.get("addr_detail").toString());
                        }
                        if (addrMap.containsKey("address_id"))
                        {
                            address_id=addrMap.get("address_id").toString();
                        }
                    }
                    if (resultMap.containsKey("pkgInfo"))
                    {
                        Map<String,Object> goodMap = JsonUtil.Json2Map(resultMap.get("pkgInfo").toString());
                        if (goodMap.containsKey("img")){
                            Picasso.get().load(ImageUtil.initUrl(goodMap.get("img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565)
                                    .placeholder(R.drawable.default_150_c).into(imgGood);
                        }
                        if (goodMap.containsKey("price"))
                        {
                            // The same price fills both the item price and the amount due,
                            // prefixed with a yen sign: a price of 199 shows "¥199" in both views.
                            tvGoodPrice.setText("\u00a5"+goodMap.get("price").toString());
                            tvShouldPay.setText("\u00a5" + goodMap.get("price").toString());
                        }
                        if (goodMap.containsKey("name"))
                        {
                            tvGoodName.setText(goodMap.get("name").toString());
                        }
                    }
                    break;
                // Error path: obj is matched as a code string; 40000 also wipes stored user data
                // through DataUtil.clearData, and any unmatched value is shown as its own text.
                case 2:
                    switch (msg.obj.toString()) {
                        case "40000":
                            Toast.makeText(PkgOrderAddActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(PkgOrderAddActivity.this);
                            break;
                        case "40001":
                            Toast.makeText(PkgOrderAddActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(PkgOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * Receives the giftPkgOrderConfirm response. For "wx" the success body is a JSON object of
     * signed payment fields. For "alipay" the raw string is the order info passed to the Alipay
     * SDK.
     */
    Handler submitHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    if (payTp.equals("wx")) {
                        PayReq req = new PayReq();
                        req.appId = "YOUR_WECHAT_APP_ID";
                            Map<String, Object> resultMap = JsonUtil.Json2Map(msg.obj.toString());
                            // Each of the six payment fields must be present before anything is
                            // sent. The first missing one is named in a toast and the handler
                            // returns without calling the SDK. prepayid is also rejected when its
                            // value is null.
                            if (!resultMap.containsKey("partnerid")) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有partnerid", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!resultMap.containsKey("prepayid")||resultMap.get("prepayid")==null) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有prepayid", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!resultMap.containsKey("package")) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有package", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!resultMap.containsKey("noncestr")) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有noncestr", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!resultMap.containsKey("timestamp")) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有timestamp", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!resultMap.containsKey("sign")) {
                                Toast.makeText(PkgOrderAddActivity.this, "没有sign", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            req.partnerId = resultMap.get("partnerid").toString();
                            req.prepayId = resultMap.get("prepayid").toString();
                            req.packageValue = resultMap.get("package").toString();
                            req.nonceStr = resultMap.get("noncestr").toString();
                            req.timeStamp = resultMap.get("timestamp").toString();
                            req.sign = resultMap.get("sign").toString();
                            // Hands the request to the WeChat SDK through the api created in
                            // onCreate; no payment outcome comes back to this handler.
                            api.sendReq(req);
                    }
                    else if (payTp.equals("alipay"))
                    {
                        final String orderInfo = msg.obj.toString();   // 订单信息
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PkgOrderAddActivity.this);
                                // payV2 blocks until the Alipay flow ends, which is why it runs on
                                // a new thread; the second argument asks the SDK to show its
                                // loading indicator.
                                Map<String, String> result = alipay.payV2(orderInfo,true);

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                // The result map is posted back with what 1 so mHandler can read
                                // it on the main thread and show toasts.
                                mHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                    break;
                case 2:
                    switch (msg.obj.toString()) {
                        case "40000":
                            Toast.makeText(PkgOrderAddActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(PkgOrderAddActivity.this);
                            break;
                        case "40001":
                            Toast.makeText(PkgOrderAddActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40203":
                            Toast.makeText(PkgOrderAddActivity.this, "创业礼包不能多买", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(PkgOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Interprets the Alipay result map on the main thread. Status 9000 broadcasts "pay_success",
     * which br in this class receives and uses to close the screen. Statuses 8000, 4000, 6001 and
     * 6002 each show a toast and broadcast "pay_cancel"; any other status does nothing.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    AlipayPayResult payResult = new AlipayPayResult((HashMap<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
					/*
					resultStatus 为9000代表支付成功  */
                    switch (resultStatus)
                    {
                        case "9000":
                            Toast.makeText(PkgOrderAddActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        case "8000":
                            Toast.makeText(PkgOrderAddActivity.this, "正在处理中!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "4000":
                            Toast.makeText(PkgOrderAddActivity.this, "订单支付失败!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6001":
                            Toast.makeText(PkgOrderAddActivity.this, "您取消了付款!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        case "6002":
                            Toast.makeText(PkgOrderAddActivity.this, "网络连接出错!", Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        default:
                            break;
                    }

                    break;
                }
                // Only reached by a message whose what is not 1; the pay thread always sends 1.
                default:
                    Toast.makeText(PkgOrderAddActivity.this, "支付出错!", Toast.LENGTH_SHORT).show();
                    break;
            }
        };
    };

    /**
     * Validates and then submits the order. Without an address it opens the address list with
     * request code 2 and stops. With WeChat chosen but the app missing it only shows a toast.
     * Otherwise it posts every selection field to the PioneerGift endpoint, and submitHandler
     * handles the reply.
     */
    private void onSubmit(){
        if (address_id.equals(""))
        {
            Intent intent=new Intent();
            intent.setClass(this, AddressListActivity.class);
            startActivityForResult(intent, 2);
            Toast.makeText(this,"请先选择地址",Toast.LENGTH_SHORT).show();
            return;
        }
        if (payTp.equals("wx") && !api.isWXAppInstalled()) {
            Toast.makeText(this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
        } else {
            // Parameters are joined straight into the body string, so unset invoice fields go out
            // as empty values such as "&invNumb=&".
            postV2("type=giftPkgOrderConfirm&" +
                    "token=" + Global.token +
                    "&pkgID=" + pkgID +
                    "&addrID=" + address_id +
                    "&payTp=" + payTp +
                    "&attrStr=" + attrStr +
                    "&invPayee=" + invoiceHead +
                    "&invNumb=" + invoiceNo +
                    "&invCont=" + invoiceContent, "v2/Index/controller/PioneerGift", submitHandler);
        }
    }

    /**
     * Branches on the result code set by the returning screen, not on the request code. Code 1
     * carries invoice fields, 2 carries an address map under "data", and 3 carries a coupon id
     * that is only shown in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case 1:
                invoiceContent=data.getStringExtra("invoiceContent");
                invoiceHead=data.getStringExtra("invoiceHead");
                invoiceNo=data.getStringExtra("invoiceNo");
                tvInvoice.setText(invoiceContent);
                break;
            case 2:
                //地址相关
                Map<String,Object> addressMap=(Map<String,Object>)data.getSerializableExtra("data");
                // Address text joins province, city, district and address with no separator and
                // skips absent keys; province "A", city "B" and address "C1" give "ABC1".
                String addressstr="";
                if (addressMap.containsKey("province"))
                {
                    addressstr+=addressMap.get("province").toString();
                }
                if (addressMap.containsKey("city"))
                {
                    addressstr+=addressMap.get("city").toString();
                }
                if (addressMap.containsKey("district"))
                {
                    addressstr+=addressMap.get("district").toString();
                }
                if (addressMap.containsKey("address"))
                {
                    addressstr+=addressMap.get("address").toString();
                }
                tvAddress.setText(addressstr);

                if (addressMap.containsKey("consignee"))
                {
                    tvContract.setText(addressMap.get("consignee").toString());
                }
                if (addressMap.containsKey("mobile"))
                {
                    tvMobile.setText(addressMap.get("mobile").toString());
                }
                // Only updated when the picked map carries address_id; otherwise the previous
                // selection stays.
                if (addressMap.containsKey("address_id"))
                {
                    address_id=addressMap.get("address_id").toString();
                }
                break;
            case 3:
                Toast.makeText(PkgOrderAddActivity.this,data.getStringExtra("couponId"),Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * One Intent is created per click and reused by whichever branch launches a screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId())
        {
            case R.id.orderAddAddress_llContract:
                intent.setClass(this, AddressListActivity.class);
                startActivityForResult(intent, 2);
                break;
            // Choosing a method swaps the two selection icons and sets payTp; nothing is sent
            // until submit.
            case R.id.orderAddService_rlWxPay:
                //微信
                imgWxPay.setImageResource(R.drawable.pay_selected_red);
                imgAliPay.setImageResource(R.drawable.pay_bg);
                payTp="wx";
                break;
            case R.id.orderAdd_rlInvoice:
                // The first tap fetches invoice info and returns, and inHandler then opens the
                // invoice screen; later taps reuse the cached inJson without a request.
                if (inJson.equals(""))
                {
                    loadInvoiceinfo();
                    return;
                }
                intent.setClass(this, OrderAddInvoiceActivity.class).putExtra("data",inJson);
                startActivityForResult(intent,1);
                break;
            case R.id.orderAddService_rlAliPay:
                //支付宝
                imgWxPay.setImageResource(R.drawable.pay_bg);
                imgAliPay.setImageResource(R.drawable.pay_selected_red);
                payTp="alipay";
                break;
            case R.id.orderAddGood_btnSubmit:
                onSubmit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_add_pkg);
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // Both extras are required. Missing either finishes the screen before any receiver is
        // registered, which onDestroy has to tolerate.
        if (!intent.hasExtra("pkgID")||!intent.hasExtra("attrStr"))
        {
            Toast.makeText(PkgOrderAddActivity.this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        pkgID=intent.getStringExtra("pkgID");
        attrStr=intent.getStringExtra("attrStr");
        // Creates the WeChat API with the app id; onSubmit and submitHandler both use it, so it
        // must exist before any click.
        if (api==null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        }

        // Views must exist before listeners attach and before the reply to loadData fills them.
        initView();
        initListener();
        loadData();
        // Registered as not exported, so broadcasts from other apps do not reach these receivers.
        ContextCompat.registerReceiver(this, br, new IntentFilter("pay_success"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("order_address_del"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens when onCreate returned early on missing extras; the exception is
        // swallowed so destruction completes.
        try
        {
            unregisterReceiver(br);
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Requests the package and default address for pkgID with the stored token; the reply goes to
     * handler.
     */
    private void loadData()
    {
        postV2("type=giftPkgOrder&pkgID=" + pkgID + "&token=" + Global.token, "v2/Index/controller/PioneerGift",handler);
    }

}
