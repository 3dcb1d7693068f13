/*
 * Collects a new delivery address for the bargain flow: name, phone, region and street detail.
 * Tapping the region row opens AddressAreaSelActivity. The region text and its province, city and
 * area ids reach this dialog through a broadcast receiver that is registered in the constructor
 * and unregistered on dismiss. Text watchers enable submit only when all four fields are filled.
 * Submitting checks the ids, asks for confirmation, and passes a form-style request string to the
 * host's newAddress.
 */
package com.valtavex.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.AddressAreaSelActivity;
import com.valtavex.user.BargainGoodsDetailActivity;
import com.valtavex.user.BargainListActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class BargainNewAddressDialog extends Dialog implements View.OnClickListener {

    private ImageView imgClose;
    private EditText etName, etPhone, etAddress;
    private TextView tvAddress, tvSubmit;
    private RelativeLayout rlAddressPick;

    private Context mContext;
    /**
     * The ids start empty and only the receiver sets them; doSubmmit rejects the address while any
     * of them is still empty.
     */
    private String city_id = "", province_id = "", area_id = "";

    public BargainNewAddressDialog(Context context) {
        super(context, R.style.PinDialog);
        mContext = context;

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_address_new, null);
        initView(mView);
        initListener();
        // From API 33 on, a receiver registered at runtime must state whether it is exported;
        // NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(broadcastReceiver, new IntentFilter("bargain_address_result"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(broadcastReceiver, new IntentFilter("bargain_address_result"));
        }
        // Any dismiss, including the one in doSubmmit, unregisters the receiver, so region
        // broadcasts after that are no longer received.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContext.unregisterReceiver(broadcastReceiver);
            }
        });
        super.setContentView(mView);
    }

    private void initView(View mView) {
        tvAddress = (TextView) mView.findViewById(R.id.newAddress_tvAddress);
        rlAddressPick = (RelativeLayout) mView.findViewById(R.id.newAddress_rlAddressPick);
        etName = (EditText) mView.findViewById(R.id.newAddress_etName);
        imgClose = (ImageView) mView.findViewById(R.id.newAddress_imgClose);
        etPhone = (EditText) mView.findViewById(R.id.newAddress_etPhone);
        etAddress = (EditText) mView.findViewById(R.id.newAddress_etAddress);
        tvSubmit = (TextView) mView.findViewById(R.id.newAddress_tvSubmit);
    }

    private void initListener() {
        imgClose.setOnClickListener(this);
        rlAddressPick.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        // Each field gets its own watcher, but each watcher re-reads all four views, so any edit
        // re-evaluates the whole form.
        etName.addTextChangedListener(new AddressTextWatcher());
        etPhone.addTextChangedListener(new AddressTextWatcher());
        etAddress.addTextChangedListener(new AddressTextWatcher());
        tvAddress.addTextChangedListener(new AddressTextWatcher());
    }

    // 接收地区选择结果
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("data")) {
                // The region text is province, city and area joined with no separator. A missing
                // key adds nothing and leaves the matching id unchanged.
                Map<String, String> map = JsonUtil.string2Map(intent.getStringExtra("data"));

                String address = "";
                if (map.containsKey("province")) {
                    address += map.get("province").toString();
                }
                if (map.containsKey("city")) {
                    address += map.get("city").toString();
                }
                if (map.containsKey("area")) {
                    address += map.get("area").toString();
                }

                if (map.containsKey("province_id")) {
                    province_id = map.get("province_id").toString();
                }
                if (map.containsKey("city_id")) {
                    city_id = map.get("city_id").toString();
                }
                if (map.containsKey("area_id")) {
                    area_id = map.get("area_id").toString();
                }

                // Setting this text fires tvAddress's watcher, so submit can become enabled as
                // soon as a region arrives.
                tvAddress.setText(address);
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newAddress_imgClose:
                dismiss();
                break;
            case R.id.newAddress_tvSubmit:
                doSubmmit();
                break;
            case R.id.newAddress_rlAddressPick:
                Intent intent = new Intent();
                intent.setClass(mContext, AddressAreaSelActivity.class);
                ((Activity) mContext).startActivityForResult(intent, 1);
                break;
        }
    }

    // 所有字段填写后才允许提交
    class AddressTextWatcher implements TextWatcher {

        /**
         * These flags are recomputed from the views on every change, so earlier values never carry
         * over.
         */
        Boolean n = false, p = false, a = false, t = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (etName.getText().toString().length() > 0) {
                n = true;
            } else {
                n = false;
            }
            if (etPhone.getText().toString().length() > 0) {
                p = true;
            } else {
                p = false;
            }
            if (etAddress.getText().toString().length() > 0) {
                a = true;
            } else {
                a = false;
            }
            // The region counts as filled once its text differs from the 选择地区 placeholder.
            if (!tvAddress.getText().toString().equals("选择地区")) {
                t = true;
            } else {
                t = false;
            }

            if (n && p && a && t) {
                tvSubmit.setEnabled(true);
            } else {
                tvSubmit.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void doSubmmit() {
        if (city_id.equals("") || area_id.equals("") || province_id.equals("")) {
            Toast.makeText(mContext, "地址信息不正确", Toast.LENGTH_SHORT).show();
        } else {
            // The confirmation is shown and this dialog dismissed at once; the callback still
            // reads the field values from these views afterwards.
            ConfirmDialog cd = new ConfirmDialog(getContext(), new Callback() {
                @Override
                public void callbackOk() {
                    // Form body of key=value pairs. The area ids go out as province, city and
                    // district, to the bargain screen that opened this dialog.
                    String data = "token=" + Global.token + "&type=adduseraddresslist&" + "consignee=" + etName.getText().toString() +
                            "&mobile=" + etPhone.getText().toString() + "&address=" + etAddress.getText().toString() + "&province=" + province_id + "&city=" + city_id + "&district=" + area_id;

                    if (mContext.getClass().getSimpleName().equals("BargainGoodsDetailActivity")) {
                        ((BargainGoodsDetailActivity) mContext).newAddress(data);
                    } else {
                        ((BargainListActivity) mContext).newAddress(data);
                    }
                }

                @Override
                public void callbackCancel() {

                }
            });

            cd.setTitle("请确认您的收货地址");
            // The summary joins name, phone, and region followed directly by the street detail,
            // using full-width commas.
            cd.setContext(etName.getText().toString() + "，" + etPhone.getText().toString() + "，" + tvAddress.getText().toString() + etAddress.getText().toString());
            cd.setCancelable(false);
            cd.show();
            dismiss();
        }
    }
}
