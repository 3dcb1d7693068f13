/*
 * Lets a user apply to return one goods item of an order. onCreate reads order_id, rec_id and
 * order_sn from the intent, then loadData posts an orderreturn request; its reply, through
 * handler, fills the goods summary and the consignee fields and stores the operation types.
 * Picking an operation type loads that type's reasons into listReason, and picking a reason sets
 * cause_id, so the reason picker only works after a type has been chosen. The province, city and
 * district names come from the prefilled region or from the address picker. doSubmit checks the
 * form and posts a returnsubmit request whose reply goes to refundHandler, which broadcasts reload
 * requests and closes the screen.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.valtavex.user.picker.AddressPickTask;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import cn.addapp.pickers.picker.SinglePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single onClick serves the submit button and the three fields that open pickers instead of
 * taking typed text.
 */
public class GoodsApplyRefundActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvOrderNum,tvGoodsName,tvGoodsAttr,tvGoodsPrice,tvNum;
    private EditText etHandleType,etReason,etDesc,etRegion,etAddress,etUserName,etPhome;
    private Button btSubmit;
    private ImageView imgGoods;
    private String order_id;
    private String rec_id;
    /**
     * These start empty, so a submit sent before any region was parsed or picked carries empty
     * province, city and district values.
     */
    private String provinceName = "",cityName = "",countyName = "";
    /**
     * Set only by the reason picker. A new operation type empties etReason, and doSubmit refuses
     * an empty etReason, so a reason id is never sent without a reason shown in the form.
     */
    private String cause_id = "";
    private String order_sn;
    /**
     * listmap holds the operation types, each with a cause_name and a JSON reasons list;
     * listReason holds the reasons of the type picked last.
     */
    private List<Map<String,Object>> listmap,listReason;
    /**
     * Stays empty for a new application; when the server reports an existing return for this item,
     * its id is kept and added to the submit request.
     */
    private String ret_id = "";
    /**
     * Receives the reply to doSubmit: what 1 means success and what 2 carries an error text in
     * obj.
     */
    Handler refundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Called before the switch, so the progress indicator is cleared on success, on
            // failure and on any other message code.
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(GoodsApplyRefundActivity.this,"申请成功",Toast.LENGTH_SHORT).show();
                    // Sends order_id with the broadcast so a receiver can reload the detail of
                    // this order.
                    Intent intent = new Intent("goods_order_detail");
                    intent.putExtra("order_id",order_id);
                    sendBroadcast(intent);
                    // The list reload is broadcast only while one of the two order list screens is
                    // still alive, as tracked by ActivityCollector.
                    if (ActivityCollector.isActivityExist(OrderListGoodsActivity.class) || ActivityCollector.isActivityExist(OrderListServiceActivity.class)){
                        sendBroadcast(new Intent("order_list_fragment_reload"));
                    }
                    finish();
                    break;
                case 2:
                    Toast.makeText(GoodsApplyRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // A failed submit also closes the screen, unlike a failed load in handler,
                    // which leaves it open.
                    finish();
                    break;
            }
        }
    };
    /**
     * Receives the reply to loadData; what 1 carries the JSON body in obj, and what 2 carries an
     * error text that is only shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String,Object> resultMap = JsonUtil.Json2Map(msg.obj.toString());
                    if (resultMap.containsKey("returns")){//修改
                        Map<String, Object> returns = JsonUtil.Json2Map(resultMap.get("returns").toString());
                        // The return is reused only when its rec_id matches this item. For
                        // example, an existing return on another item of the same order leaves
                        // ret_id empty, so a new application is submitted.
                        if (returns.containsKey("ret_id") && rec_id.equals(returns.get("rec_id").toString())){
                            ret_id = returns.get("ret_id").toString();
                        }
                    }
                    if (resultMap.containsKey("goods_list")) {
                        Map<String, Object> goodsListInfo = JsonUtil.Json2Map(resultMap.get("goods_list").toString());
                        if (goodsListInfo.containsKey("goods_thumb")) {
                            // RGB_565 stores two bytes per pixel instead of four, which halves the
                            // bitmap memory of the thumbnail.
                            Picasso.get().load(ImageUtil.initUrl(goodsListInfo.get("goods_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGoods);
                        }
                        if (goodsListInfo.containsKey("goods_name")) {
                            tvGoodsName.setText(goodsListInfo.get("goods_name").toString());
                        }
                        if (goodsListInfo.containsKey("goods_attr")) {
                            tvGoodsAttr.setText(goodsListInfo.get("goods_attr").toString());
                        }
                        if (goodsListInfo.containsKey("goods_price")) {
                            tvGoodsPrice.setText("¥" + goodsListInfo.get("goods_price").toString());
                        }
                        if (goodsListInfo.containsKey("goods_number")) {
                            tvNum.setText("X" + goodsListInfo.get("goods_number").toString());
                        }
                    }
                    if (resultMap.containsKey("consignee")){
                        Map<String, Object> consignee = JsonUtil.Json2Map(resultMap.get("consignee").toString());
                        if (consignee.containsKey("region")) {
                            etRegion.setText(consignee.get("region").toString());
                            // The region reads "中国 province city district", as the picker writes
                            // it, and gives the names sent with the request.
                            String[] names = consignee.get("region").toString().split(" ");
                            // A region of "中国 A B C" splits into four parts and sets all three
                            // names. "中国 A B" has three parts and clears the county. A region of
                            // two parts or fewer leaves the earlier names unchanged.
                            if (names.length > 2) {
                                provinceName = names[1];
                                cityName = names[2];
                                countyName = names.length > 3 ? names[3] : "";
                            }
                        }
                        if (consignee.containsKey("address")){
                            etAddress.setText(consignee.get("address").toString());
                        }
                        if (consignee.containsKey("mobile")){
                            etPhome.setText(consignee.get("mobile").toString());
                        }
                        if (consignee.containsKey("consignee")){
                            etUserName.setText(consignee.get("consignee").toString());
                        }
                    }
                    // Without parent_cause, listmap stays null and the type picker shows its
                    // load-failure toast instead of opening.
                    if (resultMap.containsKey("parent_cause")) {
                        listmap = JsonUtil.GetMapList(resultMap.get("parent_cause").toString());
                    }
                    break;
                case 2:
                    Toast.makeText(GoodsApplyRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goodsapply_refund);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All three extras are required; if any is missing, nothing is loaded and the screen
        // closes at once.
        if (intent.hasExtra("order_id") && intent.hasExtra("rec_id") && intent.hasExtra("order_sn")){
            order_id = intent.getStringExtra("order_id");
            rec_id = intent.getStringExtra("rec_id");
            order_sn = intent.getStringExtra("order_sn");
            initView();
            initListener();
            loadData();
        }else {
            Toast.makeText(this, "参数缺少", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadData() {
        // The order and the item are identified by order_id and rec_id, and the reply goes to
        // handler.
        post("type=orderreturn&t=return&order_id=" + order_id + "&rec_id=" + rec_id + "&token=" + Global.token, handler);
    }

    private void initListener() {
        btSubmit.setOnClickListener(this);
        etHandleType.setOnClickListener(this);
        etRegion.setOnClickListener(this);
        etReason.setOnClickListener(this);
    }

    private void initView() {
        tvOrderNum = (TextView) findViewById(R.id.applyRefund_tvOrderNum);
        imgGoods = (ImageView) findViewById(R.id.applyRefund_imgGoods);
        tvGoodsName = (TextView) findViewById(R.id.applyRefund_tvGoodsName);
        tvGoodsAttr = (TextView) findViewById(R.id.applyRefund_tvGoodsAttr);
        tvGoodsPrice = (TextView) findViewById(R.id.applyRefund_tvGoodsPrice);
        tvNum = (TextView) findViewById(R.id.applyRefund_tvNum);
        etHandleType = (EditText) findViewById(R.id.applyRefund_etHandleType);
        etDesc = (EditText) findViewById(R.id.applyRefund_etDesc);
        etRegion = (EditText) findViewById(R.id.applyRefund_etRegion);
        etAddress = (EditText) findViewById(R.id.applyRefund_etAddress);
        etUserName = (EditText) findViewById(R.id.applyRefund_etUserName);
        etPhome = (EditText) findViewById(R.id.applyRefund_etPhome);
        btSubmit = (Button) findViewById(R.id.applyRefund_btSubmit);
        etReason = (EditText) findViewById(R.id.applyRefund_etReason);

        tvOrderNum.setText("订单号：" + order_sn);
        // Only the description field gets the filter, which keeps a typed Enter from adding a line
        // break.
        setEditTextInputSpace(etDesc);
    }


    /**
     * The filter returns "" when the inserted text is exactly one newline, which drops that
     * insertion; it returns null otherwise, which keeps the input as typed. Pasted text that
     * merely contains a newline is not a lone newline, so it passes. setFilters replaces the whole
     * filter array of the view.
     */
    public static void setEditTextInputSpace(EditText editText) {
        InputFilter filter=new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().contentEquals("\n")){
                    return "";
                }else {
                    return null;
                }

            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.applyRefund_btSubmit:
                doSubmit();
                break;
            case R.id.applyRefund_etHandleType:
                showPickerType();
                break;
            case R.id.applyRefund_etRegion:
                showAddress();
                break;
            case R.id.applyRefund_etReason:
                showPickerReason();
                break;
        }
    }

    private void doSubmit() {
        // The checks run in form order, and only the first empty field gets a toast before the
        // method returns.
        if (etHandleType.getText().toString().equals("")){
            Toast.makeText(this, "退货原因不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etReason.getText().toString().equals("")){
            Toast.makeText(this, "退货原因不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etRegion.getText().toString().equals("")){
            Toast.makeText(this, "收货地址不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etAddress.getText().toString().equals("")){
            Toast.makeText(this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etUserName.getText().toString().equals("")){
            Toast.makeText(this, "联系人姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPhome.getText().toString().equals("")){
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // cause_id, the picked reason, is sent as parent_id. Province, city and district are the
        // names from the address picker or the prefilled region; country is fixed at 1.
        String param = "type=returnsubmit&num=0&gtype=1&order_id="+order_id+"&rec_id="+rec_id+"&token=" + Global.token+"&parent_id=" +cause_id  + "&return_brief=" + etDesc.getText().toString()
                +"&country=1&province="+provinceName+"&city="+cityName+"&district="+countyName+"&address="+etAddress.getText().toString()+"&addressee=" + etUserName.getText().toString() +"&mobile="+etPhome.getText().toString();
        // The ret_id is added only when the prefill found a matching return, so the same request
        // either creates a return or targets an existing one.
        if (!ret_id.equals("")){
            param += "&ret_id="+ret_id;
        }
        // The reply goes to refundHandler, not handler, so a successful submit closes the screen.
        post(param, refundHandler);
    }

    private void showAddress() {
        AddressPickTask task = new AddressPickTask(this);
        // Neither the province nor the county column is hidden, so the picker returns all three
        // levels.
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // The picker may report no county; in that case the county is cleared.
                if (county == null) {
                    provinceName = province.getAreaName();
                    cityName = city.getAreaName();
                    countyName = "";
                } else {
                    provinceName = province.getAreaName();
                    cityName = city.getAreaName();
                    countyName = county.getAreaName();
                }
                // This writes the region in the same "中国 province city district" layout that
                // handler splits, so a prefilled region and a picked one are read the same way.
                // When there is no county, a trailing space remains.
                etRegion.setText("中国 " + provinceName + " " + cityName + " " + countyName);
            }

            @Override
            public void onAddressInitFailed() {
                Toast.makeText(GoodsApplyRefundActivity.this, "数据初始化失败", Toast.LENGTH_SHORT).show();
            }
        });
        task.execute("广东", "佛山", "顺德");

    }

    /**
     * 操作类型
     * */
    private void showPickerType(){
        // listmap is null until the load reply contains parent_cause, and it may also arrive as an
        // empty list.
        if (listmap == null || listmap.size() == 0){
            Toast.makeText(this, "操作类型加载不成功", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> list = new ArrayList<String>();
        // Entries without a cause_name are left out of the wheel, and the remaining names keep
        // their order.
        for (int i = 0; i < listmap.size(); i++) {
            if (listmap.get(i).containsKey("cause_name")) {
                list.add(listmap.get(i).get("cause_name").toString());
            }
        }
        SinglePicker<String> picker = new SinglePicker<String>(GoodsApplyRefundActivity.this, list);
        picker.setCanLoop(false);
        picker.setWheelModeEnable(true);
        picker.setTextSize(14);
        picker.setSelectedIndex(0);
        picker.setItemWidth(360);
        picker.setGravity(Gravity.BOTTOM);
        picker.setUnSelectedTextColor(Color.parseColor("#000000"));
        picker.setSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new cn.addapp.pickers.listeners.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int position, String strPositon) {
                // A new type replaces the reason list and clears the shown reason, so a reason
                // from the previous type cannot stay selected. The user must open the reason
                // picker again.
                listReason = JsonUtil.GetMapList(listmap.get(position).get("reasons").toString());
                etHandleType.setText(strPositon);
                etReason.setText("");
            }
        });
        picker.show();
    }
    /**
     * 退货原因
     * */
    private void showPickerReason(){
        // listReason stays null until an operation type has been picked, so this toast also
        // appears when the user taps the reason field first.
        if (listReason == null || listReason.size() == 0){
            Toast.makeText(this, "退款原因加载不成功", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < listReason.size(); i++) {
            if (listReason.get(i).containsKey("cause_name")) {
                list.add(listReason.get(i).get("cause_name").toString());
            }
        }
        SinglePicker<String> picker = new SinglePicker<String>(GoodsApplyRefundActivity.this, list);
        picker.setCanLoop(false);
        picker.setWheelModeEnable(true);
        picker.setTextSize(14);
        picker.setGravity(Gravity.BOTTOM);
        picker.setSelectedIndex(0);
        picker.setItemWidth(360);
        picker.setUnSelectedTextColor(Color.parseColor("#000000"));
        picker.setSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new cn.addapp.pickers.listeners.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int position, String strPositon) {
                // The id of the picked reason is stored for doSubmit, which sends it as parent_id.
                cause_id = listReason.get(position).get("cause_id").toString();
                etReason.setText(strPositon);
            }
        });
        picker.show();
    }
}
