/*
 * Shows the after-sale progress of one order item and lets the user withdraw the request. onCreate
 * checks the launch extras, binds the views, then loadData posts a returnadvance request whose
 * reply reaches handler, which fills the text fields, lists the seller replies and decides whether
 * the cancel button is shown. Confirming the cancel dialog posts a returnorder request whose reply
 * reaches cancelhandler, which notifies other screens by broadcast and closes this one. Both
 * handlers treat msg.what 1 as success with a payload and 2 as an error whose text is toasted;
 * other values are ignored.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.JsonUtil;

import java.util.List;
import java.util.Map;

/** 售后详情*/
public class RefundProgressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Receives one inflated row per seller reply; the last reply may go to tvReply2 instead,
     * depending on agree_apply.
     */
    private LinearLayout llRefundMsg;
    private TextView tvOrdersn,tvGoodsName,tvGoodsattr,tvRefundMoney,tvRefundReason,tvRefundpro,tvReply2;
    private Button btCancelApply;
    private String order_id = "";
    /**
     * Review state from the returnadvance reply. It stays empty until a reply carries the
     * agree_apply key, and it then decides both the cancel button's visibility and where the last
     * seller reply is shown.
     */
    private String agree_apply = "";
    /**
     * May be null when only rec_id was passed; it is compared with "1".equals, so null simply
     * keeps the cancel button hidden.
     */
    private String goodstype = "";
    private String rec_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_refund_progress);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // order_id is required, plus at least one of goodstype or rec_id; whichever is absent
        // comes back from getStringExtra as null.
        if(intent.hasExtra("order_id") && (intent.hasExtra("goodstype")|| intent.hasExtra("rec_id"))){
            order_id = intent.getStringExtra("order_id");
            goodstype = intent.getStringExtra("goodstype");
            rec_id = intent.getStringExtra("rec_id");

            initView();
            initListener();

            loadData();
        }else{
            // Without the required extras nothing is bound or loaded and the screen closes at
            // once.
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void initView(){
        btCancelApply = (Button)findViewById(R.id.refundProgress_btCancelApply);
        tvOrdersn = (TextView) findViewById(R.id.refundProgress_tvOrdersn);
        tvGoodsName = (TextView) findViewById(R.id.refundProgress_tvGoodsName);
        tvGoodsattr = (TextView) findViewById(R.id.refundProgress_tvGoodsattr);
        tvRefundMoney = (TextView) findViewById(R.id.refundProgress_tvRefundMoney);
        tvRefundReason = (TextView) findViewById(R.id.refundProgress_tvRefundReason);
        tvRefundpro = (TextView) findViewById(R.id.refundProgress_tvRefundpro);
        llRefundMsg = (LinearLayout) findViewById(R.id.refundProgress_llRefundMsg);
        tvReply2 = (TextView) findViewById(R.id.refundProgress_tvReply2);
        // Cleared so it shows nothing unless a reply with agree_apply "1" or "3" puts the last
        // seller reply here.
        tvReply2.setText("");
    }
    private void initListener(){
        btCancelApply.setOnClickListener(this);
    }

    private void loadData(){
        // A null rec_id is sent as an empty value, so the rec_id parameter is always present in
        // the request.
        String postData = "token=" + Global.token + "&type=returnadvance&order_id=" + order_id
                +"&rec_id="+(rec_id == null ? "" : rec_id);
        post(postData, handler);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.refundProgress_btCancelApply) {
            // The request is sent only from callbackOk; choosing cancel does nothing.
            ConfirmDialog dialog = new ConfirmDialog(RefundProgressActivity.this, new Callback() {
                @Override
                public void callbackOk() {
                    String postData = "token=" + Global.token + "&type=returnorder&order_id="+order_id;
                    post(postData, cancelhandler);
                }

                @Override
                public void callbackCancel() {

                }
            });
            dialog.setContext("确认撤销?");
            // The user must answer the dialog; the back key cannot dismiss it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    Handler cancelhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The list reload broadcast goes out only while one of the two order list
                    // screens is still alive according to ActivityCollector.
                    if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                        sendBroadcast(new Intent("order_list_fragment_reload"));
                    }
                    // Always sent with order_id so a listening detail screen can refresh that
                    // order before this screen closes.
                    Intent intent = new Intent("goods_order_detail");
                    intent.putExtra("order_id",order_id);
                    sendBroadcast(intent);
                    finish();
                    break;
                case 2:
                    Toast.makeText(RefundProgressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String, Object> data = JsonUtil
                            .Json2Map(msg.obj.toString());
                    if(data.containsKey("agree_apply")){
                        agree_apply = data.get("agree_apply").toString();
                        // The button appears only for agree_apply "0" with goodstype "1";
                        // otherwise its visibility is left as the layout sets it.
                        if (agree_apply.equals("0") && "1".equals(goodstype)) {
                            btCancelApply.setVisibility(View.VISIBLE);
                        }

                    }
                    if (data.containsKey("goods_name")) {
                        tvGoodsName.setText(data.get("goods_name").toString());
                    }
                    if (data.containsKey("order_sn")) {
                        tvOrdersn.setText(data.get("order_sn").toString());
                    }
                    if (data.containsKey("goods_attr")) {
                        tvGoodsattr.setText(data.get("goods_attr").toString());
                    }
                    if (data.containsKey("actual_return")) {
                        tvRefundMoney.setText("¥"+data.get("actual_return").toString());
                    }
                    if (data.containsKey("cause_name")) {
                        tvRefundReason.setText(data.get("cause_name").toString());
                    }
                    if (data.containsKey("return_msg")) {
                        tvRefundpro.setText(data.get("return_msg").toString());
                    }
                    if (data.containsKey("return_sellermsg")) {
                        List<String> sellerList = JsonUtil.getList(data.get("return_sellermsg").toString());
                        for(int i=0; i<sellerList.size(); i++){
                            View rp = View.inflate(RefundProgressActivity.this, R.layout.layout_refund_msg, null);
                            TextView stv = (TextView)rp.findViewById(R.id.refundProgress_tvReply1);
                            stv.setText(sellerList.get(i));
                            // For three seller replies and agree_apply "1", rows for the first two
                            // are added to llRefundMsg and the third is shown in tvReply2; with
                            // agree_apply "0" or missing, all three become rows.
                            if(i==sellerList.size()-1){
                                if(agree_apply.equals("1")||agree_apply.equals("3")){
                                    tvReply2.setText(sellerList.get(i));
                                }else{
                                    llRefundMsg.addView(rp);
                                }
                            }else{
                                llRefundMsg.addView(rp);
                            }
                        }
                    }
                    // Checked after agree_apply, so a re_revoke of "1" hides the button even if
                    // the lines above just made it visible.
                    if (data.containsKey("re_revoke") && data.get("re_revoke").toString().equals("1")) {
                        btCancelApply.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    Toast.makeText(RefundProgressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
