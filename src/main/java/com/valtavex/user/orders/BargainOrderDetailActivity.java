/*
 * Shows the detail screen for one bargain order. onCreate reads the bargain_id extra, binds the
 * views and listeners, then posts a bargOrderDetail request. The reply reaches handler, which
 * fills in the address, goods, price, order number, time and image, and sets the status label
 * through initOrderState. The status code decides whether the confirm or the evaluate button
 * appears. Confirming receipt goes through a dialog to doConfirm, and its reply in confirmHandler
 * moves the screen to the awaiting-review state without reloading. A receiver registered in
 * onCreate and removed in onDestroy updates the screen when a comment is posted.
 */
package com.valtavex.user.orders;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BargainCommentActivity;
import com.valtavex.user.BargainListActivity;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class BargainOrderDetailActivity extends BaseActivity implements View.OnClickListener {
    private Button btAgain, btConfirm, btEvaluate;
    private TextView tvOrderState, tvUserName, tvMobile, tvAddress;
    private TextView tvGoodName, tvGoodsAttr, tvMarketPrice, tvOrdersn, tvBeginTime;
    private ImageView imgGood;
    /**
     * Order id taken from the launching intent; it goes into both server requests and is handed to
     * the comment screen.
     */
    private String bargain_id = "";
    /**
     * Raw shipping_status string from the detail reply; initOrderState maps it to a label and
     * buttons.
     */
    private String orderState = "";

    /**
     * Fires on the bargain_comment_success broadcast and applies the same label as status "7",
     * hiding the evaluate button, so the screen matches a comment posted elsewhere without a
     * reload.
     */
    BroadcastReceiver brReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            btEvaluate.setVisibility(View.GONE);
            tvOrderState.setText("已晒单");
        }
    };

    private void initListener() {
        btAgain.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        btEvaluate.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
    }

    /**
     * Only makes buttons visible and never hides them, so each state starts from the layout's
     * default visibility. An unlisted code such as "5" shows the unknown-state text with "5"
     * appended.
     */
    private void initOrderState() {
        switch (orderState) {
            case "0":
                tvOrderState.setText("待发货");
                break;
            case "1":
                tvOrderState.setText("待确认");
                btConfirm.setVisibility(View.VISIBLE);
                break;
            case "2":
                tvOrderState.setText("待晒单");
                btEvaluate.setVisibility(View.VISIBLE);
                break;
            case "7":
                tvOrderState.setText("已晒单");
                break;
            default:
                tvOrderState.setText("未知状态" + orderState);
                break;
        }
    }

    private void initView() {
        tvOrderState = (TextView) findViewById(R.id.orderDetail_txtOrderState);
        tvUserName = (TextView) findViewById(R.id.orderDetail_txtUserName);
        tvMobile = (TextView) findViewById(R.id.orderDetail_txtMobile);
        tvAddress = (TextView) findViewById(R.id.orderDetail_txtAddress);
        tvGoodName = (TextView) findViewById(R.id.bargainOrderDetail_tvGoodName);
        tvGoodsAttr = (TextView) findViewById(R.id.bargainOrderDetail_tvGoodsAttr);
        tvMarketPrice = (TextView) findViewById(R.id.bargainOrderDetail_tvMarketPrice);
        tvOrdersn = (TextView) findViewById(R.id.bargainOrderDetail_tvOrdersn);
        tvBeginTime = (TextView) findViewById(R.id.bargainOrderDetail_tvBeginTime);

        btAgain = (Button) findViewById(R.id.bargainOrderDetail_btAgain);
        btConfirm = (Button) findViewById(R.id.bargainOrderDetail_btConfirm);
        btEvaluate = (Button) findViewById(R.id.bargainOrderDetail_btEvaluate);
        imgGood = (ImageView) findViewById(R.id.bargainOrderDetail_imgGood);
    }

    @Override
    public void onClick(View view) {
        // One intent serves both navigation cases; the confirm case does not use it.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.bargainOrderDetail_btAgain:
                intent.setClass(this, BargainListActivity.class);
                startActivity(intent);
                break;
            case R.id.bargainOrderDetail_btConfirm:
                // Only the OK callback sends the confirmation; cancel does nothing, and the dialog
                // cannot be dismissed any other way because it is made non-cancelable below.
                ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
                    @Override
                    public void callbackOk() {
                        doConfirm();
                    }

                    @Override
                    public void callbackCancel() {

                    }
                });
                confirmDialog.setContext("为保障您的售后权益，请收到货确认无误后，再确认收货哦！").setTitle("确认收到货了吗？");
                confirmDialog.setCancelable(false);
                confirmDialog.show();
                break;
            case R.id.bargainOrderDetail_btEvaluate:
                intent.setClass(this, BargainCommentActivity.class).putExtra("bargain_id",bargain_id);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bargain_order_detail);
        // The layout is set before super.onCreate runs.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra only shows a toast; execution continues and the detail request is still
        // sent.
        if (!intent.hasExtra("bargain_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        bargain_id = intent.getStringExtra("bargain_id");
        initView();
        initListener();
        loadData();
        // Registered last, so it is only active once the views it touches are bound.
        registerReceiver(brReload, new IntentFilter("bargain_comment_success"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch absorbs that so onDestroy always completes.
        try {
            unregisterReceiver(brReload);
        } catch (Exception ex) {
        }
    }

    private void doConfirm() {
        // Form-encoded body with serviceTp=1 and empty userID and leaveWord fields; the user is
        // identified by Global.token. The reply is delivered to confirmHandler.
        String body = "type=afterSaleService&clientTp=NH5&userID=&serviceTp=1" +
                "&leaveWord=&token=" + Global.token + "&bargainID=" + bargain_id;
        post(body, confirmHandler);
    }

    /**
     * what 1 means success and what 2 means failure, with msg.obj holding text to show.
     */
    Handler confirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // On success the screen is switched locally to the status "2" layout (confirm
                    // hidden, evaluate shown) instead of reloading the order.
                    btConfirm.setVisibility(View.GONE);
                    btEvaluate.setVisibility(View.VISIBLE);
                    tvOrderState.setText("待晒单");
                    break;
                case 2:
                    Toast.makeText(BargainOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData() {
        // Requests the order detail; the reply arrives in handler with what 1 and JSON in msg.obj,
        // or what 2 with an error code or message.
        String strBody = "type=bargOrderDetail" +
                "&clientTp=NH5&token=" + Global.token + "&bargainID=" + bargain_id + "&userID=";
        post(strBody, handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips all view updates and dialogs once the activity is finishing; this also skips
            // hideProgress.
            if (isFinishing()) {
                return;
            }
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Each field is applied only when its key is present, so a missing key leaves
                    // that view as the layout set it.
                    Map jdata = JsonUtil.Json2Map(msg.obj.toString());
                    if (jdata.containsKey("address")) tvAddress.setText(jdata.get("address").toString());
                    if (jdata.containsKey("consignee")) tvUserName.setText(jdata.get("consignee").toString());
                    if (jdata.containsKey("mobile")) tvMobile.setText(jdata.get("mobile").toString());
                    if (jdata.containsKey("shipping_status")) {
                        // The status is stored before initOrderState reads it, so the label and
                        // buttons follow the server value.
                        orderState = jdata.get("shipping_status").toString();
                        initOrderState();
                    }
                    if (jdata.containsKey("goods_name")) tvGoodName.setText(jdata.get("goods_name").toString());
                    if (jdata.containsKey("goods_atrr")) tvGoodsAttr.setText(jdata.get("goods_atrr").toString());
                    if (jdata.containsKey("bargain_price")) {
                        tvMarketPrice.setText("¥" + jdata.get("bargain_price").toString());
                        // OR-ing in the strike-through flag keeps the paint's existing flags, such
                        // as antialiasing.
                        tvMarketPrice.getPaint().setFlags(tvMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    if (jdata.containsKey("order_sn")) {
                        tvOrdersn.setText("订单编号：" + jdata.get("order_sn").toString());
                    }
                    if (jdata.containsKey("add_time")) {
                        // The server sends a timestamp, which TimeUtil.stampToDate converts before
                        // it is shown.
                        tvBeginTime.setText("下单时间：" + TimeUtil.stampToDate(jdata.get("add_time").toString()));
                    }
                    if (jdata.containsKey("goods_thumb")) {
                        // The thumbnail path is turned into a full URL by ImageUtil.initUrl. fit
                        // with centerCrop scales the image to the view's size, RGB_565 uses two
                        // bytes per pixel instead of four, and the placeholder shows until loading
                        // ends.
                        Picasso.get()
                                .load(ImageUtil.initUrl(jdata.get("goods_thumb").toString()))
                                .fit().config(Bitmap.Config.RGB_565)
                                .centerCrop()
                                .placeholder(R.drawable.default_150)
                                .into(imgGood);
                    }
                    break;
                case 2:
                    // 40001: bad parameters, 40010: order not found; both leave the screen
                    if (msg.obj.toString().equals("40001") || msg.obj.toString().equals("40010")) {
                        // Non-cancelable and with a single button, so the user can only leave, and
                        // that button finishes the activity.
                        AlertDialog alertDialog = new AlertDialog.Builder(BargainOrderDetailActivity.this)
                                .setTitle("小羊拼团")
                                .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setMessage(msg.obj.toString().equals("40001") ? "参数异常" : "订单不存在")
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    } else {
                        // Any other failure shows msg.obj as is, and the user stays on the screen.
                        Toast.makeText(BargainOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
}
