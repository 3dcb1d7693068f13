/*
 * Shows one goods order, chosen by the order_id extra, and offers actions that depend on its
 * status. onCreate binds views and listeners, then calls loadOrderDetail, whose reply reaches
 * dataHandler. dataHandler fills the texts and images, stores the ids that later clicks need, and
 * calls updateButtonsByStatus; for group-buy statuses it also starts CountdownTask on
 * countdownHandler. Clicks open other screens with the stored ids, or confirm and send cancel or
 * receipt requests; their handlers broadcast a list reload and finish. Two receivers reload the
 * detail after payment or on a matching order update, and onDestroy stops the countdown and
 * unregisters them.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.listener.ConfirmCallback;
import com.valtavex.user.util.CircleTransform;
import com.valtavex.user.util.ImageUrlUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each view field is looked up once in bindViews. The String fields below start empty and are
 * filled from the detail reply, and the click cases check them for empty before starting another
 * screen.
 */
public class GoodsOrderDetailActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView orderStateText;// 订单状态
    private TextView shopNameText;// 店铺名称
    private TextView consigneeText;// 收货人
    private TextView mobileText;// 联系方式
    private TextView addressText;// 地址
    private TextView goodsCountText;// 商品数量
    private TextView orderNoText;// 订单编号
    private TextView goodsNameText;// 商品名称
    private TextView goodsQtyText;// 商品数量
    private TextView goodsPriceText;// 商品价格
    private TextView marketPriceText;// 市场价格
    private TextView totalMoneyText;// 商品总额
    private TextView payedMoneyText;// 实付款
    private TextView payOrderNoText;// 支付单号
    private TextView addTimeText;// 下单时间
    private TextView goodsAttrText;//商品颜色 尺码
    private Button payButton;// 付款按钮
    private Button cancelButton;// 取消按钮
    private Button confirmButton;// 确认收货按钮
    private Button evaluateButton;// 评论按钮
    private Button refundButton;// 退款按钮
    private Button refundStateButton;// 退款进度按钮
    private Button logisticsButton;//物流按钮

    private RelativeLayout shareLayout;// 分享布局
    private LinearLayout pinHideLayout;// 拼单信息布局
    private LinearLayout pinUserLayout;// 拼单人布局
    private LinearLayout goodsContentLayout;// 商品信息布局
    private LinearLayout pinyouLayout;
    private LinearLayout questionBoxLayout;
    private ImageView goodsImage;// 商品图片
    private ImageView shopImage;// 店铺图标
    private ImageView leaderImage;// 拼主头像
    private ImageView serviceImage;//客服图标

    private TextView remainingNumText;// 剩余人数
    private TextView countdownText;// 倒计时

    private Map<String, Object> dataMap = new HashMap<>();// Json数据
    private String orderId = "";// 订单Id
    private String goodsId = "";// 商品Id
    /**
     * Raw detail reply from the last successful load. startPay parses its order object again
     * rather than reading values back from the views.
     */
    private String orderJson = "";// 订单详情Json数据备份用于拼接支付需要的数据
    /**
     * Deadline as a decimal string of Unix seconds, read from data_pay_time. CountdownTask
     * subtracts the current time in seconds from it, so it must hold an integer.
     */
    private String payDeadline = "";//支付截止时间
    /**
     * Status code from allstatus, for example "1" unpaid or "5" group in progress. It decides
     * which buttons updateButtonsByStatus shows and what CountdownTask writes.
     */
    private String orderStatus = "";//订单状态
    /**
     * Total group size from people. The user's own place counts as one, so people - 1 others are
     * awaited; zero means no group size has been received.
     */
    private int peopleCount = 0;//拼单总人数
    private String recId = "";//订单详情id
    private String orderSn = "";//订单实际编号
    private String goodsType = "";//商品类型
    private String invoiceNo="";//快递单号
    private String sellerId="";//商户id

    /**
     * Created with the activity on the main thread, so CountdownTask runs there and may change
     * views. onDestroy removes its pending posts.
     */
    private Handler countdownHandler = new Handler();
    private CountdownTask countdownTask = new CountdownTask();


    /**
     * set content view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views are inflated by the time the base
        // class's onCreate runs.
        setContentView(R.layout.activity_good_order_detail);

        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        // Without order_id there is no order to load, so an error toast is shown and the activity
        // closes before any receiver is registered.
        if (data.hasExtra("order_id")) {
            orderId = data.getStringExtra("order_id");

            Log.e("gc76", "order_id=" + orderId);

        } else {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Both receivers stay registered until onDestroy, and each one ends in another call to
        // loadOrderDetail.
        registerReceiver(orderDetailReceiver, new IntentFilter("goods_order_detail"));
        registerReceiver(paySuccessReceiver, new IntentFilter("pay_success"));

        // Order matters here: bindClickListeners and loadOrderDetail use the view fields, which
        // stay null until bindViews has run.
        bindViews();
        bindClickListeners();
        loadOrderDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the posted task stops the one-second countdown from running again after the
        // screen is gone.
        countdownHandler.removeCallbacks(countdownTask);
        try {
            // Without order_id onCreate returned before registering, and unregisterReceiver
            // throws IllegalArgumentException.
            unregisterReceiver(orderDetailReceiver);
            unregisterReceiver(paySuccessReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * init views
     */
    private void bindViews() {
        questionBoxLayout = (LinearLayout) findViewById(R.id.order_llbox);
        pinyouLayout = (LinearLayout) findViewById(R.id.order_llPinyou);
        goodsContentLayout = (LinearLayout) findViewById(R.id.shoppingcartitem_llContent);

        orderStateText = (TextView) findViewById(R.id.orderDetail_txtOrderState);// 状态
        consigneeText = (TextView) findViewById(R.id.orderDetail_txtUserName);// 收货人
        mobileText = (TextView) findViewById(R.id.orderDetail_txtMobile);// 手机
        addressText = (TextView) findViewById(R.id.orderDetail_txtAddress);// 地址
        totalMoneyText = (TextView) findViewById(R.id.orderDetail_txtTotalMoney);// 总金额
        payedMoneyText = (TextView) findViewById(R.id.orderDetail_txtPayedMoney);// 已付款
        payOrderNoText = (TextView) findViewById(R.id.orderDetail_txtPayOrderNo);// 支付订单号
        addTimeText = (TextView) findViewById(R.id.orderDetail_txtAddTime);// 下单时间
        orderNoText = (TextView) findViewById(R.id.goodOrderDetail_txtOrderNo);// 页面订单号



        goodsImage = (ImageView) findViewById(R.id.goodOrderDetail_imgGood);// 商品图片
        goodsNameText = (TextView) findViewById(R.id.goodOrderDetail_txtGoodName);// 商品名称
        goodsQtyText = (TextView) findViewById(R.id.goodOrderDetail_txtGoodQty);// 商品数量
        goodsPriceText = (TextView) findViewById(R.id.goodOrderDetail_txtGoodPrice);// 商品价格
        marketPriceText = (TextView) findViewById(R.id.goodOrderDetail_txtMarketPrice);// 商品市场价格
        shopNameText = (TextView) findViewById(R.id.shopItem_tvShopName);// 店铺名称
        shopImage = (ImageView) findViewById(R.id.shopItem_imgShop);// 店铺图片
        goodsCountText = (TextView) findViewById(R.id.orderDetail_tvnum);// 商品数量
        pinHideLayout = (LinearLayout) findViewById(R.id.order_llpinhide);

        payButton = (Button) findViewById(R.id.order_btPay);// 支付按钮
        cancelButton = (Button) findViewById(R.id.order_btCancel);// 取消按钮
        confirmButton = (Button) findViewById(R.id.order_btConfirm);// 确认按钮
        refundButton = (Button) findViewById(R.id.order_btRefund);// 申请退款
        refundStateButton = (Button) findViewById(R.id.order_btRefundState);// 退款进度
        evaluateButton = (Button) findViewById(R.id.order_btEvaluate);// 评价按钮
        countdownText = (TextView) findViewById(R.id.order_tvtime);//倒计时:显示拼单实时状态
        leaderImage = (ImageView) findViewById(R.id.order_imgpz); //头像图片
        shareLayout = (RelativeLayout) findViewById(R.id.order_rlShare);//分享
        pinUserLayout = (LinearLayout) findViewById(R.id.order_llPinuser);
        remainingNumText = (TextView) findViewById(R.id.order_tvlastnum);// 剩余人数
        logisticsButton = (Button) findViewById(R.id.order_btSelLogistics);  //物流信息按钮
        serviceImage = (ImageView) findViewById(R.id.shopItem_imgKefu); //客服图标按钮
        goodsAttrText = (TextView) findViewById(R.id.goodOrderDetail_tvGoodsAttr);//商品颜色
    }

    /**
     * 绑定点击监听器
     */
    private void bindClickListeners() {
        shareLayout.setOnClickListener(this);// 分享
        cancelButton.setOnClickListener(this);// 取消按钮
        payButton.setOnClickListener(this);// 支付按钮
        refundButton.setOnClickListener(this);// 退款按钮
        confirmButton.setOnClickListener(this);// 确认按钮
        evaluateButton.setOnClickListener(this);// 评价按钮
        refundStateButton.setOnClickListener(this);// 退货进度按钮
        goodsContentLayout.setOnClickListener(this);// 商品布局
        logisticsButton.setOnClickListener(this);//物流按钮
        serviceImage.setOnClickListener(this);//客服按钮
    }

    @Override
    public void onClick(View view) {
        // One Intent is built per click. Any case whose check fails returns before starting a
        // screen.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.order_rlShare:// 分享布局
                intent.putExtra("order_id", orderId);
                intent.setClass(this, InvitePinActivity.class);
                startActivity(intent);
                break;
            case R.id.order_btCancel:// 取消按钮
                confirmCancelOrder();
                break;
            case R.id.order_btConfirm:// 确认按钮
                confirmReceipt();
                break;
            case R.id.order_btEvaluate:// 评价按钮
                // goodsId comes from the detail reply, so a tap before the first load returns
                // shows this toast instead of opening the comment screen.
                if (orderId.equals("") || goodsId.equals("")) {
                    Toast.makeText(this, "必要参数未获取", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("order_id", orderId);
                intent.putExtra("goods_id", goodsId);
                intent.putExtra("goodstype", "1");//商品评价
                intent.setClass(this, OrderCommentActivity.class);
                startActivity(intent);
                break;
            case R.id.order_btRefund:// 退货按钮
                // rec_id and order_sn both come from the order object of the reply, and the refund
                // screen receives them together with orderId.
                if (recId.equals("") || orderSn.equals("")) {
                    Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("order_id", orderId); //订单id
                intent.putExtra("rec_id", recId); //订单详情id
                intent.putExtra("order_sn",orderSn); //订单实际编号
                intent.setClass(this, GoodsApplyRefundActivity.class);
                startActivity(intent);
                break;
            case R.id.order_btRefundState:// 退货进度按钮
                intent.putExtra("order_id",orderId);
                intent.setClass(this, RefundProgressActivity.class);
                startActivity(intent);
                break;
            case R.id.order_btPay:// 支付按钮
                startPay();
                break;
            // Tapping the goods block opens the goods page only once goodsId is known.
            case R.id.shoppingcartitem_llContent://商品信息布局
                if (goodsId.equals("")){
                    Toast.makeText(this, "商品信息有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("goods_id", goodsId);
                intent.setClass(this, TuanGoodDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.order_btSelLogistics: //物流信息按钮
                // invoiceNo is set only when the reply carries invoice_no; otherwise the logistics
                // screen is not opened.
                if (invoiceNo.equals("")){
                    Toast.makeText(this, "快递单号异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("postid", invoiceNo);//传入快递单号
                intent.setClass(this, SelLogisticsActivity.class);
                startActivity(intent);
                break;
            case R.id.shopItem_imgKefu: //客服图标按钮
                // An empty token opens the login screen instead of the chat. With a token, the
                // chat opens only when the reply supplied a sellerid.
                if (AppConfig.token.equals("")){
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }else {
                    if (sellerId.equals("")){//商铺id无
                        Toast.makeText(this, "未知店铺,无法进入客服中心", Toast.LENGTH_SHORT).show();
                        return;
                    }else { //商铺id有
                        intent.putExtra("chattype", "1");
                        intent.putExtra("sender", sellerId);
                        intent.setClass(this, ChatListHtmlActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * 订单详情数据Handler
     */
    Handler dataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // dispatches the detail request's result. what 1 carries the detail JSON in obj and
            // what 2 carries an error text shown as a toast; dismissLoading runs first for either
            // outcome.
            dismissLoading();

            switch (msg.what) {
                case 1:
                    // Saved before anything else so that startPay can rebuild the payment data
                    // from this same reply.
                    orderJson = msg.obj.toString();
                    Log.e("gc97", msg.obj.toString());
                    Map<String, Object> orderDetailMap = JsonUtil.parseMap(msg.obj.toString());

                    // pzuser describes the group leader. Its presence is the only thing that makes
                    // pinHideLayout visible again after loadOrderDetail hid it.
                    if (orderDetailMap.containsKey("pzuser")) {
                        Map<String, Object> itemMap = JsonUtil.parseMap(orderDetailMap.get("pzuser").toString());
                        pinHideLayout.setVisibility(View.VISIBLE);
                        // The random query string makes each URL different, so a cached avatar
                        // stored under the plain address is not matched.
                        if (itemMap.containsKey("user_picture"))
                            Picasso.get().load(ImageUrlUtil.getImageUrl(itemMap.get("user_picture").toString()) + "?" + Math.random()).fit().centerCrop().transform(new CircleTransform()).placeholder(R.drawable.default_150_c).into(leaderImage);
                    }
                    if (orderDetailMap.containsKey("order")) {
                        Map<String, Object> itemMap = JsonUtil.parseMap(orderDetailMap.get("order").toString());
                        // Each key is read only if present. A missing key leaves the view text or
                        // stored id as it was after the previous load.
                        if (itemMap.containsKey("goods_attr")){ //商品颜色
                            goodsAttrText.setText(itemMap.get("goods_attr").toString());
                        }
                        if (itemMap.containsKey("consignee")) { //收货人
                            consigneeText.setText(itemMap.get("consignee").toString());
                        }
                        if (itemMap.containsKey("mobile")) { //电话
                            mobileText.setText(itemMap.get("mobile").toString());
                        }
                        if (itemMap.containsKey("goods_id")) { //商品id
                            goodsId = itemMap.get("goods_id").toString();
                        }
                        if (itemMap.containsKey("goods_type")) { //商品类型
                            goodsType = itemMap.get("goods_type").toString();
                        }
                        if (itemMap.containsKey("rec_id")){
                            recId = itemMap.get("rec_id").toString();
                        }
                        if (itemMap.containsKey("invoice_no")){ //快递单号
                            invoiceNo = itemMap.get("invoice_no").toString();
                        }
                        if (itemMap.containsKey("sellerid")){ //商户id
                            sellerId = itemMap.get("sellerid").toString();
                        }
                        // Region and address are joined and every space is removed. For example,
                        // "广东 深圳 " + "南山路1号" gives "广东深圳南山路1号".
                        if (itemMap.containsKey("region") && itemMap.containsKey("address")) //地址
                            addressText.setText((itemMap.get("region").toString() + itemMap.get("address").toString()).replace(" ", ""));
                        if (itemMap.containsKey("logo_thumb")) //图像
                            Picasso.get().load(ImageUrlUtil.getImageUrl(itemMap.get("logo_thumb").toString())).resize(90, 90).placeholder(R.drawable.default_150_c).into(shopImage);
                        if (itemMap.containsKey("shop_name"))
                            shopNameText.setText(itemMap.get("shop_name").toString());
                        // order_sn is kept for the refund screen and shown twice: as the page
                        // order number and as the payment number.
                        if (itemMap.containsKey("order_sn")) {
                            orderSn = itemMap.get("order_sn").toString();
                            orderNoText.setText("订单号：" + itemMap.get("order_sn").toString());
                            payOrderNoText.setText(itemMap.get("order_sn").toString());//支付单号
                        }
                        if (itemMap.containsKey("goods_img")) {
                            Picasso.get().load(ImageUrlUtil.getImageUrl(itemMap.get("goods_img").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(goodsImage);
                        }
                        if (itemMap.containsKey("goods_name")) //商品名称
                            goodsNameText.setText(itemMap.get("goods_name").toString());
                        if (itemMap.containsKey("goods_price")) //商品价格
                            goodsPriceText.setText("¥" + itemMap.get("goods_price").toString());
                        // shop_price is drawn struck through next to the goods price, as the
                        // market price.
                        if (itemMap.containsKey("shop_price")) { //商品市场价
                            marketPriceText.setText("¥" + itemMap.get("shop_price").toString());
                            marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        if (itemMap.containsKey("goods_number")) {//商品数量
                            goodsQtyText.setText("X" + itemMap.get("goods_number").toString());
                            goodsCountText.setText("共 " + itemMap.get("goods_number").toString() + " 件商品");
                        }
                        // Both the total and the paid amount show goods_amount; startPay sends
                        // order_amount as total_fee instead.
                        if (itemMap.containsKey("goods_amount")) { //商品总额
                            totalMoneyText.setText("¥" + itemMap.get("goods_amount").toString());
                            payedMoneyText.setText("¥" + itemMap.get("goods_amount").toString());
                        }
                        if (itemMap.containsKey("add_time")) //下单时间
                            addTimeText.setText(itemMap.get("add_time").toString());
                        // all_ststus is display text and allstatus below is the code. For status
                        // 1, updateButtonsByStatus then overwrites this text with 未付款.
                        if (itemMap.containsKey("all_ststus"))
                            orderStateText.setText(itemMap.get("all_ststus").toString()); //订单状态
                        // allstatus is read before the data_pay_time check because that check
                        // depends on orderStatus.
                        if (itemMap.containsKey("allstatus")) {
                            orderStatus = itemMap.get("allstatus").toString();
                            updateButtonsByStatus();
                        }
                        //拼单时效倒计时处理
                        if (orderDetailMap.containsKey("data_pay_time")) {
                            // The countdown starts only for statuses 5, 6 and 7. For 6 and 7 the
                            // task writes a final text once and does not repost.
                            payDeadline = orderDetailMap.get("data_pay_time").toString();
                            if (orderStatus.equals("5") || orderStatus.equals("6") || orderStatus.equals("7")) //判断是否是拼单中,拼单失败,拼单成功
                                countdownHandler.postDelayed(countdownTask, 0);
                        }
                        if (itemMap.containsKey("people")) { //拼单总人数
                            // Example: people 4 with two pinyou entries gives lastNum 4 - 1 - 2 =
                            // 1, shown as 还差1人. Only a lastNum of exactly 0 shows 拼团成功 and hides
                            // the countdown; people must be an integer string for parseInt.
                            peopleCount = Integer.parseInt(itemMap.get("people").toString());
                            int lastNum;
                            lastNum = peopleCount - 1;
                            if (orderDetailMap.containsKey("pinyou")) { //剩余人数
                                String pinyouJson = orderDetailMap.get("pinyou").toString();
                                List<Map<String, Object>> goodList = JsonUtil.parseList(pinyouJson);
                                lastNum -= goodList.size();
                            }
                            if (lastNum == 0) { //剩余人数为0时拼单成功,不显示倒计时
                                remainingNumText.setText("拼团成功");
                                countdownText.setVisibility(View.GONE);
                            } else {
                                remainingNumText.setText("拼单中，还差" + lastNum + "人，剩余");
                            }
                        }
                    }
                    // Avatar rows get at most people - 1 entries, and the rest of the awaited
                    // places get question marks. With people 4 and two entries that is two avatars
                    // and one question mark; a list that already fills people - 1 adds no question
                    // mark.
                    if (orderDetailMap.containsKey("pinyou")) {
                        // With no group size, the handler returns here and builds no rows.
                        if (peopleCount == 0) return;
                        String pinyouJson = orderDetailMap.get("pinyou").toString();
                        List<Map<String, Object>> list = JsonUtil.parseList(pinyouJson);
                        for (int i = 0; i < (list.size() < peopleCount - 1 ? list.size() : peopleCount - 1); i++) {//拼单用户图片布局
                            View view = View.inflate(GoodsOrderDetailActivity.this, R.layout.layout_pin_userimg, null);
                            ImageView userImg = (ImageView) view.findViewById(R.id.pin_imgUser);
                            if (list.get(i).containsKey("user_picture"))
                                Picasso.get().load(ImageUrlUtil.getImageUrl(list.get(i).get("user_picture").toString())).fit().centerCrop().transform(new CircleTransform()).placeholder(R.drawable.default_150_c).into(userImg);
                            pinyouLayout.addView(view);
                        }
                        for (int i = 0; i < peopleCount - 1 - list.size(); i++) {//拼单问号布局
                            View view2 = View.inflate(GoodsOrderDetailActivity.this, R.layout.layout_order_question, null);
                            questionBoxLayout.addView(view2);
                        }
                    } else {
                        // Without pinyou, every awaited place (people - 1 of them) gets a question
                        // mark.
                        if (peopleCount == 0) return;
                        for (int i = 0; i < peopleCount - 1; i++) {//问号布局
                            View view3 = View.inflate(GoodsOrderDetailActivity.this, R.layout.layout_order_question, null);
                            questionBoxLayout.addView(view3);
                        }
                    }
                    break;
                case 2:
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * 取消订单请求Handler
     */
    Handler cancelHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only a what 1 reply whose text is exactly 成功取消订单 shows the toast and closes the
            // screen; any other what 1 text does nothing.
            dismissLoading();
            switch (msg.what) {
                case 1:
                    if (msg.obj.toString().equals("成功取消订单")) {
                        Toast.makeText(GoodsOrderDetailActivity.this, "成功取消订单", Toast.LENGTH_SHORT).show();
                        // The list screens are told to reload only if one of them is on the
                        // ActivityStack, so going back to one shows the new state.
                        if (ActivityStack.contains(OrderListGoodsActivity.class) || ActivityStack.contains(OrderListServiceActivity.class)) {
                            sendBroadcast(new Intent("order_list_fragment_reload"));
                        }
                        finish();
                    }

                    break;
                case 2:
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 确认订单请求Handler
     */
    Handler confirmHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Unlike cancel, any what 1 reply counts as success here. The list reload is broadcast
            // if a list screen is open, the reply text is shown, and the screen closes.
            dismissLoading();

            switch (msg.what) {
                case 1:
                    if (ActivityStack.contains(OrderListGoodsActivity.class) || ActivityStack.contains(OrderListServiceActivity.class)) {
                        sendBroadcast(new Intent("order_list_fragment_reload"));
                    }
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    Toast.makeText(GoodsOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 支付完成后更新信息
     */
    BroadcastReceiver paySuccessReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Reloads the order this screen already shows; the broadcast's extras are not read.
            loadOrderDetail();
        }
    };

    /**
     * 订单状态更新,重读订单信息
     */
    BroadcastReceiver orderDetailReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without order_id is logged and dropped. Any other broadcast triggers a
            // reload only when its id equals this screen's orderId.
            if (!intent.hasExtra("order_id")) {
                Log.e("gc57", "未传入必要的参数");
                return;
            }
            String orderId1 = intent.getStringExtra("order_id");
            if (orderId1.equals(orderId)) loadOrderDetail();
        }
    };

    /**
     * 拼单倒计时
     */
    class CountdownTask implements Runnable {

        @Override
        public void run() {
            // Runs on countdownHandler. Status 5 reposts itself every second until the deadline
            // passes; 6 and 7 write a final text once; any other status does nothing, which ends
            // the chain.
            switch (orderStatus) {

                case "5":
                    // Example: deadline minus now = 3725 seconds gives 3725 / 3600 = 1 hour, 125 /
                    // 60 = 2 minutes and 5 seconds. Each part is padded to two digits, giving
                    // 01:02:05.
                    long unixTime = System.currentTimeMillis() / 1000;
                    Log.e("gc351", new Long(payDeadline) + "    " + unixTime + "   " + (new Long(payDeadline) - unixTime));
                    if (Integer.parseInt(String.valueOf(new Long(payDeadline) - unixTime)) > 0) {
                        int countdown = Integer.parseInt(String.valueOf(new Long(payDeadline) - unixTime));
                        int hours = countdown / 3600;
                        String hourStr = String.valueOf(hours);
                        int minutes = countdown % 3600 / 60;
                        String minuteStr = String.valueOf(minutes);
                        int seconds = countdown % 60;
                        String secondStr = String.valueOf(seconds);
                        String str = null;
                        if (hours < 10) {
                            hourStr = "0" + hourStr;
                        }
                        if (minutes < 10) {
                            minuteStr = "0" + minuteStr;
                        }
                        if (seconds < 10) {
                            secondStr = "0" + secondStr;
                        }
                        // Html.fromHtml renders the font tags, so the three numbers appear in red
                        // with plain colons between them.
                        str = "<font color='#FF0000'>" + hourStr + "</font>:<font color='#FF0000'>" + minuteStr + "</font>:<font color='#FF0000'>" + secondStr + "</font>";
                        countdownText.setText(Html.fromHtml(str));
                        countdownHandler.postDelayed(countdownTask, 1000);
                    } else {
                        countdownText.setText("拼单失败");
                        remainingNumText.setVisibility(View.GONE);
                    }
                    break;
                case "6":
                    countdownText.setText("拼单失败");
                    remainingNumText.setVisibility(View.GONE);
                    break;
                case "7":
                    countdownText.setText("拼单成功");
                    remainingNumText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 加载订单详情
     */
    private void loadOrderDetail() {
        // The reply handler only appends avatar and question-mark views, so both rows are cleared
        // before each reload. pinHideLayout stays hidden until a reply with pzuser shows it again.
        pinyouLayout.removeAllViews();
        questionBoxLayout.removeAllViews();
        pinHideLayout.setVisibility(View.GONE);
        // The cancel and receipt requests use the same token-and-order_id query shape, each with
        // its own type.
        String param = "token=" + AppConfig.token + "&type=allorderdetail&order_id=" + orderId;

        // The base class's requestData sends the query, and dataHandler receives the outcome.
        super.requestData(param, dataHandler);
    }

    /**
     * 根据订单状态初始化按钮状态
     */
    private void updateButtonsByStatus() {
        Log.e("gc97", "initPower()" + orderStatus);
        // All six action buttons are hidden first, so a reload with a new status does not leave
        // the old ones visible. Each case then shows only its own buttons.
        cancelButton.setVisibility(View.GONE);// 取消按钮
        payButton.setVisibility(View.GONE);// 支付按钮
        refundButton.setVisibility(View.GONE);// 申请退款
        confirmButton.setVisibility(View.GONE);// 确认按钮
        evaluateButton.setVisibility(View.GONE);// 评价按钮
        refundStateButton.setVisibility(View.GONE);// 退款进度

        // Codes not listed here, for example "12", leave all six of these buttons hidden.
        switch (orderStatus) {
            case "1":// 未付款
                cancelButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.VISIBLE);
                // This overwrites the all_ststus text that dataHandler set just before this call.
                orderStateText.setText("未付款");
                pinHideLayout.setVisibility(View.GONE);
                break;
            case "2":// 订单已取消
                countdownText.setText("订单已取消");
                remainingNumText.setVisibility(View.GONE);
                break;
            case "3":
                pinHideLayout.setVisibility(View.GONE);
                break;
            case "4":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "5": //拼单中
                remainingNumText.setText("拼单中");
                break;
            case "6": //拼单失败
                remainingNumText.setText("拼单失败");
                break;
            case "7": //拼单成功
                remainingNumText.setText("拼单成功");
                countdownText.setText("拼单成功");
                remainingNumText.setVisibility(View.GONE);
                refundButton.setVisibility(View.VISIBLE);
                break;
            // Statuses 8, 9 and 16 offer a refund. Statuses 9 and 10 also show the logistics
            // button, and 10 adds confirm receipt.
            case "8":
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "9":
                refundButton.setVisibility(View.VISIBLE);
                logisticsButton.setVisibility(View.VISIBLE);
                break;
            case "10":
                confirmButton.setVisibility(View.VISIBLE);
                logisticsButton.setVisibility(View.VISIBLE);
                refundButton.setVisibility(View.VISIBLE);
                break;
            case "11":
                evaluateButton.setVisibility(View.VISIBLE);
                break;
            // Statuses 13 to 15 show only the refund progress button.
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
        }
    }

    /**
     * 商品支付
     */
    private void startPay() {
        // Reads from orderJson, so it depends on a loaded reply whose order object holds every key
        // read below. The pay button is shown only for status 1.
        Map<String, Object> orderBak = JsonUtil.parseMap(JsonUtil.parseMap(orderJson).get("order").toString());
        Map<String, String> goodMap = new HashMap<>();
        Map<String, Object> orderMap1 = new HashMap<>();
        Log.e("e155gc", orderJson);
        goodMap.put("goods_number", orderBak.get("goods_number").toString()); //商品数量
        goodMap.put("goods_name", orderBak.get("goods_name").toString()); //商品名称
        goodMap.put("shop_name", orderBak.get("shop_name").toString()); //商品店铺
        goodMap.put("goods_amount", orderBak.get("goods_amount").toString()); //商品总价
        goodMap.put("goods_price", orderBak.get("goods_price").toString()); //商品单价
        goodMap.put("order_sn", orderBak.get("order_sn").toString()); //订单号
        goodMap.put("order_id", orderId); //订单ID
        goodMap.put("goods_thumb", orderBak.get("goods_img").toString()); //商品图片
        goodMap.put("shop_logo", orderBak.get("logo_thumb").toString()); //商店图标
        // total_fee takes order_amount, not the goods_amount that the page displays.
        goodMap.put("total_fee", orderBak.get("order_amount").toString()); //订单总价
        // {"order":{...}} with every value a string. HashMap gives no fixed key order.
        orderMap1.put("order", goodMap);
        String str = JsonUtil.obj2JsonString(orderMap1);
        Log.e("e144gc", str);
        Intent intent = new Intent();
        // PayActivity receives the JSON string, orderType good, and the goods_type from the reply.
        intent.putExtra("data", str);
        intent.putExtra("orderType", "good");
        intent.putExtra("goods_type2", goodsType);//商品类型
        intent.setClass(GoodsOrderDetailActivity.this, PayActivity.class);
        Map<String, Object> data = JsonUtil.parseMap(str);
        startActivity(intent);
    }

    /**
     * 取消订单
     */
    private void confirmCancelOrder() {
        // The cancel request is sent only from onConfirm, that is, after the user agrees in the
        // dialog.
        ConfirmDialog alert = new ConfirmDialog(GoodsOrderDetailActivity.this,
                new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        String param = "token=" + AppConfig.token + "&type=ordercancel&order_id=" + orderId;

                        // GoodsOrderDetailActivity.super reaches the base class's requestData from
                        // inside the anonymous callback; cancelHandler receives the reply.
                        GoodsOrderDetailActivity.super.requestData(param,
                                cancelHandler);
                    }
                });

        alert.setMessage("确定要删除?");
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * 确认收货
     */
    private void confirmReceipt() {
        ConfirmDialog alert = new ConfirmDialog(GoodsOrderDetailActivity.this,
                new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        // affirmreceived is sent only after confirmation, and confirmHandler
                        // handles the reply.
                        String param = "token=" + AppConfig.token + "&type=affirmreceived&order_id=" + orderId;

                        GoodsOrderDetailActivity.super.requestData(param,
                                confirmHandler);
                    }
                });

        alert.setMessage("确认收货？?");
        alert.setCancelable(false);
        alert.show();
    }
}
