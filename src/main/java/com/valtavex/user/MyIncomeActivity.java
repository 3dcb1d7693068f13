/*
 * Shows the user's earnings summary and links to the income-detail and bank-card screens. onCreate
 * makes the status bar transparent and lets the layout extend beneath it. It then finds the views,
 * attaches the click listeners and requests the data through postV2 with handler. The handler
 * parses the JSON reply and fills in each figure whose key is present. It maps the error codes to
 * messages and clears the stored login data on code 40000. onClick is shared by the back arrow and
 * the two navigation rows, dispatching on the view id.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class MyIncomeActivity extends BaseActivity implements View.OnClickListener{
    private ImageView imgBack;//返回

    private TextView tvBalance;//账户余额

    private TextView tvMyIncome;//我的收益

    private TextView tvPreMonthEarn;//上月结算

    private TextView tvThisMonthEarn;//本月预计

    private RelativeLayout rlIncomeDetail;//收益明细

    private TextView tvPreMonthEarnForecast;//上月预计结算

    private TextView tvTodayForecast;//今日预估

    private TextView tvYesForecast;//昨日预估

    private RelativeLayout rlBankList;//银行卡列表

    private TextView tvTodayTime;//今日付款笔数

    private TextView tvTodayEarn;//今日结算

    private TextView tvYesCount;//昨日付款笔数

    private TextView tvYesEarn;//昨日结算

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate and setContentView, so they are in place
        // when the layout is first drawn.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int version = Build.VERSION.SDK_INT;
        //5.0以上修改状态栏
        if (version >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        //6.0以上 布局延伸到状态栏下
        if (version >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_income);

        // initView must run before initListener and loadData. The listeners attach to the fields
        // it fills, and the handler writes into those same views.
        initView();
        initListener();
        loadData();
    }

    private void initListener() {
        rlIncomeDetail.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        rlBankList.setOnClickListener(this);
    }

    private void initView() {
        imgBack = findViewById(R.id.myIncome_imgBack);
        tvBalance = findViewById(R.id.myIncome_tvBalance);
        tvMyIncome = findViewById(R.id.myIncome_tvMyIncome);
        tvPreMonthEarn = findViewById(R.id.myIncome_tvPreMonthEarn);
        tvThisMonthEarn = findViewById(R.id.myIncome_tvThisMonthEarn);
        rlIncomeDetail = findViewById(R.id.myIncome_rlIncomeDetail);
        tvPreMonthEarnForecast = findViewById(R.id.myIncome_tvPreMonthEarnForecast);
        tvTodayForecast = findViewById(R.id.myIncome_tvTodayForecast);
        tvYesForecast = findViewById(R.id.myIncome_tvYesForecast);
        rlBankList = findViewById(R.id.myIncome_rlBankList);
        tvTodayTime = findViewById(R.id.myIncome_tvTodayTime);
        tvTodayEarn = findViewById(R.id.myIncome_tvTodayEarn);
        tvYesCount = findViewById(R.id.myIncome_tvYesCount);
        tvYesEarn = findViewById(R.id.myIncome_tvYesEarn);
    }

    private void loadData() {
        // Uses the v2 endpoint path with the token as the only parameter. The reply comes back to
        // handler below.
        postV2("type=mineEarning&token="+Global.token,"v2/Index/controller/PioneerGift",handler);
    }

    @Override
    public void onClick(View v) {
        // One Intent serves every click; the back case finishes the activity without using it.
        Intent intent = new Intent();
        switch (v.getId()) {
            // The case labels use R.id constants, which must be compile-time constants in this
            // module for the switch to compile.
            case R.id.myIncome_imgBack://返回
                finish();
                break;
            case R.id.myIncome_rlIncomeDetail://收益明细
                intent.setClass(this,IncomeDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.myIncome_rlBankList://银行卡列表
                intent.setClass(this,BankListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Each key is optional, and a missing key leaves that view showing its layout
                    // text. Values are shown as the server sent them, prefixed with "¥". For
                    // example, balance "12.50" becomes "账户余额(元):¥12.50".
                    Map<String,Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("allEarning")) {
                        tvMyIncome.setText("¥" + map.get("allEarning").toString());
                    }
                    if (map.containsKey("balance")) {
                        tvBalance.setText("账户余额(元):¥" + map.get("balance").toString());
                    }
                    if (map.containsKey("LMsettlement")) {
                        tvPreMonthEarn.setText("¥" + map.get("LMsettlement").toString());
                    }
                    if (map.containsKey("TMestimate")) {
                        tvThisMonthEarn.setText("¥" + map.get("TMestimate").toString());
                    }
                    if (map.containsKey("LMestimate")) {
                        tvPreMonthEarnForecast.setText("¥" + map.get("LMestimate").toString());
                    }
                    if (map.containsKey("todayPaidCount")) {
                        // Payment counts are plain numbers, so no currency sign is added.
                        tvTodayTime.setText(map.get("todayPaidCount").toString());
                    }
                    if (map.containsKey("todayEstimate")) {
                        tvTodayForecast.setText("¥" + map.get("todayEstimate").toString());
                    }
                    if (map.containsKey("todaySettlement")) {
                        tvTodayEarn.setText("¥" + map.get("todaySettlement").toString());
                    }
                    if (map.containsKey("yesterdayPaidCount")) {
                        tvYesCount.setText(map.get("yesterdayPaidCount").toString());
                    }
                    if (map.containsKey("yesterdayEstimate")) {
                        tvYesForecast.setText("¥" + map.get("yesterdayEstimate").toString());
                    }
                    if (map.containsKey("yesterdaySettlement")) {
                        tvYesEarn.setText("¥" + map.get("yesterdaySettlement").toString());
                    }
                    break;
                case 2:
                    // The error payload is matched as a string code.
                    switch (msg.obj.toString()) {
                        // Code 40000 means the login has expired. DataUtil.clearData clears the
                        // stored login data, so the user has to sign in again.
                        case "40000":
                            Toast.makeText(MyIncomeActivity.this,"登录失效，请重新登录",Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(MyIncomeActivity.this);
                            break;
                        case "40001":
                            Toast.makeText(MyIncomeActivity.this,"参数错误",Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            // Any other error text is shown unchanged.
                            Toast.makeText(MyIncomeActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
