/*
 * Shows the user's saved bank cards as rows built by hand inside a LinearLayout, and lets the user
 * delete one or open BankAddActivity to add one. loadData posts a list request whose reply reaches
 * handler, which clears the rows and rebuilds them all. A confirmed delete posts to delHandler,
 * which reloads on success. Pull-to-refresh, the add screen's broadcast and a successful delete
 * all set page to 1, clear the rows and call loadData. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

/**
 * 银行卡列表
 */
public class BankListActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgBack;
    private ImageView imgAdd;
    /**
     * Container for the card rows; each response replaces its children.
     */
    private LinearLayout llList;
    /**
     * Pull-to-refresh wrapper around the list; initRefresh sets its handler.
     */
    private PtrClassicFrameLayout pcfContent;
    /**
     * Fired by the add screen after a card is saved. It restarts from page 1 and clears the rows
     * first; the list handler also replaces the rows with each full response.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            page =  1;
            llList.removeAllViews();
            loadData();
        }
    };

    /**
     * Handles the list reply: for what 1, obj holds JSON text that JsonUtil.GetMapList turns into
     * one map per card, and each map becomes one inflated row. For what 2, the message is shown as
     * a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    //成功
                    llList.removeAllViews();
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    for (int i = 0; i < list.size(); i++) {
                        final Map<String, Object> map = list.get(i);
                        View itemView = View.inflate(BankListActivity.this, R.layout.layout_bank_list_item, null);
                        TextView tvBankName = itemView.findViewById(R.id.bankItem_tvBankName);
                        TextView tvBankSub = itemView.findViewById(R.id.bankItem_tvBankSub);
                        TextView tvCard = itemView.findViewById(R.id.bankItem_tvCard);
                        RelativeLayout rlItem = itemView.findViewById(R.id.bankItem_rlItem);
                        ImageView imgDel = itemView.findViewById(R.id.bankItem_imgDel);
                        if (map.containsKey("bank_name")) {
                            String bankName = map.get("bank_name").toString();
                            tvBankName.setText(bankName);
                            // The first keyword group that matches, in the order written, decides
                            // the gradient. A name containing only "平安" gets the second group's
                            // gradient, and a name that matches no keyword gets the last, default
                            // one.
                            if (bankName.indexOf("农业银行") != -1 || bankName.indexOf("农行") != -1 || bankName.indexOf("光大") != -1 || bankName.indexOf("民生") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_058eb2_to_00b5a6);
                            } else if (bankName.indexOf("中国银行") != -1 || bankName.indexOf("中行") != -1 || bankName.indexOf("平安") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_ff8671_to_ff5061);
                            } else if (bankName.indexOf("建设") != -1 || bankName.indexOf("建行") != -1 || bankName.indexOf("农商") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_5a9ad7_to_3f69bd);
                            } else if (bankName.indexOf("交通") != -1 || bankName.indexOf("交行") != -1 || bankName.indexOf("兴业") != -1 || bankName.indexOf("中信") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_0473c4_to_024d91);
                            } else if (bankName.indexOf("华夏") != -1 || bankName.indexOf("华行") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_f8bf28_to_b84708);
                            } else if (bankName.indexOf("工商") != -1 || bankName.indexOf("工行") != -1 || bankName.indexOf("浦发") != -1 || bankName.indexOf("招商") != -1 || bankName.indexOf("招行") != -1 || bankName.indexOf("广发") != -1) {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_dfc661_to_c19b50);
                            } else {
                                rlItem.setBackgroundResource(R.drawable.shape_r5_g0_b07cd9_to_557dd5);
                            }
                        }

                        // Every key is optional; when a key is missing, the matching view keeps
                        // the text from the layout.
                        if (map.containsKey("bank_branches")) {
                            tvBankSub.setText(map.get("bank_branches").toString());
                        }

                        // Deletion is wired only when the card has both an id and a number;
                        // otherwise the row shows no number and its delete icon does nothing.
                        if (map.containsKey("id") && map.containsKey("bank_card")) {

                            tvCard.setText(map.get("bank_card").toString());
                            // Keeps the last four characters for the confirmation text, e.g.
                            // "1234567890123456" gives "3456".
                            String tail = map.get("bank_card").toString().substring(map.get("bank_card").toString().length() - 4, map.get("bank_card").toString().length());

                            // The card id is kept on the icon's tag and read back when the user
                            // confirms, so each row deletes its own card.
                            imgDel.setTag(map.get("id").toString());
                            imgDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only confirming sends deleteBankInfo; cancelling does
                                    // nothing and leaves the list as it is.
                                    ConfirmDialog dialog = new ConfirmDialog(BankListActivity.this, new com.valtavex.user.callbacks.Callback() {
                                        @Override
                                        public void callbackCancel() {

                                        }

                                        @Override
                                        public void callbackOk() {


                                            postV2("type=deleteBankInfo&token=" + Global.token +
                                                    "&cardID=" + imgDel.getTag().toString(), "v2/Index/controller/PioneerGift", delHandler);
                                        }
                                    });
                                    dialog.setContext("确定要删除(尾数" + tail + ")银行卡?");
                                    // Turning off cancel means the dialog closes only through one
                                    // of its buttons.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });
                        }


                        llList.addView(itemView);
                    }
                    break;
                case 2:
                    Toast.makeText(BankListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Handles the delete reply: success shows a toast and reloads from page 1, and failure shows
     * the server message.
     */
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    //成功
                    Toast.makeText(BankListActivity.this, "操作成功",
                            Toast.LENGTH_SHORT).show();
                    page =  1;
                    llList.removeAllViews();
                    loadData();
                    break;
                case 2:
                    Toast.makeText(BankListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    private void initListener() {
        imgBack.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
    }

    private void initView() {
        pcfContent = findViewById(R.id.bankList_pcfContent);
        imgBack = findViewById(R.id.bankList_imgBack);
        imgAdd = findViewById(R.id.bankList_imgAdd);
        llList = findViewById(R.id.bankList_llList);
        // Clears any rows that the layout holds so the list starts empty before the first load.
        llList.removeAllViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bankList_imgBack:
                finish();
                break;
            // Opens the add screen on top of this one; when a card is saved, the broadcast makes
            // this screen reload.
            case R.id.bankList_imgAdd:
                Intent intent = new Intent();
                intent.setClass(BankListActivity.this, BankAddActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes the status bar transparent and draws content under it. The light status bar flag
        // is set only on API 23 and above, because that is where it was added.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  // 透明状态栏
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_list);
        initView();
        initListener();
        // The first load starts after the views and listeners exist. The receiver is registered
        // last and matches the action that BankAddActivity broadcasts.
        loadData();
        initRefresh();
        registerReceiver(br, new IntentFilter("bank_add_success"));



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // ignored here so that destruction always completes.
        try {
            unregisterReceiver(br);
        } catch (Exception ex) {

        }
    }

    /**
     * After a pull, the handler waits one second, then clears the rows and reloads. The refresh
     * header closes as soon as the request is posted, without waiting for the reply.
     */
    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        llList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // A pull starts a refresh only when the library's default check says the content
                // can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }
        });
    }


    /**
     * Asks for the card list with the user's token; page is not part of this request, so each
     * reply stands for the whole list that handler rebuilds.
     */
    private void loadData() {
        postV2("type=withDrawCashCardList&token=" + Global.token, "v2/Index/controller/PioneerGift", handler);
    }
}
