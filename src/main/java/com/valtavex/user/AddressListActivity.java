/*
 * Lists the user's saved delivery addresses and lets them add, edit or delete an address, or set
 * one as the default. loadData posts a list request with handler, which rebuilds llContent with
 * one row per address and wires up that row's buttons. Each row stores "address_id,is_default" in
 * the tag of its set-default view; after a successful set-default call, hd rewrites these tags and
 * styles, and after a delete, delHandler broadcasts the deleted id and reloads. When opened with
 * type "addrManager" it acts as a management screen; otherwise tapping a row returns that address
 * to the caller with result code 2.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.Serializable;
import java.util.Map;

public class AddressListActivity extends BaseActivity {

    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    private TextView tvAdd;

    /**
     * True when opened with type "addrManager"; rows then get no tap-to-return listener.
     */
    private boolean isAddrManager = false;

    /**
     * Id of the address last sent in a set-default or delete request; hd compares rows against it
     * and delHandler broadcasts it, so it must be set before the request is posted.
     */
    private String address_id = "";

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Old rows are cleared first so that repeated loads replace the list instead
                    // of appending to it.
                    llContent.removeAllViews();
                    for (final Map<String, Object> map : JsonUtil.GetMapList(msg.obj.toString())) {
                        View view = View.inflate(AddressListActivity.this, R.layout.layout_address_list_item, null);
                        LinearLayout llOut = view.findViewById(R.id.addressListItem_llOut);
                        TextView tvUserName = view.findViewById(R.id.addressList_tvUserName);
                        TextView tvMobile = view.findViewById(R.id.addressList_tvMobile);
                        TextView tvAddress = view.findViewById(R.id.addressList_tvAddress);
                        Button btnEdit = view.findViewById(R.id.addressList_btnEdit);
                        Button btnDel = view.findViewById(R.id.addressList_btnDel);
                        RelativeLayout rlSetDefault = view.findViewById(R.id.addressList_rlSetDefault);
                        ImageView imgState = view.findViewById(R.id.addressList_imgState);
                        TextView tvState = view.findViewById(R.id.addressList_tvState);
                        // Rows lacking address_id or is_default still show their text, but get no
                        // edit, delete, select or set-default listeners.
                        if (map.containsKey("address_id") && map.containsKey("is_default")) {
                            // The tag packs the id and flag as "id,flag", for example "42,1" for
                            // default address 42; the set-default listener and hd split it on the
                            // comma.
                            rlSetDefault.setTag(map.get("address_id").toString() + "," + map.get("is_default").toString());
                            // Only the default row is restyled here; other rows keep the layout's
                            // own look.
                            if (map.get("is_default").toString().equals("1")) {
                                imgState.setImageResource(R.drawable.icon_tick_f62d2d);
                                tvState.setTextColor(Color.parseColor("#f62d2d"));
                                tvState.setText("已设为默认");
                            }
                            btnEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    // The whole address map is passed as the "map" extra, which
                                    // puts AddressEditActivity in edit mode; its result code 1 on
                                    // a successful save triggers the reload in onActivityResult.
                                    intent.setClass(AddressListActivity.this, AddressEditActivity.class)
                                        .putExtra("map", (Serializable) map);
                                    startActivityForResult(intent, 1);
                                }
                            });
                            if (!isAddrManager) {
                                llOut.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        // In picking mode, the full address map is returned under
                                        // "data" with result code 2, and this screen closes.
                                        intent.putExtra("data", (Serializable) map);
                                        setResult(2, intent);
                                        finish();
                                    }
                                });
                            }
                            btnDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    delAddress(map.get("address_id").toString());
                                }
                            });
                            rlSetDefault.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A change is requested only when this row's flag is "0";
                                    // tapping the current default does nothing.
                                    if (rlSetDefault.getTag().toString().split(",")[1].equals("0")) {
                                        // Stored in the shared field because hd needs the chosen
                                        // id when the reply arrives.
                                        address_id = rlSetDefault.getTag().toString().split(",")[0];
                                        postV2("type=setDefaultShippingAddr&token=" + Global.token + "&addrID=" + address_id, "v2/Index/controller/UserInfo", hd);
                                    }
                                }
                            });
                        }
                        // Region names are joined without separators and prefixed to the street
                        // address, which is shown only if an address key is present.
                        String addr = "";
                        if (map.containsKey("province")) {
                            addr += map.get("province").toString();
                        }
                        if (map.containsKey("city")) {
                            addr += map.get("city").toString();
                        }
                        if (map.containsKey("district")) {
                            addr += map.get("district").toString();
                        }
                        if (map.containsKey("address")) {
                            tvAddress.setText(addr + map.get("address").toString());
                        }
                        if (map.containsKey("consignee")) {
                            tvUserName.setText(map.get("consignee").toString());
                        }
                        if (map.containsKey("mobile")) {
                            tvMobile.setText(map.get("mobile").toString());
                        }
                        llContent.addView(view);
                    }
                    break;
                case 2:
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    Handler hd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // On success every row is rewritten: the row whose id equals address_id gets
                    // flag 1 and the selected style, and all others get flag 0 and the plain
                    // style. For tags "5,1" and "7,0" with address_id "7", they become "5,0" and
                    // "7,1".
                    for (int i = 0; i < llContent.getChildCount(); i++) {
                        View view = llContent.getChildAt(i);
                        RelativeLayout rlSetDefault = view.findViewById(R.id.addressList_rlSetDefault);
                        ImageView imgState = view.findViewById(R.id.addressList_imgState);
                        TextView tvState = view.findViewById(R.id.addressList_tvState);
                        String[] addressIds = rlSetDefault.getTag().toString().split(",");
                        rlSetDefault.setTag(addressIds[0] + (addressIds[0].equals(address_id) ? ",1" : ",0"));
                        imgState.setImageResource(addressIds[0].equals(address_id) ? R.drawable.icon_tick_f62d2d : R.drawable.icon_circle_828282);
                        tvState.setText(addressIds[0].equals(address_id) ? "已设为默认" : "设为默认");
                        tvState.setTextColor(Color.parseColor(addressIds[0].equals(address_id) ? "#f62d2d" : "#828282"));
                    }
                    break;
                case 2:
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Unlike handler, a success here triggers a broadcast and a full reload rather than a direct
     * rebuild from the reply.
     */
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // The deleted id goes out to other receivers in the "order_address_del"
                    // broadcast before the list is cleared and reloaded.
                    Intent intent = new Intent("order_address_del");
                    intent.putExtra("address_id", address_id);
                    sendBroadcast(intent);
                    initData();
                    loadData();
                    break;
                case 2:
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void delAddress(final String addressId) {
        // The delete request is sent only after the user confirms; address_id is set there, just
        // before posting, so delHandler broadcasts the id that was deleted.
        ConfirmDialog dialog = new ConfirmDialog(this, new Callback() {
            @Override
            public void callbackOk() {
                address_id = addressId;
                post("token=" + Global.token + "&type=deluseraddresslist&address_id=" + addressId, delHandler);
            }

            @Override
            public void callbackCancel() {

            }
        });
        dialog.setTitle("确认删除收货地址码？");
        dialog.setCancelable(false);
        dialog.show();
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.addressList_pcfContent);
        llContent = (LinearLayout) findViewById(R.id.addressList_llContent);
        tvAdd = (TextView) findViewById(R.id.addressList_tvAdd);
        llContent.removeAllViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 comes from AddressEditActivity after a successful save; other results,
        // including a cancelled edit, leave the list as it is.
        if (resultCode == 1) {
            loadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_list);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Type "addrManager" selects management mode; it is set before loadData so that rows built
        // from the reply see the right mode.
        if (intent.hasExtra("type") && intent.getStringExtra("type").equals("addrManager")) {
            isAddrManager = true;
        }
        // initView must come before initListener, loadData and init, since they all use the views
        // it looks up.
        initView();
        initListener();
        loadData();
        init();
    }

    private void init() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Waits 1000 ms, then skips the reload if the activity is finishing; otherwise it
                // clears the rows, ends the pull animation and requests the list again.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (llContent != null) {
                            llContent.removeAllViews();
                        }
                        initData();
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Leaves to the library's default check whether the content may be pulled down to
                // start a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Only clears the rows; callers pair it with loadData to repopulate.
     */
    private void initData() {
        llContent.removeAllViews();
    }

    private void initListener() {
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddressListActivity.this, AddressEditActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void loadData() {
        // The token is read from Global on each call; replies arrive in handler, with what 1
        // carrying the address JSON and what 2 a message that is shown.
        post("type=useraddresslist&token=" + Global.token, handler);
    }
}
