/*
 * Shows one bargain order, chosen by the "bargain_id" extra, and lets the user confirm receipt or
 * go on to write a review. onCreate reads the id, binds the views and sends a detail query.
 * detailHandler then parses the JSON reply into the views and hands shipping_status to
 * updateOrderState, which sets the state label and reveals the confirm or review button.
 * Confirming goes through a ConfirmDialog to confirmReceipt, and afterSaleHandler moves the screen
 * to the awaiting-review state without reloading. A "bargain_comment_success" broadcast marks the
 * order as reviewed.
 */
package com.valtavex.user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.listener.OnConfirmListener;
import com.valtavex.user.util.DateUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UrlUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class BargainOrderDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Order id from the launching intent; both server queries and the review screen are keyed by
     * it.
     */
    private String bargainId="";
    /**
     * Last shipping_status string from the server, read only by updateOrderState.
     */
    private String shippingStatus="";
    private TextView orderStateText,orderSnText,consigneeText,mobileText,addressText
            ,goodsNameText,goodsAttrText,marketPriceText,beginTimeText;
    private ImageView goodsImage;
    private Button againButton,confirmButton,evaluateButton;

    /**
     * The layout is set before super.onCreate, so BaseActivity's onCreate runs with the views
     * already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bargain_order_detail);
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if(!intent.hasExtra("bargain_id")){
            Toast.makeText(BargainOrderDetailActivity.this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        bargainId=intent.getStringExtra("bargain_id");
        initViews();
        initListeners();
        loadBargainDetail();
        // Registered here and removed in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(commentReceiver,new IntentFilter("bargain_comment_success"));
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(commentReceiver);
        super.onDestroy();
    }
    private void initViews(){
        orderStateText=(TextView)findViewById(R.id.orderDetail_txtOrderState);
        consigneeText=(TextView)findViewById(R.id.orderDetail_txtUserName);
        mobileText=(TextView)findViewById(R.id.orderDetail_txtMobile);
        addressText=(TextView)findViewById(R.id.orderDetail_txtAddress);
        goodsNameText=(TextView)findViewById(R.id.bargainOrderDetail_tvGoodName);
        goodsAttrText=(TextView)findViewById(R.id.bargainOrderDetail_tvGoodsAttr);
        marketPriceText=(TextView)findViewById(R.id.bargainOrderDetail_tvMarketPrice);
        orderSnText=(TextView)findViewById(R.id.bargainOrderDetail_tvOrdersn);
        beginTimeText=(TextView)findViewById(R.id.bargainOrderDetail_tvBeginTime);
        againButton=(Button)findViewById(R.id.bargainOrderDetail_btAgain);
        confirmButton=(Button)findViewById(R.id.bargainOrderDetail_btConfirm);
        evaluateButton=(Button)findViewById(R.id.bargainOrderDetail_btEvaluate);
        goodsImage=(ImageView)findViewById(R.id.bargainOrderDetail_imgGood);
    }
    private void initListeners(){
        againButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        evaluateButton.setOnClickListener(this);
        // backButton is not declared in this class, so it comes from BaseActivity; onClick checks
        // it by reference before switching on ids.
        backButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if(v==backButton){
            finish();
            return;
        }
        // One Intent serves both navigation cases; the confirm case leaves it unused.
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.bargainOrderDetail_btAgain://再次开团
                intent.setClass(BargainOrderDetailActivity.this,BargainListActivity.class);
                startActivity(intent);
                break;
            case R.id.bargainOrderDetail_btConfirm://确认收货
                ConfirmDialog confirmDialog=new ConfirmDialog(BargainOrderDetailActivity.this, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        confirmReceipt();
                    }
                });
                confirmDialog.setTitle("确认收到货了吗？");
                confirmDialog.setMessage("为保障您的售后权益，请收到货确认无误后，再确认收货哦！");
                confirmDialog.setCancelable(false);//不可取消
                confirmDialog.show();
                break;
            case R.id.bargainOrderDetail_btEvaluate://评价
                intent.setClass(BargainOrderDetailActivity.this,BargainCommentActivity.class);
                intent.putExtra("bargain_id",bargainId);
                startActivity(intent);
                break;
        }
    }
    /**
     * Sends an after-sale request for this order with serviceTp=1, and its reply goes to
     * afterSaleHandler.
     */
    private void confirmReceipt(){
        String template="type=afterSaleService&clientTp=NH5&token=%s" +
                        "&bargainID=%s&userID=&serviceTp=1&leaveWord=";
        String query=String.format(template,
                AppConfig.token,bargainId);
        // The query is logged with the token replaced by "***", so the log shows the request shape
        // without the session token.
        Log.e("gc45",String.format(template,"***",bargainId));
        sendRequest(query,afterSaleHandler);
    }
    private void loadBargainDetail(){
        String template="type=bargOrderDetail&clientTp=NH5&token=%s&bargainID=%s&userID=";
        String query=String.format(template,
                AppConfig.token,bargainId);
        Log.e("gc45",String.format(template,"***",bargainId));
        // The reply arrives in detailHandler, which fills the views and sets shippingStatus.
        sendRequest(query,detailHandler);
    }
    /**
     * Maps the server status string to a label. "1" also shows the confirm button and "2" shows
     * the review button. This method only ever makes buttons visible. Any other value is appended
     * to the unknown label, so "5" displays as 未知状态5.
     */
    private void updateOrderState(){
        switch(shippingStatus){
            case "0":
                orderStateText.setText("待发货");
                break;
            case "1":
                orderStateText.setText("待确认");
                confirmButton.setVisibility(View.VISIBLE);
                break;
            case "2":
                orderStateText.setText("待晒单");
                evaluateButton.setVisibility(View.VISIBLE);
                break;
            case "7":
                orderStateText.setText("已晒单");
                break;
            default:
                orderStateText.setText("未知状态"+shippingStatus);
        }
    }

    /**
     * what 1 is handled as success, with a JSON string in obj; what 2 as failure, with an error
     * code or message text in obj.
     */
    Handler detailHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips view updates once the activity is finishing, since the reply can arrive after
            // the user has left.
            if(isFinishing()) return;
            hideProgress();
            switch(msg.what){
                case 1:
                    Log.e("gc60",msg.obj.toString());
                    // Each key is checked before use, so a field missing from the reply leaves its
                    // view unchanged rather than failing on a null get.
                    Map<String,Object> map= JsonUtil.parseMap(msg.obj.toString());
                    if(map.containsKey("address")) addressText.setText(map.get("address").toString());//地址
                    if(map.containsKey("consignee")) consigneeText.setText(map.get("consignee").toString());//收货人
                    if(map.containsKey("mobile")) mobileText.setText(map.get("mobile").toString());//手机号
                    if(map.containsKey("shipping_status")) {
                        shippingStatus = map.get("shipping_status").toString();
                        updateOrderState();
                    }

                    if(map.containsKey("goods_name")) goodsNameText.setText(map.get("goods_name").toString());//商品名称
                    if(map.containsKey("goods_atrr")) goodsAttrText.setText(map.get("goods_atrr").toString());//商品规格
                    if(map.containsKey("bargain_price")){
                        marketPriceText.setText("¥"+map.get("bargain_price").toString());//商品价格
                        // The price is drawn struck through, as a reference price.
                        marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    if(map.containsKey("order_sn")) orderSnText.setText("订单编号："+map.get("order_sn").toString());
                    if(map.containsKey("add_time")) beginTimeText.setText("下单时间："+ DateUtil.formatTime(map.get("add_time").toString()));
                    // fit with centerCrop scales the thumbnail to the ImageView bounds, and
                    // RGB_565 uses 2 bytes per pixel instead of 4. The placeholder shows while the
                    // image loads.
                    if(map.containsKey("goods_thumb"))Picasso.get()
                                .load(UrlUtil.buildImageUrl(map.get("goods_thumb").toString()))//商品图片
                                .fit()
                                .config(Bitmap.Config.RGB_565)
                                .centerCrop()
                                .placeholder(R.drawable.default_150)
                                .into(goodsImage);

                    break;
                case 2:
                    // These two codes end the screen. The dialog cannot be dismissed, and its only
                    // button finishes the activity. The message is chosen by code: 40001 gives the
                    // parameter-error text, and 40010 gives order-not-found. Any other value is
                    // shown as a toast.
                    if(msg.obj.toString().equals("40001")||msg.obj.toString().equals("40010")){
                        AlertDialog dialog=new AlertDialog.Builder(BargainOrderDetailActivity.this)
                                .setTitle("小羊拼团")
                                .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setMessage(msg.obj.toString().equals("40001")?"参数异常":"订单不存在")
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }else{
                        Toast.makeText(BargainOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    /**
     * On success it moves the screen to the state updateOrderState would give for "2": confirm
     * hidden, review shown, label set to awaiting review. shippingStatus itself is left unchanged.
     */
    Handler afterSaleHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch(msg.what){
                case 1:
                    Log.e("gc60",msg.obj.toString());
                    confirmButton.setVisibility(View.GONE);
                    evaluateButton.setVisibility(View.VISIBLE);
                    orderStateText.setText("待晒单");
                    break;
                case 2:
                    Toast.makeText(BargainOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Sent after a review is submitted. It hides the review button and sets the same label
     * updateOrderState uses for status "7".
     */
    BroadcastReceiver commentReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            evaluateButton.setVisibility(View.GONE);
            orderStateText.setText("已晒单");
        }
    };
}
