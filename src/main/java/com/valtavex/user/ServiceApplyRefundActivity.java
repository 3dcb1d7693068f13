/*
 * Lets the user request a refund for one order line, from loading the return form to submitting
 * it. onCreate reads and checks the order extras, then loadData posts an orderreturn query whose
 * reply reaches handler, which fills in the goods details and stores ret_id and the list of
 * reasons in listmap. The user picks a reason through showChoose, which sets cause_id, and steps
 * the quantity with the plus and minus buttons, which recompute the refund total. doApply posts
 * the submission, and its reply reaches refundhandler, which tells other screens to reload and
 * closes this one on success.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import cn.addapp.pickers.picker.SinglePicker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 找服务申请退款
 *
 */

public class ServiceApplyRefundActivity extends BaseActivity implements View.OnClickListener {

    /**
     * tvGoodsPrice must always hold "¥" followed by the unit price, because onClick reads the
     * price back by dropping that first character.
     */
    private TextView tvOrderNum, tvGoodsName, tvGoodsPrice, tvRefundMoney, tvNum, tvadd, tvminus;
    private EditText etnum;
    private ImageView imgGoods;
    private EditText etDesc, etRegion;
    private Button btSubmit;
    private List<Map<String, Object>> listmap;
    /**
     * wuc is the upper limit for the refund quantity in onClick, and ret_id stays empty unless the
     * form reply names an earlier return request.
     */
    private String order_id, rec_id, order_sn, cause_id = "", ret_id = "", wuc = "";

    /**
     * Handles the submission reply: what 1 carries a success message and what 2 carries an error
     * message, which is only shown, leaving the form open for another try.
     */
    Handler refundhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden before the switch, so it closes on success, failure
            // and any other what value.
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(ServiceApplyRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Broadcasts "service_order_detail" with the order id so that a listening
                    // detail screen can refresh that order.
                    Intent intent = new Intent("service_order_detail");
                    intent.putExtra("order_id", order_id);
                    sendBroadcast(intent);
                    //发送广播重新加载订单列表
                    if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)) {
                        Intent intent1 = new Intent("order_list_fragment_reload");
                        sendBroadcast(intent1);
                    }
                    finish();
                    break;
                case 2:
                    Toast.makeText(ServiceApplyRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles the form reply: what 1 carries the JSON form and what 2 an error message; every key
     * is optional, and a missing key leaves its view unchanged.
     */
    Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("returns")) {
                        // A "returns" object appears when a return already exists for this line;
                        // its ret_id is kept so doApply can append it.
                        Map<String, Object> maps = JsonUtil.Json2Map(map.get("returns").toString());
                        if (maps.containsKey("ret_id")) {
                            ret_id = maps.get("ret_id").toString();
                        }
                    }
                    if (map.containsKey("goods_list")) {
                        // "goods_list" is parsed as one object, not as a list, so only a single
                        // item's details are shown.
                        Map<String, Object> maps = JsonUtil.Json2Map(map.get("goods_list").toString());
                        if (maps.containsKey("goods_thumb")) {
                            Picasso.get().load(ImageUtil.initUrl(maps.get("goods_thumb").toString()))
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .placeholder(R.drawable.default_150)
                                    .into(imgGoods);
                        }
                        if (maps.containsKey("goods_name")) {
                            tvGoodsName.setText(maps.get("goods_name").toString());
                        }
                        if (maps.containsKey("goods_price")) {
                            // Both price labels start at the unit price; onClick then rewrites
                            // tvRefundMoney as unit price times quantity.
                            tvGoodsPrice.setText("¥" + maps.get("goods_price").toString());
                            tvRefundMoney.setText("¥" + maps.get("goods_price").toString());
                        }
                        if (maps.containsKey("goods_number")) {
                            tvNum.setText("X" + maps.get("goods_number").toString());
                        }
                    }
                    if (map.containsKey("parent_cause")) {
                        // If "parent_cause" is missing, listmap stays null and showChoose refuses
                        // to open the picker.
                        listmap = JsonUtil.GetMapList(map.get("parent_cause").toString());
                    }
                    break;
                case 2:
                    Toast.makeText(ServiceApplyRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initView() {
        etDesc = (EditText) findViewById(R.id.serviceRefund_etDesc);
        etRegion = (EditText) findViewById(R.id.serviceRefund_etRegion);
        tvRefundMoney = (TextView) findViewById(R.id.serviceRefund_tvRefundMoney);
        etnum = (EditText) findViewById(R.id.serviceRefund_etnum);
        tvadd = (TextView) findViewById(R.id.serviceRefund_tvadd);
        tvminus = (TextView) findViewById(R.id.serviceRefund_tvminus);
        tvNum = (TextView) findViewById(R.id.serviceRefund_tvNum);
        tvGoodsPrice = (TextView) findViewById(R.id.serviceRefund_tvGoodsPrice);
        imgGoods = (ImageView) findViewById(R.id.serviceRefund_imgGoods);
        tvGoodsName = (TextView) findViewById(R.id.serviceRefund_tvGoodsName);
        tvOrderNum = (TextView) findViewById(R.id.serviceRefund_tvOrderNum);
        btSubmit = (Button) findViewById(R.id.serviceRefund_btSubmit);
        tvOrderNum = (TextView) findViewById(R.id.serviceRefund_tvOrderNum);
        // Relies on onCreate having already read order_sn from the intent before initView is
        // called.
        tvOrderNum.setText("订单号：" + order_sn);
    }

    /**
     * Opens a wheel picker over the reason names loaded into listmap, or shows a toast when no
     * reasons have loaded yet.
     */
    private void showChoose() {
        if (listmap == null || listmap.size() == 0) {
            Toast.makeText(this, "退款原因加载不成功", Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> list = new ArrayList<String>();
        // The picker's index is used directly as a position in listmap, so the names line up with
        // their entries only while every entry carries "cause_name".
        for (int i = 0; i < listmap.size(); i++) {
            if (listmap.get(i).containsKey("cause_name")) {
                list.add(listmap.get(i).get("cause_name").toString());
            }
        }
        SinglePicker<String> numberPicker = new SinglePicker<String>(ServiceApplyRefundActivity.this, list);
        numberPicker.setCanLoop(false);
        numberPicker.setWheelModeEnable(true);
        numberPicker.setTextSize(14);
        numberPicker.setSelectedIndex(0);
        numberPicker.setItemWidth(360);
        numberPicker.setGravity(80);
        numberPicker.setUnSelectedTextColor(Color.parseColor("#000000"));
        numberPicker.setSelectedTextColor(0xffff0000);
        numberPicker.setOnItemPickListener(new cn.addapp.pickers.listeners.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // cause_id is what doApply sends; the name shown in etRegion is what doApply
                // checks to decide whether a reason has been chosen.
                cause_id = listmap.get(index).get("cause_id").toString();
                etRegion.setText(item);
            }
        });
        numberPicker.show();
    }

    private void initListener() {
        btSubmit.setOnClickListener(this);
        tvadd.setOnClickListener(this);
        tvminus.setOnClickListener(this);
        etRegion.setOnClickListener(this);
    }

    /**
     * Handles the plus and minus buttons, the reason field and the submit button; the unit price
     * is parsed again on every click from the label that handler filled in.
     */
    @Override
    public void onClick(View view) {
        // The pattern always gives two decimals: for a unit price of 12.5 and a quantity going
        // from 2 to 3, the total is formatted as "¥37.50".
        DecimalFormat df = new DecimalFormat("######0.00");
        Double price = Double.parseDouble(tvGoodsPrice.getText().toString().substring(1, tvGoodsPrice.getText().toString().length()));
        switch (view.getId()) {
            case R.id.serviceRefund_tvadd:
                // Plus stops once the quantity reaches wuc parsed as an integer; with wuc "3" and
                // a quantity of 3, only the toast appears.
                if (getNum() >= Integer.parseInt(wuc)) {
                    Toast.makeText(this, "不能超过购买数量", Toast.LENGTH_SHORT).show();
                } else {
                    etnum.setText("" + (getNum() + 1));
                    tvRefundMoney.setText("¥" + df.format(price * Integer.parseInt(etnum.getText().toString())));
                }
                break;
            case R.id.serviceRefund_tvminus:
                // Minus never takes the quantity below 1, so a quantity of 1 stays 1 and the total
                // is left as it is.
                if (getNum() > 1) {
                    etnum.setText("" + (getNum() - 1));
                    tvRefundMoney.setText("¥" + df.format(price * Integer.parseInt(etnum.getText().toString())));
                }

                break;
            case R.id.serviceRefund_etRegion:
                showChoose();
                break;
            case R.id.serviceRefund_btSubmit:
                doApply();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_serviceapply_refund);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All four extras must be present, and order_id, rec_id and order_sn must be non-empty;
        // otherwise the screen shows a toast and closes, and the early return skips the view setup
        // and the load.
        if (intent.hasExtra("order_id") && intent.hasExtra("rec_id") && intent.hasExtra("order_sn") && intent.hasExtra("wuc")) {
            order_id = intent.getStringExtra("order_id");
            rec_id = intent.getStringExtra("rec_id");
            order_sn = intent.getStringExtra("order_sn");
            wuc = intent.getStringExtra("wuc");
            if (order_id.equals("") || order_sn.equals("")) {
                Toast.makeText(this, "订单有误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (rec_id.equals("")) {
                Toast.makeText(this, "rec_id有误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (order_sn.equals("")) {
                Toast.makeText(this, "订单编号有误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Views are bound before their listeners are attached and before the request whose reply
        // fills them in.
        initView();
        initListener();
        loadData();
    }

    /**
     * Requests the return form for this order line; the reply reaches handler.
     */
    private void loadData() {
        String url = "token=" + Global.token +
                "&order_id=" + order_id +
                "&type=orderreturn" +
                "&t=return" +
                "&rec_id=" + rec_id;
        post(url, handler);
    }

    private void doApply() {
        // An empty etRegion means no reason has been picked yet, because only the picker's
        // callback writes to it.
        if (etRegion.getText().toString().equals("")) {
            Toast.makeText(this, "请选择退款原因", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends the chosen reason, the description and the quantity from etnum; the address fields
        // go out empty and the other values are fixed.
        String url = "token=" + Global.token +
                "&order_id=" + order_id +
                "&type=returnsubmit" +
                "&t=return" +
                "&rec_id=" + rec_id +
                "&parent_id=" + cause_id +
                "&return_brief=" + etDesc.getText().toString() +
                "&gtype=4" +
                "&country=1" +
                "&province=" +
                "&city=" +
                "&district=" +
                "&address=" +
                "&addressee=" +
                "&mobile=" +
                "&num=" + etnum.getText().toString();
        // Appending ret_id ties this submission to the earlier return request that the form reply
        // reported.
        if (!ret_id.equals("")) {
            //如果已经申请过退款就把他的ret_id加上
            url = url + "&ret_id=" + ret_id;
        }
        post(url, refundhandler);
    }

    /**
     * Returns 0 when etnum is empty or not a number, so plus then sets the quantity to 1, and
     * minus does nothing.
     */
    private int getNum() {
        try {
            return Integer.parseInt(etnum.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
