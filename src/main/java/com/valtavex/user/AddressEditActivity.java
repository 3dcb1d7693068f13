/*
 * Form for adding or editing a delivery address. onCreate decides the mode from an optional "map"
 * extra and, when editing, fills the fields and seeds areaMap with the stored region ids. Tapping
 * the region row starts AddressAreaSelActivity for a result, and onActivityResult replaces areaMap
 * and the shown region text with the picked map. Saving validates the fields and sends an add or
 * edit request through post with handler; on success, handler returns result code 1 and closes the
 * screen.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AddressEditActivity extends BaseActivity implements View.OnClickListener {

    private EditText etUserName;
    private EditText etMobile;
    private TextView tvArea;
    private EditText etAddress;
    private TextView tvSave;
    /**
     * Region ids read when saving, under the keys province_id, city_id and area_id; they come
     * either from the address being edited or from the picker's result.
     */
    private Map<String, Object> areaMap;
    private LinearLayout llRegionSel;
    private boolean isEdit = false;

    /**
     * The address being edited, as received in the "map" extra; address_id is read from it when an
     * edit is saved.
     */
    private Map<String, Object> map = new HashMap<>();

    private void initView() {
        etUserName = (EditText) findViewById(R.id.addressEdit_etUserName);
        etMobile = (EditText) findViewById(R.id.addressEdit_etMobile);
        tvArea = (TextView) findViewById(R.id.addressEdit_tvArea);
        etAddress = (EditText) findViewById(R.id.addressEdit_etAddress);
        tvSave = (TextView) findViewById(R.id.addressEdit_tvSave);
        llRegionSel = (LinearLayout) findViewById(R.id.addressEdit_llRegionSel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with a "data" extra is handled; anything else, such as backing out of
        // the picker, keeps the current region.
        if (resultCode == 1) {
            if (data.hasExtra("data")) {
                areaMap = (HashMap<String, Object>) data.getSerializableExtra("data");
                // Names are joined with no separator, so province "A", city "B" and area "C" show
                // as "ABC".
                String area = "";
                if (areaMap.containsKey("province")) {
                    area += areaMap.get("province").toString();
                }
                if (areaMap.containsKey("city")) {
                    area += areaMap.get("city").toString();
                }
                if (areaMap.containsKey("area")) {
                    area += areaMap.get("area").toString();
                }
                tvArea.setText(area);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addressEdit_llRegionSel:
                Intent intent = new Intent();
                intent.setClass(this, AddressAreaSelActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_edit);
        super.onCreate(savedInstanceState);
        initView();
        llRegionSel.setOnClickListener(this);
        Intent intent = getIntent();
        // A "map" extra means an existing address is being edited; without it the form starts
        // empty in add mode.
        if (intent.hasExtra("map")) {
            isEdit = true;
            map = (HashMap<String, Object>) intent.getSerializableExtra("map");
            tvTitle.setText("编辑收货地址");
            if (map.containsKey("consignee")) {
                etUserName.setText(map.get("consignee").toString());
            }
            if (map.containsKey("mobile")) {
                etMobile.setText(map.get("mobile").toString());
            }
            if (map.containsKey("address")) {
                etAddress.setText(map.get("address").toString());
            }
            String area = "";
            if (map.containsKey("province")) {
                area += map.get("province").toString();
            }
            if (map.containsKey("city")) {
                area += map.get("city").toString();
            }
            if (map.containsKey("district")) {
                area += map.get("district").toString();
            }
            tvArea.setText(area);
            // Copies the stored ids under the key names that saving reads from areaMap, so an
            // unchanged region in edit mode is sent the same way as a freshly picked one.
            areaMap = new HashMap<>();
            if (map.containsKey("provinceid")) {
                areaMap.put("province_id", map.get("provinceid").toString());
            }
            if (map.containsKey("cityid")) {
                areaMap.put("city_id", map.get("cityid").toString());
            }
            if (map.containsKey("districtid")) {
                areaMap.put("area_id", map.get("districtid").toString());
            }
        } else {
            isEdit = false;
            tvTitle.setText("新增收货地址");
        }
        tvSave.setOnClickListener(new SaveClickListener());
    }

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String userName = etUserName.getText().toString();
            String mobile = etMobile.getText().toString();
            String address = etAddress.getText().toString();
            String area = tvArea.getText().toString();
            // The checks run in order and stop at the first failure, each showing its own toast.
            if (userName.equals("")) {
                Toast.makeText(AddressEditActivity.this, "收货人不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is checked before the pattern so that a wrong length gets its own message.
            // For example, "13812345678" passes both checks, while "12812345678" has 11 digits but
            // fails the pattern because the second digit must be 3 to 9.
            if (mobile.length() != 11) {
                Toast.makeText(AddressEditActivity.this, "请输入11位电话号码!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Pattern.matches("^1[3-9]\\d{9}$", mobile)) {
                Toast.makeText(AddressEditActivity.this, "电话号码格式不正确!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (address.equals("")) {
                Toast.makeText(AddressEditActivity.this, "详细地址不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            // A region must be shown, because the id lookups below read areaMap, which is set in
            // onCreate for edits and in onActivityResult after a pick.
            if (area.equals("")) {
                Toast.makeText(AddressEditActivity.this, "所在区域不能为空!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isEdit) {
                // Edit requests add the original address's address_id; otherwise both branches
                // send the same fields, under type edituseraddresslist or adduseraddresslist.
                post("token=" + Global.token + "&type=edituseraddresslist&address_id=" + map.get("address_id").toString() + "&consignee=" + etUserName.getText().toString() + "&mobile=" + etMobile.getText().toString() + "&address=" + etAddress.getText().toString()
                    + "&province=" + areaMap.get("province_id").toString() + "&city=" + areaMap.get("city_id").toString() + "&district=" + areaMap.get("area_id").toString(), handler);
            } else {
                post("token=" + Global.token + "&type=adduseraddresslist&consignee=" + userName + "&mobile=" + mobile + "&address=" + address
                    + "&province=" + areaMap.get("province_id").toString() + "&city=" + areaMap.get("city_id").toString() + "&district=" + areaMap.get("area_id").toString(), handler);
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                // What 1 means success: the message is shown and result code 1 is returned, which
                // AddressListActivity treats as a cue to reload its list.
                case 1:
                    Toast.makeText(AddressEditActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    setResult(1, intent);
                    finish();
                    break;
                // What 2 shows the message and leaves the form open for correction.
                case 2:
                    Toast.makeText(AddressEditActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
