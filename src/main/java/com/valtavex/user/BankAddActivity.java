/*
 * Collects the details of a new bank card, checks that each field is filled, and posts them with
 * the user's token through postV2; the reply comes back on handler, which on success broadcasts
 * "bank_add_success" and closes the screen. Sending an SMS code is a separate request through
 * post, answered on smsHandler. A tap on send also starts a background thread that counts
 * COUNT_DOWN down once a second through UI-thread updates to the button label, then resets it.
 * cardLocation is only filled by the address picker, and onSubmit checks the area label to confirm
 * that a pick took place. onCreate must run initView before initListener, because the listeners
 * are attached to the views that initView finds.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.valtavex.user.picker.AddressPickTask;
import com.valtavex.user.util.DataUtil;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 添加银行卡
 */
public class BankAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Form inputs that onSubmit reads as plain strings; only the area is chosen through a picker
     * instead of typed.
     */
    private EditText etUser, etBankNumber, etBank, etBankSub, etPhone, etCheckCode, etIdentityCard;
    private TextView tvSubmit, tvSend, tvArea;
    /**
     * Clear icons; onClick empties the one field paired with each icon and leaves the others
     * untouched.
     */
    private ImageView imgUserClear, imgNumberClear, imgBankClear, imgBankSubClear, imgIdcardClear, imgPhoneClear;
    /**
     * Seconds left before a new SMS code may be requested. It is volatile because the countdown
     * thread reads it in its loop while UI-thread runnables decrement and reset it. It starts at
     * 60 and goes back to 60 when a countdown ends, so each send gets a full minute.
     */
    private volatile int COUNT_DOWN = 60;
    /**
     * Province, city and county names joined by commas, e.g. picking A, B, C gives "A,B,C"; it
     * stays empty until the user picks an area and is sent as cardLocation.
     */
    private String cardLocation = "";

    /**
     * Handles the SMS code reply whatever its what value: it hides the progress indicator and
     * shows the text the request code put in msg.obj.
     */
    Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            Toast.makeText(BankAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles the card creation reply: what 1 means success, what 2 carries a server code or
     * message in obj, and any other value only hides the progress indicator.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    //成功
                    sendBroadcast(new Intent("bank_add_success"));
                    finish();
                    break;
                case 2:
                    // Known server codes map to fixed messages; any other value is shown
                    // unchanged, so the server's own error text reaches the user.
                    switch (msg.obj.toString()) {
                        case "40000":
                            //Token过期或错误
                            Toast.makeText(BankAddActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            // The toast is shown before the stored login data is cleared, so the
                            // user sees why the session ended.
                            DataUtil.clearData(BankAddActivity.this);
                            break;
                        case "40001":
                            //参数错误
                            Toast.makeText(BankAddActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40201":
                            Toast.makeText(BankAddActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            //一般错误
                            Toast.makeText(BankAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    break;
            }
        }
    };


    /**
     * Opens the province/city/county picker; the callback either reports a failed data load or
     * stores the chosen area.
     */
    private void addressPick() {
        AddressPickTask task = new AddressPickTask(this);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                Toast.makeText(BankAddActivity.this, "数据初始化失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // The server value uses commas and the label does not, e.g. A, B, C gives
                // cardLocation "A,B,C" and the label "ABC". The new label no longer holds the
                // prompt text, which lets onSubmit pass its area check.
                BankAddActivity.this.cardLocation = province.getAreaName() + "," + city.getAreaName() + ","  + county.getAreaName();
                BankAddActivity.this.tvArea.setText(province.getAreaName() + city.getAreaName() + county.getAreaName());
            }
        });
        // Runs the task with two fixed place names as its arguments.
        task.execute("广东", "佛山");
    }

    /**
     * Sends every clickable view to onClick. It must run after initView, because calling
     * setOnClickListener on a view field that is still null throws.
     */
    private void initListener() {
        tvSubmit.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        imgUserClear.setOnClickListener(this);
        imgNumberClear.setOnClickListener(this);
        imgBankClear.setOnClickListener(this);
        imgBankSubClear.setOnClickListener(this);
        imgIdcardClear.setOnClickListener(this);
        imgPhoneClear.setOnClickListener(this);
    }

    private void initView() {
        imgUserClear = findViewById(R.id.bankAdd_imgUserClear);
        imgNumberClear = findViewById(R.id.bankAdd_imgNumberClear);
        imgBankSubClear = findViewById(R.id.bankAdd_imgBankSubClear);
        imgBankClear = findViewById(R.id.bankAdd_imgBankClear);
        imgIdcardClear = findViewById(R.id.bankAdd_imgIdcardClear);
        imgPhoneClear = findViewById(R.id.bankAdd_imgPhoneClear);
        etBankNumber = findViewById(R.id.bankAdd_etBankNumber);
        tvSubmit = findViewById(R.id.bankAdd_tvSubmit);
        tvSend = findViewById(R.id.bankAdd_tvSend);
        etUser = findViewById(R.id.bankAdd_etUser);
        etBank = findViewById(R.id.bankAdd_etBank);
        etBankSub = findViewById(R.id.bankAdd_etBankSub);
        etPhone = findViewById(R.id.bankAdd_etPhone);
        etCheckCode = findViewById(R.id.bankAdd_etCheckCode);
        etIdentityCard = findViewById(R.id.bankAdd_etIdentityCard);
        tvArea = findViewById(R.id.bankAdd_tvArea);
    }

    /**
     * Checks the fields in a fixed order and returns at the first empty one, so one tap shows at
     * most one toast. Only emptiness is checked, not format; once every check passes, the card is
     * posted and the reply arrives on handler.
     */
    private void onSubmit() {
        //提交
        if (etUser.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "持卡人不能留空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etBankNumber.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "银行卡号不能留空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The area is checked by its label text, because no input field holds it: while the label
        // still shows the prompt word, no pick has replaced it.
        if (tvArea.getText().toString().contains("选择")) {
            Toast.makeText(BankAddActivity.this, "请选择开户省市", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etBank.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "开户银行不能留空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etBankSub.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "开户支行不能留空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etIdentityCard.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "身份证号不能留空", Toast.LENGTH_SHORT).show();
            return;
        }

        String identityCard = etIdentityCard.getText().toString();
        if (etPhone.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "手机号码不能留空", Toast.LENGTH_SHORT).show();
            return;
        }


        if (etCheckCode.getText().toString().equals("")) {
            Toast.makeText(BankAddActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The form body is built from key=value pairs joined by "&"; type names the operation, and
        // the same endpoint path serves BankListActivity's list and delete calls.
        postV2("type=createBankInfo&cardOwner=" + etUser.getText().toString() +
                "&cardNumb=" + etBankNumber.getText().toString() +
                "&bankName=" + etBank.getText().toString() +
                "&bankBranches=" + etBankSub.getText().toString() +
                "&mobileNumb=" + etPhone.getText().toString() +
                "&authCode=" + etCheckCode.getText().toString() +
                "&token=" + Global.token +
                "&identityCard=" + identityCard +
                "&cardLocation=" + cardLocation
                , "v2/Index/controller/PioneerGift", handler);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: submit validates and posts, the area label opens the picker, each
        // clear icon empties its own field, and tvSend requests an SMS code.
        switch (v.getId()) {
            case R.id.bankAdd_tvSubmit:
                onSubmit();
                break;
            case R.id.bankAdd_tvArea:
                addressPick();
                break;
            case R.id.bankAdd_imgUserClear:
                etUser.setText("");
                break;
            case R.id.bankAdd_imgNumberClear:
                etBankNumber.setText("");
                break;
            case R.id.bankAdd_imgBankClear:
                etBank.setText("");
                break;
            case R.id.bankAdd_imgBankSubClear:
                etBankSub.setText("");
                break;
            case R.id.bankAdd_imgIdcardClear:
                etIdentityCard.setText("");
                break;
            case R.id.bankAdd_imgPhoneClear:
                etPhone.setText("");
                break;
            case R.id.bankAdd_tvSend:
                //发验证码
                if (etPhone.getText().toString().equals("")) {
                    Toast.makeText(BankAddActivity.this, "手机号码不能留空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // During a countdown the label begins with the resend prefix, so extra taps return
                // here. The label set after the reset does not contain that prefix, so sending
                // works again.
                if (tvSend.getText().toString().contains("重发")) {
                    return;
                }
                // The code request names createBankInfo as its purpose; the countdown below starts
                // at once without waiting for the reply.
                post("type=smscode&tp=createBankInfo&newmobile=" + etPhone.getText().toString(), smsHandler);

                //倒计时
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (COUNT_DOWN > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvSend.setEnabled(false);
                                    tvSend.setText("重发(" + COUNT_DOWN + ")");
                                    tvSend.setTextColor(Color.parseColor("#161616"));
                                    COUNT_DOWN--;

                                }
                            });

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                CrashReport.postCatchedException(e);
                            }

                        }
                        // Once the loop ends, this puts the counter back to 60, restores the white
                        // text and enables the button again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                COUNT_DOWN = 60;
                                tvSend.setTextColor(Color.parseColor("#FFFFFF"));
                                tvSend.setEnabled(true);
                                tvSend.setText("重新发送");

                            }
                        });

                    }
                }).start();


                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the layout first so that the lookups in initView find the form views.
        setContentView(R.layout.activity_bank_add);
        super.onCreate(savedInstanceState);
        initView();
        initListener();

    }
}
