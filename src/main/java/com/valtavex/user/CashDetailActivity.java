package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.JsonUtil;

import java.util.Map;

/**
 * 提现详情
 */
public class CashDetailActivity extends BaseActivity {

    private TextView tvMoney, tvName, tvState, tvSubmitTime, tvReachTime, tvBank, tvBankNumber,
            tvOrderNumber, tvReturnReason, tvMoney2, tvReachState;
    private RelativeLayout rlReach;

    /**
     * Must be set before initView, which writes it into tvOrderNumber.
     */
    private String cash_id = "";

    private void initView() {
        tvMoney = (TextView) findViewById(R.id.cashDetail_tvMoney);
        tvName = (TextView) findViewById(R.id.cashDetail_tvName);
        tvState = (TextView) findViewById(R.id.cashDetail_tvState);
        tvSubmitTime = (TextView) findViewById(R.id.cashDetail_tvSubmitTime);
        tvReachTime = (TextView) findViewById(R.id.cashDetail_tvReachTime);
        tvBank = (TextView) findViewById(R.id.cashDetail_tvBank);
        tvBankNumber = (TextView) findViewById(R.id.cashDetail_tvBankNumber);
        tvOrderNumber = (TextView) findViewById(R.id.cashDetail_tvOrderNumber);
        tvReturnReason = (TextView) findViewById(R.id.cashDetail_tvReturnReason);
        tvMoney2 = (TextView) findViewById(R.id.cashDetail_tvMoney2);
        tvReachState = (TextView) findViewById(R.id.cashDetail_tvReachState);

        rlReach = (RelativeLayout) findViewById(R.id.cashDetail_rlReach);
        tvOrderNumber.setText(cash_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cash_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Finishes and returns, so no view is initialised and nothing is requested.
        if (!intent.hasExtra("cash_id")) {
            Toast.makeText(CashDetailActivity.this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cash_id = intent.getStringExtra("cash_id");
        initView();
        loadData();
    }

    private void loadData() {
        postV2("type=withDrawCashLogDetail" +
                "&token=" + Global.token  +
                "&logID=" + cash_id, "v2/Index/controller/PioneerGift", handler);
    }

    /**
     * On what 1, the reply is parsed into a map whose keys are all optional. A missing key leaves
     * that view as the layout defines it. On what 2, the reply text is shown as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("withdrawcash")) {
                        // One amount value fills both amount views.
                        tvMoney.setText("¥" + map.get("withdrawcash").toString());
                        tvMoney2.setText("¥" + map.get("withdrawcash").toString());
                    }
                    if (map.containsKey("bank"))
                        tvBank.setText(map.get("bank").toString());
                    if (map.containsKey("bank_card"))
                        tvBankNumber.setText(map.get("bank_card").toString());
                    if (map.containsKey("bank_owner"))
                        tvName.setText(map.get("bank_owner").toString());
                    if (map.containsKey("apply_time"))
                        tvSubmitTime.setText(map.get("apply_time").toString());
                    // For example, descField "" hides the arrival row. A non-empty descField is
                    // shown with time in that row, if time is present. Without a descField key,
                    // the row keeps its layout visibility.
                    if (map.containsKey("descField")) {
                        if (map.get("descField").toString().equals("")) {
                            rlReach.setVisibility(View.GONE);
                        } else {
                            tvReachState.setText(map.get("descField").toString());
                            if (map.containsKey("time"))
                                tvReachTime.setText(map.get("time").toString());
                        }
                    }
                    if (map.containsKey("stmt"))
                        tvState.setText(map.get("stmt").toString());
                    if (map.containsKey("check_cause"))
                        tvReturnReason.setText(map.get("check_cause").toString());
                    break;
                case 2:
                    Toast.makeText(CashDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
