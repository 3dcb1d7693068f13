/*
 * Lists the user's saved shipping addresses, parsed from a JSON string, as tappable rows. Tapping
 * a row dismisses this dialog and opens a ConfirmDialog showing the name, phone and address.
 * Confirming writes that row's address id into the host activity (BargainListActivity or
 * BargainGoodsDetailActivity) and calls its newBargain. A separate row opens
 * BargainNewAddressDialog instead. Everything is built in the constructor, which parses the list
 * before setCustomDialog fills it.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavex.user.BargainGoodsDetailActivity;
import com.valtavex.user.BargainListActivity;
import com.valtavex.user.R;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;

import java.util.List;
import java.util.Map;

//砍价商品地址选择提示框
public class BargainAddressDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private ImageView imgClose;
    private LinearLayout llAddresslist;
    private RelativeLayout rlNewAddress;

    /**
     * One map per address, read by initData for the province, city, district, address, consignee,
     * mobile and address_id keys.
     */
    private List<Map<String, Object>> areaList;
    public BargainAddressDialog(Context context,String addressList) {
        super(context, R.style.BuyDialog);
        this.mContext = context;
        areaList = JsonUtil.GetMapList(addressList);

        setCustomDialog();
    }

    /**
     * Must run after initView, since it adds one inflated row per address to llAddresslist.
     */
    private void initData() {
        for(int i=0;i<areaList.size();i++){
            View view = View.inflate(mContext,R.layout.dialog_bargain_address_item,null);
            TextView tvNamePhone = view.findViewById(R.id.bargainAddress_tvNamePhone);
            TextView tvAddress = view.findViewById(R.id.bargainAddress_tvAddress);
            tvAddress.setText("");
            tvNamePhone.setText("");
            // Address parts are appended with no separators, and absent keys are skipped.
            if(areaList.get(i).containsKey("province")){
                tvAddress.setText(tvAddress.getText().toString()+areaList.get(i).get("province").toString());
            }
            if(areaList.get(i).containsKey("city")){
                tvAddress.setText(tvAddress.getText().toString()+areaList.get(i).get("city").toString());
            }
            if(areaList.get(i).containsKey("district")){
                tvAddress.setText(tvAddress.getText().toString()+areaList.get(i).get("district").toString());
            }
            if(areaList.get(i).containsKey("address")){
                tvAddress.setText(tvAddress.getText().toString()+areaList.get(i).get("address").toString());
            }
            if(areaList.get(i).containsKey("consignee")){
                // With both keys present the line reads "consignee，mobile". With only a mobile it
                // is just the number.
                tvNamePhone.setText(tvNamePhone.getText().toString()+areaList.get(i).get("consignee").toString()+"，");
            }
            if(areaList.get(i).containsKey("mobile")){
                tvNamePhone.setText(tvNamePhone.getText().toString()+areaList.get(i).get("mobile").toString());
            }
            // The row tag holds the address id passed to the host on confirm. Without an
            // address_id key the tag stays unset.
            if(areaList.get(i).containsKey("address_id")){
                view.setTag(areaList.get(i).get("address_id").toString());
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //弹出提示框，是否选择该地址
                    ConfirmDialog dialog = new ConfirmDialog(getContext(), new Callback() {
                        @Override
                        public void callbackOk() {
                            if(mContext.getClass().getSimpleName().equals("BargainListActivity")){
                                ((BargainListActivity)mContext).addressid = view.getTag().toString();
                                ((BargainListActivity)mContext).newBargain();
                            }else if(mContext.getClass().getSimpleName().equals("BargainGoodsDetailActivity")){
                                ((BargainGoodsDetailActivity)mContext).addressid = view.getTag().toString();
                                ((BargainGoodsDetailActivity)mContext).newBargain();
                            }
                        }

                        @Override
                        public void callbackCancel() {

                        }
                    });
                    dialog.setTitle("请确认您的收货地址");
                    dialog.setContext(tvNamePhone.getText().toString()+"，"+tvAddress.getText().toString());
                    dialog.setCancelable(false);
                    dialog.show();
                    // This list closes as soon as the confirmation opens, so cancelling the
                    // confirmation does not bring it back.
                    dismiss();
                }
            });
            llAddresslist.addView(view);
        }
    }

    private void initListener() {
        imgClose.setOnClickListener(this);
        rlNewAddress.setOnClickListener(this);
    }

    private void initView(View view) {
        imgClose = view.findViewById(R.id.bargainAddress_imgClose);
        llAddresslist = view.findViewById(R.id.bargainAddress_llAddresslist);
        rlNewAddress = view.findViewById(R.id.bargainAddress_rlNewAddress);
        // Clears any placeholder children in the layout so that only rows added by initData
        // appear.
        llAddresslist.removeAllViews();
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_bargain_address, null);
        super.setContentView(mView);// 必须的,否则自定义的内容会无法显示
        initView(mView);
        initListener();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bargainAddress_imgClose:
               dismiss();
               break;
            case R.id.bargainAddress_rlNewAddress:
                Dialog dialog = new BargainNewAddressDialog(mContext);
                dialog.getWindow().setGravity(Gravity.CENTER);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                WindowManager windowManager = dialogWindow.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                // The new-address dialog is centred and sized to the display width less 30 dp
                // converted by UnitUtil. The list dialog then closes.
                lp.width = display.getWidth() - UnitUtil.dp2px(mContext,30); //设置宽度
                dialog.getWindow().setAttributes(lp);
                dialog.show();
                dismiss();
                break;
        }
    }
}
