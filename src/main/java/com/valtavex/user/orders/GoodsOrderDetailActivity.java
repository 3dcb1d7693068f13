/*
 * Displays one physical-goods order, chosen by the order_id extra, and lets the user pay, cancel,
 * confirm receipt, write a review, track the shipment, request refunds or chat with the seller.
 * loadData posts an allorderdetail request, and handler parses the JSON reply into goods rows,
 * address, amounts, group-buy avatars and placeholder slots. initPower then decides from allstatus
 * which action buttons appear. The goods_order_detail and pay_success broadcasts, the error view's
 * refresh link and pull-to-refresh all run loadData again. The raw reply is kept in loaddata so
 * doPayOrder can rebuild the payment model, and CountdownRunnable re-posts itself every second
 * against data_pay_time while the status is 5.
 */
package com.valtavex.user.orders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.ActivityCollector;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.ChatListHtmlActivity;
import com.valtavex.user.Global;
import com.valtavex.user.GoodsApplyRefundActivity;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.OrderCommentActivity;
import com.valtavex.user.OrderListGoodsActivity;
import com.valtavex.user.OrderListServiceActivity;
import com.valtavex.user.R;
import com.valtavex.user.RefundProgressActivity;
import com.valtavex.user.SelLogisticsActivity;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.payment.PayActivity;
import com.valtavex.user.payment.model.OrderGoodsModel;
import com.valtavex.user.payment.model.OrderGoodsShopModel;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * 实物订单详情
 */

public class GoodsOrderDetailActivity extends BaseActivity implements View.OnClickListener {
    // 实物商品内容框架
    private LinearLayout llGoodContent,llpinhide;
    // 实物商品信息
    private ImageView imgGood,imgpz;
    /**
     * The countdown swaps these two labels: on its first tick with time left it shows tvpindetail2
     * and hides tvpindetail1.
     */
    private  TextView tvpindetail1,tvpindetail2;
    /**
     * Holds one placeholder view per group slot not yet filled. loadData empties it before each
     * request, so reloads do not stack placeholders.
     */
    private  LinearLayout llbox;
    private TextView txtGoodQty,tvnum,txtUserName,txtPayedMoney,txtTotalMoney,tvtime;
    /**
     * btRefund and btRefundState are reassigned while each goods row is inflated and stay null
     * until the first row exists, which is why initPower checks them for null.
     */
    private Button btCancel, btPay,btRefund,btEvaluate,btConfirm,btRefundState,btSelLogistics;
    /**
     * llPinyou receives one avatar per listed group member. llLoad is the error panel shown over
     * the content, and llPayed appears only when the order used a positive balance.
     */
    private LinearLayout llPinyou ,llLoad,llPayed;
    // 商品名称
    private TextView txtGoodName, tvOrderState, txtMobile,tvlastnum,tvTips,tvPayedInfo;
    // 是否拼团
    private LinearLayout llPinuser,llPinuserClick;
    private TextView txtAddress,txtPayOrderNo,txtAddTime,txtGoodPrice, txtMarketPrice, tvGoodsAttr,tvShopName;
    private  ImageView imgShop,imgKefu;
    private PtrClassicFrameLayout pcfContent;
    /**
     * The loading overlay stays visible from initLoadding until the first successful reply. Case 2
     * of handler reads its visibility to tell whether any load has succeeded yet.
     */
    private View vLoad;
    /**
     * The reply fills these fields, and onClick, initPower and doPayOrder read them later. The ""
     * defaults let the click checks detect a value the reply lacked. loaddata is null until the
     * first success, and endtime holds epoch seconds as text.
     */
    private String allstatus="",loaddata,order_id,goods_id="",order_sn="",goods_type2="",invoice_no="",shipping_name="",shopId = "",endtime;
    /**
     * Group size parsed from "people". While it stays 0, handler returns before adding any avatars
     * or placeholders.
     */
    private int pinnum = 0;
    /**
     * timeHandler and timeRunnable form the countdown loop on the main thread, and onDestroy
     * removes any pending run.
     */
    private  Handler timeHandler = new Handler();
    private CountdownRunnable timeRunnable = new CountdownRunnable();
    /**
     * Sent with every detail request; it stays "1" unless the intent carries a mold extra.
     */
    private String mold="1";

    /**
     * Reloads only when the broadcast's order_id equals this screen's order, so updates for other
     * orders are ignored. A broadcast without the extra is dropped before getStringExtra runs.
     */
    BroadcastReceiver brReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("order_id")) return;
            String order_id = intent.getStringExtra("order_id");
            if (order_id.equals(
                    GoodsOrderDetailActivity.this.order_id)) {
                loadData();
            }
        }
    };

    /**
     * Reloads on every pay_success broadcast, whichever order was paid.
     */
    BroadcastReceiver brpaysuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Without an order_id extra the screen finishes before any receiver is registered or any view
     * is looked up. initView must run before initListener and loadData, because both use the
     * fields it fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_good_order_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!intent.hasExtra("order_id")) {
            Toast.makeText(GoodsOrderDetailActivity.this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if(intent.hasExtra("mold")){
            this.mold = intent.getStringExtra("mold");
        }
        this.order_id = intent.getStringExtra("order_id");
        registerReceiver(brReload, new IntentFilter("goods_order_detail"));
        registerReceiver(brpaysuccess, new IntentFilter("pay_success"));
        initView();
        initListener();
        loadData();
        initRefresh();
    }

    /**
     * Removing timeRunnable stops the countdown from posting into a destroyed screen.
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * which happens when onCreate finished early for a missing order_id; the empty catch absorbs
     * that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeHandler.removeCallbacks(timeRunnable);
        try{
             unregisterReceiver(brpaysuccess);
             unregisterReceiver(brReload);
        }catch (Exception ex) {
        }


    }

    private void initView() {
        tvShopName  = findViewById(R.id.shopItem_tvShopName);
        imgShop = findViewById(R.id.shopItem_imgShop);
        llPinuserClick = findViewById(R.id.goodsOrderDetail_llPinuserClick);
        tvpindetail2 = findViewById(R.id.order_tvpindetail2);
        tvpindetail1 = findViewById(R.id.order_tvpindetail1);
        llbox = findViewById(R.id.order_llbox);
        llPinyou = findViewById(R.id.order_llPinyou);
        llGoodContent = findViewById(R.id.goodOrderDetail_llGoodContent);
        // Drops any children the layout file placed here, so only rows added by handler appear.
        llGoodContent.removeAllViews();
        tvOrderState = findViewById(R.id.orderDetail_txtOrderState);
        txtUserName = findViewById(R.id.orderDetail_txtUserName);
        txtPayedMoney = findViewById(R.id.orderDetail_txtPayedMoney);
        txtMobile = findViewById(R.id.orderDetail_txtMobile);
        txtAddress = findViewById(R.id.orderDetail_txtAddress);
        txtTotalMoney = findViewById(R.id.orderDetail_txtTotalMoney);
        txtPayOrderNo = findViewById(R.id.orderDetail_txtPayOrderNo);
        txtAddTime = findViewById(R.id.orderDetail_txtAddTime);
        tvnum  = findViewById(R.id.orderDetail_tvnum);
        llpinhide = findViewById(R.id.order_llpinhide);
        btPay = findViewById(R.id.order_btPay);
        btCancel = findViewById(R.id.order_btCancel);
        btConfirm = findViewById(R.id.order_btConfirm);
        btEvaluate = findViewById(R.id.order_btEvaluate);
        tvtime = findViewById(R.id.order_tvtime);
        imgpz = findViewById(R.id.order_imgpz);
        llPinuser = findViewById(R.id.order_llPinuser);
        tvlastnum = findViewById(R.id.order_tvlastnum);
        btSelLogistics = findViewById(R.id.order_btSelLogistics);
        imgKefu = findViewById(R.id.shopItem_imgKefu);
        pcfContent = findViewById(R.id.orderDetail_pcfContent);
        llPayed= findViewById(R.id.orderDetail_llPayed);
        tvPayedInfo= findViewById(R.id.orderDetail_tvPayedInfo);
        initLoadding();
    }

    private void initListener() {
        llPinuserClick.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        btPay.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        btEvaluate.setOnClickListener(this);
        btSelLogistics.setOnClickListener(this);
        imgKefu.setOnClickListener(this);
    }

    /**
     * Shows the overlay with its error panel hidden. The back link closes the screen, and the
     * refresh link repeats loadData while the overlay is still up.
     */
    private void initLoadding() {
        llLoad = findViewById(R.id.error_llLoad);
        vLoad =  findViewById(R.id.layout_vLoad);
        tvTips = findViewById(R.id.error_tvTips);
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);
        TextView tvBack =  vLoad.findViewById(R.id.error_tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvRefresh =  vLoad.findViewById(R.id.error_tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
    }

    private void initRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // loadData runs after a 1000 ms delay, and refreshComplete is called right after
                // the request is sent, so the header closes before the reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfContent.refreshComplete();//刷新完成
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The library helper allows a pull only when the content is scrolled to its top.
                return checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Receives the reply to loadData's post: what 1 carries the JSON text and what 2 carries an
     * error message. hideProgress runs first in both cases.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Hiding the overlay on success means a later failed refresh leaves the
                    // content in view; case 2 relies on this.
                    vLoad.setVisibility(View.GONE);
                    // Keeps the raw reply so doPayOrder can rebuild the order without a second
                    // request.
                    loaddata = msg.obj.toString();
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    // A pzuser entry reveals llpinhide, which loadData hid before the request.
                    // initPower, called later in this message, may hide it again for several
                    // statuses.
                    if (map.containsKey("pzuser")){
                        Map<String,Object> mapuser = JsonUtil.Json2Map(map.get("pzuser").toString());
                        llpinhide.setVisibility(View.VISIBLE);
                        if(mapuser.containsKey("user_picture")){
                            // The random query string makes each load's URL different, so
                            // Picasso's cache key does not match an earlier request and the avatar
                            // is fetched again.
                            Picasso.get().load(ImageUtil.initUrl(mapuser.get("user_picture").toString())+"?"+Math.random()).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgpz);
                        }
                    }
                    if (map.containsKey("order")) {
                        Map<String, Object> mapOrder = JsonUtil.Json2Map(map.get("order").toString());
                        // Sums goods_number over all rows for the "共 N 件商品" line; a row without
                        // the key adds nothing.
                        int Qty = 0;
                        // 渲染订单中的商品
                        if (mapOrder.containsKey("order_goods")) {
                            // Rows are cleared here rather than in loadData, so the old rows stay
                            // on screen until the new reply arrives.
                            List<Map<String, Object>> mapGoods = JsonUtil.GetMapList(mapOrder.get("order_goods").toString());
                            llGoodContent.removeAllViews();;
                            for (int i = 0; i < mapGoods.size(); i++) {
                                Map<String, Object> m = mapGoods.get(i);
                                View vGood = View.inflate(GoodsOrderDetailActivity.this,
                                        R.layout.activity_good_order_detail_good_item, null);
                                // These fields are reassigned for every goods row, so after the
                                // loop they hold the last row's views. initPower, called later in
                                // this message, therefore shows only the last row's refund button,
                                // while hiding it applies to every row.
                                imgGood = vGood.findViewById(R.id.goodOrderDetail_imgGood);
                                txtGoodName = vGood.findViewById(R.id.goodOrderDetail_txtGoodName);
                                txtGoodPrice = vGood.findViewById(R.id.goodOrderDetail_txtGoodPrice);
                                txtMarketPrice = vGood.findViewById(R.id.goodOrderDetail_txtMarketPrice);
                                tvGoodsAttr = vGood.findViewById(R.id.goodOrderDetail_tvGoodsAttr);
                                txtGoodQty = vGood.findViewById(R.id.goodOrderDetail_txtGoodQty);
                                btRefund = vGood.findViewById(R.id.order_btRefund);
                                btRefundState = vGood.findViewById(R.id.order_btRefundState);

                                // Each row's listeners capture their own final rec_id, so every
                                // refund button opens the refund screen for its own row.
                                final String  recId  = m.get("rec_id").toString();

                                // A return_state of "0" shows the apply button; any other value
                                // shows the progress button instead.
                                if(m.get("return_state").toString().equals("0")){ // 未申请维权
                                    btRefund.setVisibility(View.VISIBLE);
                                    btRefundState.setVisibility(View.GONE);
                                    btRefund.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // order_sn is read from the field at click time. It is
                                            // filled later in this same message, so it is empty
                                            // only if the reply had no order_sn.
                                            if(recId.equals("")|| order_sn.equals("")){
                                                Toast.makeText(GoodsOrderDetailActivity.this,"参数异常",Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            Intent intent = new Intent();
                                            intent.putExtra("order_id",order_id);
                                            intent.putExtra("rec_id",recId);
                                            intent.putExtra("order_sn",order_sn);
                                            intent.setClass(GoodsOrderDetailActivity.this, GoodsApplyRefundActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                                }else{// 已申请维权
                                    btRefund.setVisibility(View.GONE);
                                    btRefundState.setVisibility(View.VISIBLE);
                                    btRefundState.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent  = new Intent();
                                            intent.setClass(GoodsOrderDetailActivity.this, RefundProgressActivity.class)
                                                    .putExtra("order_id",order_id)
                                                    .putExtra("goodstype","1")
                                                    .putExtra("rec_id",recId);
                                            startActivity(intent);
                                        }
                                    });
                                }

                                if (m.containsKey("goods_img")) {
                                    Picasso.get().load(ImageUtil.initUrl(m.get("goods_img").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgGood);
                                }
                                if (m.containsKey("goods_name")) {
                                    // The red label is added only when the order has
                                    // is_official_platform equal to "1".
                                    if(mapOrder.containsKey("is_official_platform") && mapOrder.get("is_official_platform").toString().equals("1")){
                                        SpannableString ss_good = new SpannableString("  自营   "+m.get("goods_name").toString());
                                        // The prefix "  自营   " has seven characters. The span
                                        // covers indexes 0 up to 6, which styles the first six and
                                        // leaves the last space as a plain gap before the name.
                                        ss_good.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"),Color.parseColor("#FFFFFF"), UnitUtil.sp2px(GoodsOrderDetailActivity.this, 10f)), 0,  6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        txtGoodName.setText(ss_good);
                                    }else{
                                        txtGoodName.setText(m.get("goods_name").toString());
                                    }

                                }
                                if (m.containsKey("goods_price")) {
                                    txtGoodPrice.setText("¥" + m.get("goods_price").toString());
                                }

                                if (m.containsKey("market_price")) {
                                    txtMarketPrice.setText("¥" + m.get("market_price").toString());
                                    // 对市场价格加横线，外观上加一个删除效果
                                    txtMarketPrice.getPaint().setFlags(txtMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                                if (m.containsKey("goods_attr")) {
                                    tvGoodsAttr.setText(m.get("goods_attr").toString());
                                }
                                if (m.containsKey("goods_number")) {
                                    txtGoodQty.setText("X" + m.get("goods_number").toString());
                                    // parseInt throws for any non-integer text such as "2.0".
                                    // Example: rows with 2 and 3 items give Qty 5 and "共 5 件商品".
                                    Qty += Integer.parseInt(m.get("goods_number").toString());
                                }
                                llGoodContent.addView(vGood);
                            }
                        }

                        if (mapOrder.containsKey("consignee")) {
                            txtUserName.setText(mapOrder.get("consignee").toString());
                        }
                        if (mapOrder.containsKey("mobile")) {
                            txtMobile.setText(mapOrder.get("mobile").toString());
                        }
                        tvnum.setText("共 "+Qty+" 件商品");
                        if (mapOrder.containsKey("goods_id")) {
                            goods_id = mapOrder.get("goods_id").toString();
                        }


                        // goods_type2 is read later by initPower, onClick and doPayOrder. The shop
                        // name set for type "8" is replaced below if the reply also carries
                        // shop_name.
                        if(mapOrder.containsKey("goods_type")){
                            goods_type2 = mapOrder.get("goods_type").toString();
                            if (goods_type2.equals("8")) tvShopName.setText("星河团购自营店");
                        }

                        if (mapOrder.containsKey("shipping_name")) {
                            shipping_name = mapOrder.get("shipping_name").toString();
                        }

                        if (mapOrder.containsKey("invoice_no")) {
                            invoice_no = mapOrder.get("invoice_no").toString();
                        }

                        // The seller id becomes the chat sender that the service icon passes to
                        // the chat list screen.
                        if (mapOrder.containsKey("sellerid")) {
                            shopId = mapOrder.get("sellerid").toString();
                        }

                        if (mapOrder.containsKey("region") && mapOrder.containsKey("address")) {
                            // Region and address are joined, and every space is removed from the
                            // result.
                            txtAddress.setText((mapOrder.get("region").toString() + mapOrder.get("address").toString()).replace(" ",""));
                        }
                        if (mapOrder.containsKey("logo_thumb")) {
                            Picasso.get().load(ImageUtil.initUrl( mapOrder.get("logo_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgShop);
                        }
                        if (mapOrder.containsKey("shop_name")) {
                            tvShopName.setText(mapOrder.get("shop_name").toString());
                        }
                        if (mapOrder.containsKey("order_sn")) {
                            // Kept in a field because each row's refund listener needs it at click
                            // time.
                            order_sn = mapOrder.get("order_sn").toString();
                            txtPayOrderNo.setText(mapOrder.get("order_sn").toString());
                        }
                        if (mapOrder.containsKey("add_time")) {
                            txtAddTime.setText(mapOrder.get("add_time").toString());
                        }
                        // The state text comes from the all_ststus key; initPower sets its own
                        // text for status "1".
                        if (mapOrder.containsKey("all_ststus")) {
                            tvOrderState.setText(mapOrder.get("all_ststus").toString());
                        }
                        // initPower runs only when allstatus is present, and only after the goods
                        // loop, so btRefund points at the last row's button. Without the key, the
                        // buttons keep their layout defaults.
                        if (mapOrder.containsKey("allstatus")) {
                            allstatus = mapOrder.get("allstatus").toString();
                            initPower();
                        }

                        // The countdown starts only for statuses 5, 6 and 7. For 6 and 7 the
                        // runnable sets its text once and does not re-post, and a delay of 0 runs
                        // it on the next looper pass.
                        if (map.containsKey("data_pay_time")){
                            endtime = map.get("data_pay_time").toString();
                            if(allstatus.equals("5")||allstatus.equals("6")||allstatus.equals("7")){
                                timeHandler.postDelayed(timeRunnable, 0);
                            }
                        }

                        if (mapOrder.containsKey("goods_amount")) {
                            txtTotalMoney.setText("¥"+mapOrder.get("order_amount").toString());
                            txtPayedMoney.setText("¥"+mapOrder.get("goods_amount").toString());
                        }

                        // Free slots are people minus one minus the listed members. Example:
                        // people 3 with one pinyou entry gives lastnum 1 and "还差1人". This text is
                        // set after initPower, so it replaces what initPower set for statuses 5 to
                        // 7.
                        if(mapOrder.containsKey("people")){
                            pinnum = Integer.parseInt(mapOrder.get("people").toString());

                            int lastnum = pinnum -1;
                            if(map.containsKey("pinyou")){
                                List<Map<String, Object>> mapUser2 = JsonUtil.GetMapList(map.get("pinyou").toString());
                                lastnum =  lastnum - mapUser2.size();
                            }
                            if(lastnum==0){
                                tvlastnum.setText("拼团成功");
                                tvtime.setVisibility(View.GONE);
                            }else{
                                tvlastnum.setText("拼单中，还差"+lastnum+"人，剩余");
                            }

                        }

                        // 渲染支付情况 
                        if (mapOrder.containsKey("balance")){
                            // Only a balance above zero shows llPayed. Example: balance 5.5 with
                            // online_pay 10 gives "余额￥5.5" followed by the online_pay_desc text.
                            double balance = Double.parseDouble(mapOrder.get("balance").toString());
                            if(balance>0.00){
                                llPayed.setVisibility(View.VISIBLE);
                                String str="余额￥"+balance;
                                if(mapOrder.containsKey("online_pay")){
                                    double onlinepay  = Double.parseDouble(mapOrder.get("online_pay").toString());
                                    if(onlinepay>0){
                                        str +=mapOrder.get("online_pay_desc");
                                    }
                                }
                                tvPayedInfo.setText(str);
                            }
                        }


                    }
                    if (map.containsKey("pinyou")){
                        // Returning leaves handleMessage; nothing but the break follows, so no
                        // other part of the message is skipped.
                        if(pinnum==0)return;
                        List<Map<String, Object>> mapUser = JsonUtil.GetMapList(map.get("pinyou").toString());
                       // Shows at most pinnum-1 avatars. Example: people 3 with four listed
                       // members shows two.
                       for (int i = 0 ; i < (mapUser.size()< pinnum-1?mapUser.size():pinnum -1); i ++){
                           View vUser  = View.inflate(GoodsOrderDetailActivity.this,R.layout.layout_pin_userimg,null);
                           ImageView imgUser = vUser.findViewById(R.id.pin_imgUser);
                           if (mapUser.get(i).containsKey("user_picture")){
                               Picasso.get().load(ImageUtil.initUrl(mapUser.get(i).get("user_picture").toString())).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUser);
                           }
                           llPinyou.addView(vUser);
                       }

                       // Fills the remaining slots with placeholders. Example: people 4 with one
                       // member gives two; when members exceed the slots the bound is negative and
                       // none are added.
                       for (int i = 0 ; i <pinnum-1-mapUser.size();i++){
                           View vquestion = View.inflate(GoodsOrderDetailActivity.this,R.layout.layout_order_question,null);
                           llbox.addView(vquestion);
                       }

                    }else{
                        if(pinnum==0)return;
                        // With no pinyou list, every one of the pinnum-1 slots gets a placeholder.
                        for (int i = 0 ; i <pinnum-1;i++){
                            View vquestion = View.inflate(GoodsOrderDetailActivity.this,R.layout.layout_order_question,null);
                            llbox.addView(vquestion);
                        }
                    }

                    break;
                case 2:
                    // The error panel appears only while the overlay is still visible, that is,
                    // before any load has succeeded.
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // The tip is chosen by exact match on the error text; any other message gets
                    // the generic retry tip.
                    if (msg.obj.toString().equals("请求超时")) {
                        tvTips.setText("加载超时，试试刷新页面~");
                    } else if (msg.obj.toString().equals("没有网络")) {
                        tvTips.setText("加载失败，请检查网络~");
                    } else {
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles the cancel request. On what 1, the screen closes only if the reply text is exactly
     * the success string; any other what 1 text is dropped silently.
     */
    Handler cancelorderhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    if (msg.obj.toString().equals("成功取消订单")) {
                        Toast.makeText(GoodsOrderDetailActivity.this, "成功取消订单", Toast.LENGTH_SHORT).show();
                        // The list reload broadcast is sent only if one of the two order list
                        // screens is still alive.
                        if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) ||
                                ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                            sendBroadcast(new Intent("order_list_fragment_reload"));
                        }
                        // Posts MineNotify on EventBus so any subscriber can refresh its order
                        // counts.
                        EventBus.getDefault().post(new MineNotify());
                        finish();
                    }
                    break;
                case 2:
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles the confirm-receipt request. Any what 1 reply reloads the lists if present, shows
     * the server text and closes the screen.
     */
    Handler confirmhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) ||
                            ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                        sendBroadcast(new Intent("order_list_fragment_reload"));
                    }
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    public void onClick(View view) {
        // One Intent is made up front and filled by whichever branch opens a screen.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.shoppingcartitem_llContent:
                // The goods detail link needs goods_id from the reply; goods_type "8" ignores the
                // tap.
                if(goods_id.equals("")){
                    Toast.makeText(GoodsOrderDetailActivity.this,"商品信息有误",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(goods_type2.equals("8"))break;
                intent.setClass(GoodsOrderDetailActivity.this,
                        TuanGoodDetailActivity.class)
                        .putExtra("goods_id",goods_id);
                startActivity(intent);
                break;
            // Opens the invite screen for this order so the user can add group members.
            case  R.id.goodsOrderDetail_llPinuserClick:
                intent.setClass(GoodsOrderDetailActivity.this,
                    InvitePinActivity.class).putExtra("order_id",order_id);
                startActivity(intent);
                break;

            case  R.id.order_btCancel:
                doCancelOrder();
                break;
            case  R.id.order_btPay:
                doPayOrder();
                break;
            case  R.id.order_btConfirm:
                doConfirm();
                break;
            case  R.id.order_btEvaluate:
                // A review needs both ids; goods_id exists only after a reply that carried it.
                if (order_id.equals("") || goods_id.equals("")) {
                    Toast.makeText(GoodsOrderDetailActivity.this, "必要参数未获取", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(GoodsOrderDetailActivity.this, OrderCommentActivity.class)
                        .putExtra("order_id", order_id)
                        .putExtra("goods_id", goods_id)
                        .putExtra("goodstype","1");
                startActivity(intent);
                break;
            case  R.id.order_btSelLogistics:
                // Tracking needs the invoice number from the reply; shipping_name is passed as
                // well, even if empty.
                if(invoice_no.equals("")){
                    Toast.makeText(GoodsOrderDetailActivity.this,"快递信息异常",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("invoice_no", invoice_no);
                intent.putExtra("shipping_name",shipping_name);
                intent.setClass(GoodsOrderDetailActivity.this, SelLogisticsActivity.class);
                startActivity(intent);
                break;
            case  R.id.shopItem_imgKefu:
                // With no login token, the login screen opens instead of the chat.
                if(Global.token.equals("")){
                    intent.setClass(GoodsOrderDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }

                // The chat needs the seller id taken from sellerid in the reply.
                if(shopId.equals("")){
                    Toast.makeText(GoodsOrderDetailActivity.this,"未知店铺,无法进入客服中心",Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("chattype","1");
                intent.putExtra("sender",shopId);
                intent.setClass(GoodsOrderDetailActivity.this, ChatListHtmlActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Clears the containers that handler appends to, and hides llpinhide until a pzuser entry
     * shows it again. Goods rows are cleared later, in handler, when the reply arrives.
     */
    private void loadData() {
        llPinyou.removeAllViews();
        llbox.removeAllViews();
        llpinhide.setVisibility(View.GONE);
        // Sends token, request type, order_id and mold in one form string; the reply arrives in
        // handler.
        String data = "token=" + Global.token + "&type=allorderdetail&order_id=" + order_id+"&mold="+mold;
        post(data, handler);
    }

    /**
     * Sets all six action buttons to GONE before choosing, so a reload after a status change
     * leaves no stale button. A status without a case, such as "12", leaves them all hidden.
     */
    private void initPower() {
        btCancel.setVisibility(View.GONE);
        btPay.setVisibility(View.GONE);
        if (btRefund != null)
            btRefund.setVisibility(View.GONE);
        btConfirm.setVisibility(View.GONE);
        btEvaluate.setVisibility(View.GONE);
        btSelLogistics.setVisibility(View.GONE);
        switch (allstatus) {
            case "1":
                btCancel.setVisibility(View.VISIBLE);
                btPay.setVisibility(View.VISIBLE);
                tvOrderState.setText("未付款");
                llpinhide.setVisibility(View.GONE);
                break;
            case "2":
                tvtime.setText("订单已取消");
                llpinhide.setVisibility(View.GONE);
                tvlastnum.setVisibility(View.GONE);
                break;
            case "3":
                llpinhide.setVisibility(View.GONE);
                break;
            case "4":
                if(null!=btRefund)
                btRefund.setVisibility(View.VISIBLE);
                break;
            case "5":
                tvlastnum.setText("拼单中");
                break;
            case "6":
                tvlastnum.setText("拼单失败");
                break;
            case "7":
                tvlastnum.setText("拼单成功");
                tvtime.setText("拼单成功");
                if(null!=btRefund)
                btRefund.setVisibility(View.VISIBLE);
                break;
            case "8":
                if(null!=btRefund)
                btRefund.setVisibility(View.VISIBLE);
                break;
            case "9":
                if(null!=btRefund)
                    btRefund.setVisibility(View.VISIBLE);
                btSelLogistics.setVisibility(View.VISIBLE);
                llpinhide.setVisibility(View.GONE);
                break;
            case "10":  // 待收货。有按钮
                btConfirm.setVisibility(View.VISIBLE);
                btSelLogistics.setVisibility(View.VISIBLE);
                if(null!=btRefund)
                btRefund.setVisibility(View.VISIBLE);
                llpinhide.setVisibility(View.GONE);
                break;
            case "11":
                btEvaluate.setVisibility(View.VISIBLE);
                llpinhide.setVisibility(View.GONE);
                break;
            case "13":
                llpinhide.setVisibility(View.GONE);
                break;
            case "14":
                llpinhide.setVisibility(View.GONE);
                break;
            case "15":
                llpinhide.setVisibility(View.GONE);
                break;
            case "16":
                if(null!=btRefund)
                    btRefund.setVisibility(View.VISIBLE);
                break;
        }
        // Goods type "8" hides the refund controls whatever the status chose.
        if(goods_type2.equals("8")){
            if(null!=btRefund)
            btRefund.setVisibility(View.GONE);
            if(null!=btRefundState)
            btRefundState.setVisibility(View.GONE);
        }
        // Skipped when btRefund is null, which happens when the reply had no goods rows. Looking
        // up order_btRefund in every child works because handler clears llGoodContent and adds
        // only goods rows.
        if (btRefund != null && btRefund.getVisibility() != View.VISIBLE) {
            for (int i = 0; i < llGoodContent.getChildCount(); i++) {
                llGoodContent.getChildAt(i).findViewById(R.id.order_btRefund).setVisibility(View.GONE);
            }
        }


    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. OK posts affirmreceived to
     * confirmhandler, and cancel does nothing.
     */
    private void doConfirm() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
            @Override
            public void callbackOk() {
                String data = "token=" + Global.token + "&type=affirmreceived&order_id=" + order_id;
                post(data, confirmhandler);
            }

            @Override
            public void callbackCancel() {

            }
        });
        confirmDialog.setContext("确认收货?");
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * OK posts ordercancel to cancelorderhandler, which closes the screen on success; cancel does
     * nothing.
     */
    private void doCancelOrder() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
            @Override
            public void callbackOk() {
                String data = "token=" + Global.token + "&type=ordercancel&order_id=" + order_id;
                post(data, cancelorderhandler);
            }

            @Override
            public void callbackCancel() {

            }
        });
        confirmDialog.setContext("确定要删除?");
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Rebuilds the payment model from the cached reply in loaddata, so it needs a successful load
     * first. If the order has no order_goods, an empty model is sent.
     */
    private void doPayOrder() {
        Map<String, Object> m = JsonUtil.Json2Map(loaddata);
        Map<String, Object> ms = JsonUtil.Json2Map(m.get("order").toString());
        OrderGoodsShopModel orderGoodsShopModel = new OrderGoodsShopModel();
        if (ms.containsKey("order_goods")) {
            List<Map<String, Object>> mapGoods = JsonUtil.GetMapList(ms.get("order_goods").toString());
            List<OrderGoodsModel> goodsModels = new ArrayList<>();
            orderGoodsShopModel.setShopLogo(ms.get("logo_thumb").toString());
            orderGoodsShopModel.setShopName(ms.get("shop_name").toString());
            for (Map<String, Object> map : mapGoods) {
                OrderGoodsModel orderGoodsModel = new OrderGoodsModel();
                orderGoodsModel.setGoodsName(map.get("goods_name").toString());
                // The amount passed for each row is shop_price, not the goods_price shown in the
                // row.
                orderGoodsModel.setGoodsAmount(map.get("shop_price").toString());
                orderGoodsModel.setGoodsAttr(map.get("goods_attr").toString());
                orderGoodsModel.setGoodsImg(map.get("goods_img").toString());
                orderGoodsModel.setGoodsNum(map.get("goods_number").toString());
                goodsModels.add(orderGoodsModel);
            }
            orderGoodsShopModel.setOrderGoodsModel(goodsModels);
            orderGoodsShopModel.setOrder_id(order_id);
            orderGoodsShopModel.setOrder_sn(ms.get("order_sn").toString());
            orderGoodsShopModel.setTotal_fee(ms.get("order_amount").toString());
            // 如果余额大于0,表示使用了平台余额
            if (ms.containsKey("balance")){
                double balance = Double.parseDouble(ms.get("balance").toString());
                if(balance>0)orderGoodsShopModel.setBalance(balance);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("data", orderGoodsShopModel);
        // The payment screen receives the model, the order type "good" and goods_type2.
        intent.putExtra("orderType", "good");
        intent.putExtra("goods_type2", goods_type2);
        intent.setClass(GoodsOrderDetailActivity.this, PayActivity.class);
        startActivity(intent);
    }

    /**
     * Reads allstatus on every run, so after a reload with a new status the next tick follows the
     * new value.
     */
    class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            switch (allstatus) {
                case "5": // 待成团
                    // Seconds left are endtime minus the current epoch second. Example: 3725 left
                    // gives hour 1, minute 2, second 5, shown as 01:02:05. Hours are not wrapped,
                    // so 90000 shows as 25:00:00.
                    long t = System.currentTimeMillis() / 1000;
                    String time=String.valueOf(new Long(endtime)-t);
                    int second= Integer.parseInt(time);

                    if(second>0){
                        int hour = second / 3600;
                        String str_hour = String.valueOf(hour);
                        int mine = (second % 3600) / 60;
                        String str_mine = String.valueOf(mine);
                        int sed = (second % 60);
                        String str_sed = String.valueOf(sed);
                        String end =  "<font color='#FF0000'>"+(hour < 10 ? "0" + str_hour : str_hour)+"</font>"+":"+"<font color='#FF0000'>"+(mine < 10 ? "0" + str_mine : str_mine)+"</font>"+":"+"<font color='#FF0000'>"+(sed < 10 ? "0" + str_sed : str_sed)+"</font>";
                        // The labels are swapped only on the first tick with time left; later
                        // ticks just update the time.
                        if(tvpindetail2.getVisibility()!=View.VISIBLE){
                            tvpindetail2.setVisibility(View.VISIBLE);
                            tvpindetail1.setVisibility(View.GONE);
                        }
                        tvtime.setText(Html.fromHtml(end));
                        // The runnable re-posts itself only while time is left. At zero or below
                        // it shows the failure text and stops.
                        timeHandler.postDelayed(timeRunnable, 1000);
                    }else {
                        tvlastnum.setText("拼单失败");
                        tvtime.setVisibility(View.GONE);
                    }
                    break;
                case "6":
                    tvlastnum.setText("拼单失败");
                    tvtime.setVisibility(View.GONE);
                    break;
                case "7":
                    tvlastnum.setText("拼单成功");
                    tvtime.setVisibility(View.GONE);
                    break;
            }
        }
    }

}
