/*
 * Withdrawal screen. It takes the withdrawable amount from the launching intent, loads the user's
 * bank cards into banklist and shows the first one. The user can switch cards through a wheel
 * picker, request an SMS code for the card's phone number, and submit an amount with that code.
 * onCreate must run initView before loadData, because the card reply writes into the views that
 * initView looks up. bank_id is shared state that only pick() fills and onSubmit reads, so
 * submitting is refused until a card reply has selected a card. A "bank_add_success" broadcast
 * reloads the card list.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;

import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 提现
 */
public class CashActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvCashDetail, tvAdd, tvBank, tvBankNum, tvChoose, tvBankSub;
    private TextView tvName, tvPhone, tvCashable, tvSubmit, tvSMS;
    private EditText etCash, etCode;

    /**
     * Cards from the withDrawCashCardList reply. Picker entries are built only from cards that
     * have both bank_card and bank_name, and the chosen entry is mapped back to its banklist index for pick().
     */
    private List<Map<String, Object>> banklist = new ArrayList<>();
    //可提现金额
    private String money = "0";
    /**
     * Card id sent as cardID on submit. It stays empty until pick() reads an id from a card map,
     * and while it is empty onSubmit stops at its first check.
     */
    private String bank_id = "";
    /**
     * All five clickable views share this activity as their listener, and onClick dispatches on
     * the view id.
     */
    private void initListener() {
        tvCashDetail.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
        tvChoose.setOnClickListener(this);
        tvSMS.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    /**
     * Must run after money has been set from the intent, because it shows that amount and
     * pre-fills the cash field with the whole balance.
     */
    private void initView() {
        tvCashDetail = (TextView) findViewById(R.id.cash_tvCashDetail);
        tvAdd = (TextView) findViewById(R.id.cash_tvAdd);
        tvBank = (TextView) findViewById(R.id.cash_tvBank);
        tvBankNum = (TextView) findViewById(R.id.cash_tvBankNum);
        tvChoose = (TextView) findViewById(R.id.cash_tvChoose);
        tvBankSub = (TextView) findViewById(R.id.cash_tvBankSub);
        tvName = (TextView) findViewById(R.id.cash_tvName);
        tvPhone = (TextView) findViewById(R.id.cash_tvPhone);
        tvCashable = (TextView) findViewById(R.id.cash_tvCashable);
        tvSubmit = (TextView) findViewById(R.id.cash_tvSubmit);
        etCash = (EditText) findViewById(R.id.cash_etCash);
        etCode = (EditText) findViewById(R.id.cash_etCode);
        tvSMS = (TextView) findViewById(R.id.cash_tvSMS);

        tvCashable.setText("¥" + money);
        etCash.setText(money);
        // A balance under 1000 disables submit up front, using the same floor that onSubmit
        // checks. For example, money "850" greys the button out, while "1000" leaves it enabled.
        if (Double.parseDouble(money) < 1000) {
            tvSubmit.setEnabled(false);
            tvSubmit.setBackground(getResources().getDrawable(R.drawable.shape_s4d394d49_r100));
        }
    }

    @Override
    public void onClick(View v) {
        // A fresh Intent is built on every click, but only the two navigation cases use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.cash_tvCashDetail:
                intent.setClass(CashActivity.this, CashListActivity.class);
                startActivity(intent);
                break;
            case R.id.cash_tvAdd:
                intent.setClass(CashActivity.this, BankAddActivity.class);
                startActivity(intent);
                break;
            case R.id.cash_tvChoose:
                showPickerBank();
                break;
            case R.id.cash_tvSubmit:
                onSubmit();
                break;
            case R.id.cash_tvSMS:
                // The code goes to the phone number shown for the selected card, which pick()
                // fills, so this check fails until a card with a mobile entry has been selected.
                if (tvPhone.getText().toString().equals("")) {
                    Toast.makeText(CashActivity.this, "没有手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // While the countdown runs, the label reads 重发(n) and taps are ignored. The final
                // label 重新发送 does not contain the substring 重发, so it passes this check.
                if (tvSMS.getText().toString().contains("重发")) {
                    return;
                }
                // The SMS request and the countdown start together, and the countdown does not
                // wait for the reply on smshandler.
                post("type=smscode&tp=marketerWithDraw&newmobile="
                        + tvPhone.getText().toString(), smshandler);
                runCountDown();
                break;
        }
    }

    /**
     * Checks run in the order card, amount present, 1000 floor, code present. The first failure
     * shows a toast and stops.
     */
    private void onSubmit() {
        if (bank_id.equals("")) {
            Toast.makeText(CashActivity.this, "请先添加银行卡", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etCash.getText().toString().equals("")) {
            Toast.makeText(CashActivity.this, "请填写提现金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // The parsed double is later concatenated into the request, so an entry of 1500 is sent as
        // withDrawCash=1500.0.
        double cash = Double.parseDouble(etCash.getText().toString().trim());
        // Only the lower bound is checked here. An amount above the balance is reported by the
        // server as 40202, which submitHandler shows.
        if (cash < 1000) {
            Toast.makeText(CashActivity.this, "1000起提", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etCode.getText().toString().equals("")) {
            Toast.makeText(CashActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = etCode.getText().toString();
        // The reply goes to submitHandler, which opens the withdrawal list on success.
        postV2("type=withDrawCash" +
                "&token=" + Global.token +
                "&cardID=" + bank_id +
                "&withDrawCash=" + cash +
                "&authCode=" + code, "v2/Index/controller/PioneerGift", submitHandler);
    }

    /**
     * Seconds left on the resend label. Each UI update decrements it, and it is reset to 60 when
     * the loop ends, so the next countdown starts from 60.
     */
    private int COUNT_DOWN = 60;
    /**
     * A background thread posts about one UI update per second. Each update shows the current
     * value before decrementing it, so the label runs from 重发(60) down to 重发(1) before the reset.
     */
    private void runCountDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (COUNT_DOWN > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSMS.setEnabled(false);
                            tvSMS.setText("重发(" + COUNT_DOWN + ")");
                            tvSMS.setTextColor(Color.parseColor("#161616"));
                            COUNT_DOWN--;
                        }
                    });
                    // The one-second sleep spaces out the posts. An interrupt is reported through
                    // Bugly's CrashReport and the loop carries on.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        CrashReport.postCatchedException(e);
                    }
                }
                // After the loop, the reset re-enables the label in red as 重新发送, which the onClick
                // guard lets through for another request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        COUNT_DOWN = 60;
                        tvSMS.setTextColor(Color.parseColor("#fd2626"));
                        tvSMS.setEnabled(true);
                        tvSMS.setText("重新发送");
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when
        // BaseActivity.onCreate runs.
        setContentView(R.layout.activity_cash);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the money extra, the method returns before any view is looked up, wired or
        // loaded, and before the receiver is registered.
        if (!intent.hasExtra("money")) {
            Toast.makeText(CashActivity.this, "参数不全", Toast.LENGTH_SHORT).show();
            return;
        }
        money = intent.getStringExtra("money");
        initView();
        initListener();
        loadData();
        // Registered after the first load. onDestroy unregisters it.
        registerReceiver(br, new IntentFilter("bank_add_success"));
    }

    /**
     * Every matching broadcast re-requests the card list. The reply through handler then reselects
     * the first card.
     */
    BroadcastReceiver br = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The try covers the early-return path in onCreate, where the receiver was never
        // registered. Unregistering an unregistered receiver makes Android throw
        // IllegalArgumentException.
        try {
            unregisterReceiver(br);
        } catch (Exception e) {
        }
    }

    private void loadData() {
        postV2("type=withDrawCashCardList" +
                "&token=" + Global.token, "v2/Index/controller/PioneerGift", handler);
    }

    /**
     * Shows whatever text the reply object carries, whatever its what value.
     */
    Handler smshandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            Toast.makeText(CashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On what 1, it opens the withdrawal list and finishes, so Back does not return to the filled
     * form. On what 2, msg.obj is matched as a status code, and 40000 also calls
     * DataUtil.clearData.
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(CashActivity.this, "提现成功申请", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(CashActivity.this, CashListActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    switch (msg.obj.toString()) {
                        case "40001":
                            Toast.makeText(CashActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40000":
                            Toast.makeText(CashActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(CashActivity.this);
                            break;
                        case "40201":
                            Toast.makeText(CashActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40202":
                            Toast.makeText(CashActivity.this, "提现金额大于可提现金额", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(CashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * On what 1, banklist is replaced by the parsed list and card 0 is selected. An empty list
     * leaves the previously shown card and bank_id as they were.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    banklist = JsonUtil.GetMapList(msg.obj.toString());
                    if (banklist.size() > 0) {
                        pick(0);
                    }
                    break;
                case 2:
                    switch (msg.obj.toString()) {
                        case "40001":
                            Toast.makeText(CashActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40000":
                            Toast.makeText(CashActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(CashActivity.this);
                            break;
                        default:
                            Toast.makeText(CashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Each key is optional. A missing key leaves that view's earlier text, and a map without id
     * keeps the previous bank_id.
     */
    private void pick(int i) {
        Map<String, Object> map = banklist.get(i);
        if (map.containsKey("bank_card"))
            tvBankNum.setText(map.get("bank_card").toString());
        if (map.containsKey("bank_branches"))
            tvBankSub.setText(map.get("bank_branches").toString());
        if (map.containsKey("bank_name"))
            tvBank.setText(map.get("bank_name").toString());
        if (map.containsKey("bank_user_name"))
            tvName.setText(map.get("bank_user_name").toString());
        if (map.containsKey("mobile"))
            tvPhone.setText(map.get("mobile").toString());
        if (map.containsKey("id"))
            bank_id = map.get("id").toString();
    }

    /**
     * Picker labels combine the bank name with the card's last four digits. For example, bank_card
     * "12345678" gives "(5678)".
     */
    private void showPickerBank() {
        if (banklist.size() == 0) {
            Toast.makeText(CashActivity.this, "没有绑定银行卡", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> bank = new ArrayList<>();
        final ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < banklist.size(); i++) {
            if (banklist.get(i).containsKey("bank_card") && banklist.get(i).containsKey("bank_name")) {
                String card = banklist.get(i).get("bank_card").toString();
                positions.add(i);
                bank.add("" + banklist.get(i).get("bank_name").toString()
                        + "(" + card.substring(card.length() - 4, card.length()) + ")");
            }
        }
        SinglePicker picker = new SinglePicker(this, bank);
        picker.setCanLoop(false);
        picker.setWheelModeEnable(true);
        picker.setTextSize(14);
        // The first entry is highlighted on open, even when a later card is currently selected.
        picker.setSelectedIndex(0);

        picker.setItemWidth(360);
        picker.setGravity(80);
        picker.setUnSelectedTextColor(Color.parseColor("#000000"));
        picker.setSelectedTextColor(Color.RED);
        // The picked index is mapped to its banklist position before pick().
        picker.setOnItemPickListener(new OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                pick(positions.get(index));
            }
        });

        picker.show();
    }

}
