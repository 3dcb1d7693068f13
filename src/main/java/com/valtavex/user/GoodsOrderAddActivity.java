/*
 * Builds the checkout screen for goods orders, submits the order, and then drives WeChat, Alipay
 * or balance payment. The launching intent's "data" JSON is parsed once into map and rendered into
 * shop rows, goods rows, address, invoice, totals and the balance option. While rendering, the
 * code collects shop ids, cart record ids, bonus ids and the item count into fields. buildbill
 * reads those fields to form the submit body. The server reply flows through submitHandler into
 * either a payment handler or navigation, and the pay_success and pay_cancel broadcasts that
 * mHandler sends are caught by this activity's own receivers, which leave for the order or group
 * screens.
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
import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.shopcarts.listeners.ShopCartToOrderListener;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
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

public class GoodsOrderAddActivity extends BaseActivity implements View.OnClickListener{
    private ImageView imgShop;
    private TextView tvShopName;
    private LinearLayout llContract;
    private TextView tvContract;
    private TextView tvMobile;
    private TextView tvAddress;
    private LinearLayout llShopGoodsContent;
    private ImageView imgGood;
    private TextView tvGoodName;
    private TextView tvGoodProperty;
    private TextView tvGoodPrice;
    private TextView tvGoodQty;
    private TextView tvSubTotal;
    /**
     * An empty value means no address is selected, and buildbill refuses to submit while it stays
     * empty; the address broadcast receiver also resets it to empty.
     */
    private String address_id="";//收货地址
    private TextView tvInvoice;
    private TextView tvShouldPay;
    private TextView tvBalance;
    private RelativeLayout rlWxPay;
    private RelativeLayout rlAliPay;
    private RelativeLayout rlBalance;
    private ImageView imgWxPay;
    private ImageView imgAliPay;
    private ImageView imgBalance;
    private Button btnSubmit;
    /**
     * Shop ids from goodslist with duplicates skipped, so several rows for one shop add its id
     * once; buildbill joins them with commas.
     */
    private List<String> ru_ids=new ArrayList<>();
    /**
     * Cart record ids gathered by showGoods with duplicates skipped; buildbill uses them for
     * cart_value only when the server sent no cart_value.
     */
    private List<String> cart_ids=new ArrayList<>();
    /**
     * Collects each shop's shipping_type followed by a comma, so buildbill must strip the final
     * comma.
     */
    private String shipping_type="";//暂时不用
    /**
     * Built the same way as shipping_type, one bonus_id plus a comma per shop row, and trimmed in
     * buildbill before it is sent as bonus.
     */
    private String bonus_id="";//红包id
    private String shipping_dateStr="";
    //invoice parameter
    private String invoiceContent="";
    private String invoiceHead="";
    private String invoiceNo="";

    //自己的订单id
    private String order_id;
    //拼主订单id
    private String pzuser_id;
    //返回order_detail
    private String myorder_id;
    //成团价格
    private String groupprice="";
    /**
     * Discount row widgets, shown only when the order qualifies for the group-leader discount in
     * loadGoodData.
     */
    private TextView tvFreePrice;
    private LinearLayout llpzFree;
    //支付方式
    private int PAY_TYPE=0;//0 微信 1 支付宝

    /**
     * Opens the invoice picker, and only when the data map holds inv_content_list.
     */
    private RelativeLayout rlInvoice;

    /**
     * Parsed from the intent's "data" extra in onCreate and read by loadGoodData, the invoice
     * click and nothing else; this activity never replaces it.
     */
    private Map<String,Object> map;

    private String buytype;//3-拼团

    /**
     * Taken from the server data when present; if it is null or empty at submit time, buildbill
     * rebuilds it from cart_ids, and submission aborts if it is still empty.
     */
    private String cart_value;
    //是否是拼主打折购
    private boolean ispzfree;
    //是否是自营商品
    private String isSelfSell="0";
    //商品数量
    private int goodsNum=0;
    //是否使用余额
    private boolean checkBalance=false;

    /**
     * Created in onCreate only on the valid-intent path; submitHandler and getWxhandler use it to
     * check WeChat and send the pay request.
     */
    private IWXAPI api;
    /**
     * Without both goods_type and data extras, the screen shows a toast and finishes, and no
     * receivers are registered. That is why onDestroy wraps unregistering in a try. On the valid
     * path, ispzfree and isSelfSell must be set before loadGoodData, since showGoods and the
     * discount block read them during rendering. order_id and pzuser_id are read afterwards
     * because only buildbill and regoOrderDetail use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_add_good);
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if(intent.hasExtra("goods_type") && intent.hasExtra("data")) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            }
            if(intent.hasExtra("free")){
                ispzfree=true;
            }
            if(intent.hasExtra("isSelfSell")){
                isSelfSell=intent.getStringExtra("isSelfSell");
            }
            buytype = intent.getStringExtra("goods_type");
            map = JsonUtil.Json2Map(intent.getStringExtra("data"));
            initView();
            initListener();
            loadGoodData();
            if(intent.hasExtra("order_id")){
                order_id=intent.getStringExtra("order_id");
            }
            if(intent.hasExtra("pzuser_id")){
                pzuser_id=intent.getStringExtra("pzuser_id");
            }
            registerReceiver(broadcastReceiver,new IntentFilter("order_address_del"));
            registerReceiver(brPaySuccess,new IntentFilter("pay_success"));
            registerReceiver(brPayCancel,new IntentFilter("pay_cancel"));
        }else {
            Toast.makeText(this,"参数不全!",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * In group-buy mode this binds the shop header views in the activity layout, but loadGoodData
     * later rebinds imgShop and tvShopName to each inflated shop row, so after rendering they
     * point at the last row. The goods container is cleared so that rendering starts from an empty
     * list.
     */
    private void initView(){
        if(buytype.equals("3")) {
            imgShop = (ImageView) findViewById(R.id.shopItem_imgShop);
            tvShopName = (TextView) findViewById(R.id.shopItem_tvShopName);
        }
        rlWxPay = (RelativeLayout) findViewById(R.id.orderAddService_rlWxPay);
        rlAliPay = (RelativeLayout) findViewById(R.id.orderAddService_rlAliPay);
        rlBalance= (RelativeLayout) findViewById(R.id.orderAddGood_rlBalancePay);
        imgWxPay = (ImageView) findViewById(R.id.orderAddService_imgWxPay);
        imgAliPay = (ImageView) findViewById(R.id.orderAddService_imgAliPay);
        imgBalance= (ImageView) findViewById(R.id.orderAdd_imgBalance);

        llContract = (LinearLayout) findViewById(R.id.orderAddAddress_llContract);
        btnSubmit = (Button) findViewById(R.id.orderAddGood_btnSubmit);
        tvGoodQty = (TextView) findViewById(R.id.orderAddGood_tvGoodQty);
        tvSubTotal = (TextView) findViewById(R.id.orderAddGood_tvSubTotal);
        rlInvoice = (RelativeLayout) findViewById(R.id.orderAdd_rlInvoice);
        tvContract = (TextView) findViewById(R.id.orderAddAddress_tvContract);
        tvMobile = (TextView) findViewById(R.id.orderAddAddress_tvMobile);
        tvAddress = (TextView) findViewById(R.id.orderAddAddress_tvAddress);

        tvInvoice = (TextView) findViewById(R.id.orderAddGood_tvInvoice);
        tvShouldPay = (TextView) findViewById(R.id.orderAddGood_tvShouldPay);
        tvFreePrice= (TextView) findViewById(R.id.GoodOrderAdd_tvFreePrice);
        llpzFree= (LinearLayout) findViewById(R.id.GoodOrderAdd_llpzFree);
        tvBalance= (TextView) findViewById(R.id.orderAdd_tvBalance);
        llShopGoodsContent = (LinearLayout) findViewById(R.id.orderAdd_llShopGoodsContent);

        llShopGoodsContent.removeAllViews();
    }

    /**
     * The balance toggle listens on its image, not on rlBalance, so only a tap on the icon flips
     * checkBalance.
     */
    private void initListener(){
        btnSubmit.setOnClickListener(this);
        llContract.setOnClickListener(this);
        rlInvoice.setOnClickListener(this);
        rlWxPay.setOnClickListener(this);
        rlAliPay.setOnClickListener(this);
        imgBalance.setOnClickListener(this);
    }

    /**
     * Renders the whole order from map. The goodslist loop must run before the item count and the
     * discount are computed, because showGoods is what adds to goodsNum and sets groupprice. A
     * consignee value of "false" means the user has no address, so only a toast is shown and
     * address_id stays empty.
     */
    private void loadGoodData() {
        if (map.containsKey("consignee")) {
            if (map.get("consignee").toString().equals("false")) {
                Toast.makeText(this, "你还没有填写收货地址", Toast.LENGTH_SHORT).show();
            } else {
                Map<String, Object> consigneeMap = JsonUtil.Json2Map(map.get("consignee").toString());
                loadAddress(consigneeMap);
            }
        }
        if(map.containsKey("cart_value")){
            cart_value = map.get("cart_value").toString();
        }

        // Each entry is one shop, which gets its own inflated row holding that shop's goods list,
        // logo and name.
        if (map.containsKey("goodslist")) {
            List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("goodslist").toString());
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> rootMap = list.get(i);
                    View view = LayoutInflater.from(this).inflate(R.layout.layout_order_item, llShopGoodsContent, false);
                    imgShop = (ImageView) view.findViewById(R.id.shopItem_imgShop);
                    tvShopName = (TextView) view.findViewById(R.id.shopItem_tvShopName);
                    if(rootMap.containsKey("shipping_type")){
                        shipping_type+=rootMap.get("shipping_type").toString()+",";
                    }
                    if (rootMap.containsKey("ru_name")) {
                        tvShopName.setText(rootMap.get("ru_name").toString());
                    }
                    if (rootMap.containsKey("ru_id")) {
                        String ruid=rootMap.get("ru_id").toString();
                        if(!ru_ids.contains(ruid)) {
                            ru_ids.add(ruid);
                        }
                    }
                    if (rootMap.containsKey("goods_list")) {
                        List<Map<String, Object>> glist = JsonUtil.GetMapList(rootMap.get("goods_list").toString());
                        showGoods(glist, view);
                    }
                    if(rootMap.containsKey("bonus_id")){
                        bonus_id+=rootMap.get("bonus_id").toString()+",";
                    }
                    if (rootMap.containsKey("shop_logo")) {
                        Picasso.get().load(ImageUtil.initUrl(rootMap.get("shop_logo").toString()))
                                .fit()
                                .centerCrop()
                                .config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.default_150)
                                .into(imgShop);
                    }
                    llShopGoodsContent.addView(view);
                }
            }
        }
        if (map.containsKey("order")) {
            Map<String, Object> orderMap = JsonUtil.Json2Map(map.get("order").toString());
            loadDefaultInvoice(orderMap);
        }
        tvGoodQty.setText("共" + goodsNum + "件商品");
        //应付
        if (map.containsKey("all_amount")) {
            if (map.get("all_amount").toString().contains("¥")) {
                tvShouldPay.setText(map.get("all_amount").toString());
            } else {
                tvShouldPay.setText("¥" + map.get("all_amount").toString());
            }
        }
        // An empty "free" string is treated as 0. The discount applies only when the server value
        // is positive and the intent also carried the "free" extra; otherwise ispzfree is cleared
        // so buildbill sends an empty free value.
        if(map.containsKey("free")){
            int ftemp=Integer.parseInt(map.get("free").toString().equals("")?"0":map.get("free").toString());
            if(ftemp>0 && ispzfree) {
                llpzFree.setVisibility(View.VISIBLE);
                tvFreePrice.setText("¥-" + groupprice);
                //-在支付/应付中减去
                String spay = tvShouldPay.getText().toString();
                try {
                    Double price = Double.parseDouble(spay.substring(1, spay.length()));
                    price = price - Double.parseDouble(groupprice);
                    tvShouldPay.setText("¥" + price);
                } catch (NumberFormatException e) {
                }
            }else{
                ispzfree=false;
            }
        }
        // A balance of zero or less, or a missing value, hides the balance row, so checkBalance
        // can only be turned on when there is a positive balance to use.
        if(map.containsKey("balance")){
            double balance=Double.parseDouble(map.get("balance").toString());
            if(balance<=0){
                rlBalance.setVisibility(View.GONE);
            }else{
                rlBalance.setVisibility(View.VISIBLE);
                tvBalance.setText("当前余额￥"+balance);
            }
        }else{
            rlBalance.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one shop row's goods container, one inflated item per goods map. Several
     * activity-level fields are overwritten on each item, so after the loop groupprice and
     * tvSubTotal hold the last item's values, while goodsNum keeps a running sum across all shops.
     * goods_number is parsed with parseInt, so a non-integer value throws.
     */
    private void showGoods(List<Map<String, Object>> list, View view) {
        LinearLayout llGoodContent = (LinearLayout) view.findViewById(R.id.orderAddGood_llGoodContent);
        llGoodContent.removeAllViews();
        for (Map<String, Object> map : list) {
            View v = LayoutInflater.from(this).inflate(R.layout.layout_order_add_good_item, llGoodContent, false);
            imgGood = (ImageView) v.findViewById(R.id.orderAddGoodItem_imgGood);
            tvGoodName = (TextView) v.findViewById(R.id.orderAddGoodItem_tvGoodName);
            tvGoodProperty = (TextView) v.findViewById(R.id.orderAddGoodItem_tvGoodProperty);
            tvGoodPrice = (TextView) v.findViewById(R.id.orderAddGoodItem_tvGoodPrice);
            if (map.containsKey("goods_price")) {
                groupprice = map.get("goods_price").toString();
                tvGoodPrice.setText("¥" + map.get("goods_price").toString());
            }
            if (map.containsKey("rec_id")) {
                String recid=map.get("rec_id").toString();
                if(!cart_ids.contains(recid)) {
                    cart_ids.add(recid);
                }
            }
            if (map.containsKey("goods_name")) {
                // For self-operated goods, a rounded red badge span covers characters 0 to 6 of
                // the padded label in front of the goods name.
                if(isSelfSell.equals("1")){
                    SpannableString spannableString=new SpannableString("  自营   "+map.get("goods_name").toString());
                    spannableString.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(this,10)),
                            0, 6,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvGoodName.setText(spannableString);
                }else {
                    tvGoodName.setText(map.get("goods_name").toString());
                }

            }
            if(map.containsKey("goods_number")){
                goodsNum+=Integer.parseInt(map.get("goods_number").toString());
            }
            if (map.containsKey("goods_thumb")) {
                Picasso.get().load(ImageUtil.initUrl(map.get("goods_thumb").toString()))
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgGood);
            }
            if (map.containsKey("subtotal")) {
                tvSubTotal.setText("¥" + map.get("subtotal").toString());
            }
            if (map.containsKey("goods_attr")) {
                tvGoodProperty.setText(map.get("goods_attr").toString());
            }
            llGoodContent.addView(v);
        }
    }


    /**
     * Payee is written first and content is appended after a space, so the result reads "payee
     * content". If only content exists, it is appended to whatever text the view already held.
     */
    private void loadDefaultInvoice(Map<String, Object> map) {
        if (map.containsKey("inv_payee")) {
            tvInvoice.setText(map.get("inv_payee").toString());
        }
        if (map.containsKey("inv_content")) {
            tvInvoice.setText(tvInvoice.getText().toString() + " " + map.get("inv_content").toString());
        }
    }

    /**
     * Region is prepended after address has been set, so the order of these checks matters: region
     * "R" and address "A" display as "RA". A missing address_id leaves the current value, often
     * empty, so submission stays blocked.
     */
    private void loadAddress(Map<String, Object> map) {
        if (map.containsKey("address_id")) {
            address_id = map.get("address_id").toString();
        }
        if (map.containsKey("consignee")) {
            tvContract.setText(map.get("consignee").toString());
        }
        if (map.containsKey("address")) {
            tvAddress.setText(map.get("address").toString());
        }
        if (map.containsKey("mobile")) {
            tvMobile.setText(map.get("mobile").toString());
        }
        if(map.containsKey("region")){
            tvAddress.setText(map.get("region").toString()+tvAddress.getText().toString());
        }
    }

    /**
     * Branches on resultCode, not requestCode, so each picker must return its own code: 1 for
     * invoice data, 2 for a serialized address map, and 3 for a coupon id, which is only shown as
     * a toast. Cases 1 to 3 read extras from data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case 1:
                //发票
                invoiceContent=data.getStringExtra("invoiceContent");
                invoiceHead=data.getStringExtra("invoiceHead");
                invoiceNo=data.getStringExtra("invoiceNo");
                tvInvoice.setText(invoiceContent);
                break;
            case 2:
                Map<String,Object> map=(Map<String,Object>)data.getSerializableExtra("data");
                // Province, city, district and street are joined with no separator, in that fixed
                // order, and any missing part is skipped.
                String address="";
                if (map.containsKey("province")) {
                    address+=map.get("province").toString();
                }
                if (map.containsKey("city")) {
                    address+=map.get("city").toString();
                }
                if (map.containsKey("district")) {
                    address+=map.get("district").toString();
                }
                if (map.containsKey("address")) {
                    address+=map.get("address").toString();
                }
                tvAddress.setText(address);
                if (map.containsKey("consignee")) {
                    tvContract.setText(map.get("consignee").toString());
                }
                if (map.containsKey("mobile")) {
                    tvMobile.setText(map.get("mobile").toString());
                }
                if (map.containsKey("address_id")) {
                    address_id=map.get("address_id").toString();
                }
                break;
            case 3:
                Toast.makeText(this,data.getStringExtra("couponId"),Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }
    /**
     * Listens for "order_address_del". If the deleted id is the one selected here, it clears the
     * selection and the address views so that buildbill blocks submission until a new address is
     * picked.
     */
    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("address_id")){
                String temp_address_id=intent.getStringExtra("address_id");
                if(temp_address_id.equals(address_id)){
                    address_id="";
                    tvContract.setText("请填写收货信息");
                    tvMobile.setText("");
                    tvAddress.setText("");
                }
            }
        }
    };


    /**
     * Routes taps: submit goes to buildbill, the address block opens the address list with request
     * code 2, the invoice row opens the invoice picker with code 1, the two payment rows set
     * PAY_TYPE and redraw, and the balance icon toggles checkBalance and its image.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.orderAddGood_btnSubmit:
                buildbill();
                break;
            case R.id.orderAddAddress_llContract:
                //填写联系人
                Intent addAddressIntent=new Intent();
                addAddressIntent.setClass(this,AddressListActivity.class);
                startActivityForResult(addAddressIntent,2);
                break;
            case R.id.orderAdd_rlInvoice:
                if(map.containsKey("inv_content_list")) {
                    Intent intent = new Intent();
                    intent.putExtra("data", map.get("inv_content_list").toString());
                    intent.setClass(this, OrderAddInvoiceActivity.class);
                    startActivityForResult(intent, 1);
                }else{
                    Toast.makeText(this,"无发票信息!",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.orderAddService_rlWxPay:
                //微信支付
                PAY_TYPE=0;
                upPayUI();
                break;
            case R.id.orderAddService_rlAliPay:
                //支付宝支付
                PAY_TYPE=1;
                upPayUI();
                break;
            case R.id.orderAdd_imgBalance:
                if(!checkBalance){
                    checkBalance=true;
                    imgBalance.setImageResource(R.drawable.pay_balance_selected);
                }else{
                    checkBalance=false;
                    imgBalance.setImageResource(R.drawable.pay_balance_normal);
                }
            default:
        }
    }

    /**
     * Redraws the two payment radio images from PAY_TYPE; any value other than 0 or 1 leaves them
     * unchanged.
     */
    private void upPayUI() {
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

    /**
     * Validates the collected state and posts the form body with submitHandler as the reply
     * handler. It strips the trailing comma from ru_ids, shipping_type and bonus_id. When the
     * server sent no cart_value, it builds one from cart_ids, so cart ids 5 and 7 give "5,7". Each
     * strip runs only on a trailing comma, so tapping submit again after a failure does not cut
     * further characters.
     */
    private void buildbill(){
        if(address_id.equals("")){
            Toast.makeText(this,"请先填写收货信息",Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder stringBuilder=new StringBuilder();
        for(String temp:ru_ids){
            stringBuilder.append(temp+",");
        }
        String ru_id=stringBuilder.toString();
        if(ru_id.endsWith(",")) {
            ru_id = ru_id.substring(0, ru_id.length() - 1);
        }

        if(shipping_type!=null && shipping_type.endsWith(",")) {
            shipping_type = shipping_type.substring(0, shipping_type.length() - 1);
        }
        if(bonus_id!=null && bonus_id.endsWith(",")){
            bonus_id=bonus_id.substring(0,bonus_id.length()-1);
        }
        if((cart_value==null || cart_value.isEmpty()) && cart_ids.size()>0){
            cart_value="";
            for(String temp:cart_ids){
                cart_value+=temp+",";
            }
            cart_value=cart_value.substring(0,cart_value.length()-1);
        }

        String body="token="+ Global.token+"&ru_id="+ru_id+"&shipping_type=0&inv_payee=个人&inv_content="+invoiceContent+"&inv_number="+
                invoiceNo+"&inv_head="+invoiceHead+"&cart_value="+cart_value+"&address_id="+address_id+"&" +
                "bonus="+bonus_id+"&shipping_dateStr="+shipping_dateStr+"&point_id=";
        if(!invoiceContent.equals("") && !invoiceContent.equals("不开发票")){
            body+="&need_inv=1";
        }else{
            body+="&need_inv=0";
        }
        // order_id and pzuser_id must be both present or both absent; exactly one of them aborts.
        // When both are present, they are sent as pin_u and pin_order.
        if(order_id==null^pzuser_id==null){
            Toast.makeText(this,"拼主信息不全",Toast.LENGTH_SHORT).show();
            return;
        }
        if(order_id!=null){
            body+="&pin_u="+order_id+"&pin_order="+pzuser_id;
        }
        //拼团
        if(buytype.equals("3")){
            body+="&type=addgroupdone";
        }else if(buytype.equals("1")) {
            body += "&type=adddone&goods_type=1";
        }
        if(ispzfree){
            body+="&free=1";
        }else{
            body+="&free=";
        }
        if(checkBalance){
            body+="&useBalance=1";
        }else{
            body+="&useBalance=0";
        }
        // PAY_TYPE 0 and 1 each map to a fixed pay_id that the server expects.
        switch (PAY_TYPE){
            case 0:
                body+="&pay_id=37";
                break;
            case 1:
                body+="&pay_id=9";
                break;
        }
        // Submits only with a non-empty cart_value. Otherwise it shows an error and reports the
        // full body through Bugly so that the bad input can be examined.
        if(cart_value!=null && !cart_value.isEmpty()) {
            post(body, submitHandler);
        }else{
            Toast.makeText(this,"参数错误",Toast.LENGTH_SHORT).show();
            CrashReport.postCatchedException(new Throwable(body));
        }
    }
    /**
     * Handles the order-submit reply: what 1 carries the JSON result and what 2 a message to show.
     * The two EventBus posts run before the switch, so cart and profile screens resync even on
     * failure. On success, myorder_id is stored for the later navigation methods, and the payable
     * amount shown on screen decides the next step.
     */
    Handler submitHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 同步购物车
            EventBus.getDefault().post(new ShopCartToOrderListener());
            // 同步我的界面
            EventBus.getDefault().post(new MineNotify());
            Map<String,Object> map;
            switch (msg.what){
                case 1:
                    map=JsonUtil.Json2Map(msg.obj.toString());
                    String order_sn="";
                    if(map.containsKey("order")){
                        Map<String,Object> orderMap=JsonUtil.Json2Map(map.get("order").toString());
                        if(orderMap.containsKey("order_sn")){
                            order_sn=orderMap.get("order_sn").toString();
                        }
                        if(orderMap.containsKey("order_id")){
                            myorder_id=orderMap.get("order_id").toString();
                        }
                    }
                    //刷新拼团列表
                    if(ispzfree){
                        Intent refreshIntent=new Intent("pzfree_addorder_success");
                        sendBroadcast(refreshIntent);
                    }
                    // A text of one character or less leaves price as NaN. NaN never equals 0, so
                    // that case falls through to the payment path.
                    String spay=tvShouldPay.getText().toString();
                    double price=Double.NaN;
                    if(spay.length()>1) {
                        price = Double.parseDouble(spay.substring(1, spay.length()));
                    }
                    // A zero payable amount, for example after the group-leader discount, needs no
                    // payment, so the screen goes straight to the group invite page for the new
                    // order.
                    if(price==0d){
                        if(map.containsKey("order")){
                            Map<String,Object> orderMap=JsonUtil.Json2Map(map.get("order").toString());
                            if(orderMap.containsKey("order_id")){
                                Intent intent2=new Intent();
                                intent2.putExtra("order_id",orderMap.get("order_id").toString());
                                intent2.setClass(GoodsOrderAddActivity.this,InvitePinActivity.class);
                                startActivity(intent2);
                                finish();
                            }
                        }
                    }else{
                        if(map.containsKey("order")) {
                            Map<String, Object> orderMap = JsonUtil.Json2Map(map.get("order").toString());
                            // The balance_full_payed key marks an order settled entirely by
                            // balance, so the screen goes to the order details and skips external
                            // payment.
                            if (orderMap.containsKey("order_id") && orderMap.containsKey("balance_full_payed")) {
                                hideProgress();
                                Toast.makeText(GoodsOrderAddActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(GoodsOrderAddActivity.this, GoodsOrderDetailActivity.class)
                                        .putExtra("order_id", orderMap.get("order_id").toString());
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }
                        // The order_sn taken from the reply is passed to the chosen payment
                        // channel; an empty order_sn is still sent if the reply lacked one.
                        switch (PAY_TYPE) {
                            case 0:
                                if (!api.isWXAppInstalled()) {
                                    hideProgress();
                                    Toast.makeText(GoodsOrderAddActivity.this, "您没有安装微信，不能使用微信支付!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                getWxPayParams(order_sn);
                                break;
                            case 1:
                                GoodsOrderAddActivity.super.post("token=" + Global.token + "&type=appalipay&order_sn=" + order_sn, aliPayHander, false);
                                break;
                        }
                    }
                    break;
                case 2:
                    hideProgress();
                    Toast.makeText(GoodsOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Receives the Alipay order string from the server. The SDK's payV2 call blocks, so it runs on
     * a new thread, and its result map is handed to mHandler on the main thread with what 1.
     */
    Handler aliPayHander=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    final String payInfo=msg.obj.toString();
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(GoodsOrderAddActivity.this);
                            //调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(payInfo,true);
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
                    Toast.makeText(GoodsOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * 支付宝
     */
    private Handler mHandler = new Handler() {
        // Maps the Alipay resultStatus to a toast. Code 9000 broadcasts pay_success, while 6001,
        // 6002, 8000 and 4000 all broadcast pay_cancel, which this activity's receivers then
        // handle. Any other status shows nothing and sends nothing, and the screen stays open.
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 支付宝支付返回信息
                    @SuppressWarnings("unchecked")
                    AlipayPayResult resultobj = new AlipayPayResult( (HashMap<String, String>) msg.obj);
                    String resultStatus = resultobj.getResultStatus();
                    switch (resultStatus){
                        //支付成功
                        case "9000":
                            Toast.makeText(GoodsOrderAddActivity.this,"支付成功!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_success"));
                            break;
                        //用户取消
                        case"6001":
                            Toast.makeText(GoodsOrderAddActivity.this,"您取消了付款!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        //网络出错
                        case "6002":
                            Toast.makeText(GoodsOrderAddActivity.this,"网络连接出错!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        //正在处理
                        case "8000":
                            Toast.makeText(GoodsOrderAddActivity.this,"正在处理中!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        //支付失败
                        case "4000":
                            Toast.makeText(GoodsOrderAddActivity.this,"订单支付失败!",Toast.LENGTH_SHORT).show();
                            sendBroadcast(new Intent("pay_cancel"));
                            break;
                        default:
                    }
                    break;
                default:
                    Toast.makeText(GoodsOrderAddActivity.this,"支付出错!",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Waits 600 ms after a pay_success broadcast, whether from the Alipay result here or from
     * elsewhere in the app, then leaves for the order or group page.
     */
    BroadcastReceiver brPaySuccess=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    regoOrderDetail();
                }
            },600);
        }
    };
    /**
     * Also waits 600 ms, then opens the created order's details, because the order already exists
     * even when payment did not finish.
     */
    BroadcastReceiver brPayCancel=new BroadcastReceiver() {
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

    /**
     * Uses myorder_id from the submit reply; if the reply had no order_id, the extra is null.
     */
    private void doPayCancel(){
        Intent intent=new Intent();
        intent.setClass(this,GoodsOrderDetailActivity.class)
                .putExtra("order_id",myorder_id);;
        startActivity(intent);
        finish();
    }
    /**
     * Group-buy orders first broadcast invite_pin_refresh with the joined group's order_id from
     * the intent, which may be null, and then open the invite page for this user's own order 500
     * ms later. Other orders go straight to the order details. Each path finishes this activity.
     */
    private void regoOrderDetail(){
        if(buytype.equals("3")){
            //返回
            Intent intent=new Intent("invite_pin_refresh");
            intent.putExtra("order_id",order_id);
            sendBroadcast(intent);

            //跳转
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent=new Intent();
                    intent.setClass(GoodsOrderAddActivity.this,InvitePinActivity.class)
                            .putExtra("order_id",myorder_id);
                    startActivity(intent);
                    finish();
                }
            },500);
        }else {
            Intent intent = new Intent();
            intent.setClass(GoodsOrderAddActivity.this, GoodsOrderDetailActivity.class)
                    .putExtra("order_id", myorder_id);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fetches WeChat pay parameters for the order number with OkHttp's async call. Its callbacks
     * run off the main thread, so both results are posted to getWxhandler: what 1 carries the
     * response body and what 2 the failure message.
     */
    private void getWxPayParams(String ordersn){
        OkHttpClient okHttpClient=new OkHttpClient();
        Request request=new Request.Builder()
                .url(Global.urlHost+"weixinpay/pay/app.php?ordersn="+ordersn)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=getWxhandler.obtainMessage();
                message.what=2;
                message.obj=e.getMessage();
                getWxhandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message=getWxhandler.obtainMessage();
                message.what=1;
                message.obj=response.body().string();
                getWxhandler.sendMessage(message);
            }
        });
    }

    /**
     * Validates the WeChat parameter JSON. It checks partnerid, prepayid (which must also be
     * non-null), package, noncestr, timestamp and sign in that order and stops at the first
     * missing one with a toast naming it. Only a complete map becomes a PayReq sent to WeChat, and
     * a null parse result does nothing beyond hiding progress.
     */
    Handler getWxhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    Map<String,Object> map=JsonUtil.Json2Map(msg.obj.toString());
                    if(map!=null) {
                        if(!map.containsKey("partnerid")){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有partnerid",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!map.containsKey("prepayid") || map.get("prepayid")==null){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有prepayid",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!map.containsKey("package")){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有package",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!map.containsKey("noncestr")){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有noncestr",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!map.containsKey("timestamp")){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有timestamp",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!map.containsKey("sign")){
                            Toast.makeText(GoodsOrderAddActivity.this,"没有sign",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PayReq request=new PayReq();
                        request.appId="YOUR_WECHAT_APP_ID";
                        request.partnerId=map.get("partnerid").toString();
                        request.prepayId=map.get("prepayid").toString();
                        request.packageValue=map.get("package").toString();
                        request.nonceStr=map.get("noncestr").toString();
                        request.timeStamp=map.get("timestamp").toString();
                        request.sign=map.get("sign").toString();
                        api.sendReq(request);
                    }
                    break;
                case 2:
                    Toast.makeText(GoodsOrderAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    };

    /**
     * All three receivers were registered only when the intent was valid. On the early-finish path
     * unregisterReceiver throws IllegalArgumentException, and this catch absorbs it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(brPaySuccess);
            unregisterReceiver(brPayCancel);
        }catch (Exception e){}
    }
}
