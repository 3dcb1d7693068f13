/*
 * Drives the tab header of an order list with four tabs and one sliding underline. initView makes
 * the underline a quarter of the screen wide and selects the starting tab from the optional
 * "state" extra. setDrawBottom moves the underline by setting its left margin and recolors the tab
 * texts. onClick maps each tab to its index 0–3 and calls setDrawBottom.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CrowdFundingOrderActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvAll,tvPayed,tvNotPay, tvRefunded;
    private View vline;
    /**
     * state defaults to 0, the first tab, when no extra is given. mWidth1_4 is filled in initView
     * and must be set before setDrawBottom uses it.
     */
    private int state=0,mWidth1_4;

    private void initListener() {
        tvAll.setOnClickListener(this);
        tvPayed.setOnClickListener(this);
        tvNotPay.setOnClickListener(this);
        tvRefunded.setOnClickListener(this);
    }

    private void initView() {
        tvAll=(TextView) findViewById(R.id.crowdFunding_tvAll);
        tvPayed=(TextView) findViewById(R.id.crowdFunding_tvPayed);
        tvNotPay=(TextView) findViewById(R.id.crowdFunding_tvNotPay);
        tvRefunded=(TextView) findViewById(R.id.crowdFunding_tvRefunded);
        vline = findViewById(R.id.crowdOrderList_vline);
        Intent intent=getIntent();
        if(intent!=null&&intent.hasExtra("state")){
            // Read as an int extra with 0 as the fallback, so the sender must put an int, not a
            // string.
            state=intent.getIntExtra("state",0);
        }
        //获取屏幕宽度
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        ViewGroup.LayoutParams layoutParams = vline.getLayoutParams();
        // Integer division, for example 1080 px gives 270 px per tab. On a 1082 px screen it is
        // still 270, and the 2 leftover pixels sit at the right edge.
        mWidth1_4 = dm.widthPixels / 4;
        layoutParams.width = mWidth1_4;//更改viewline宽度
        vline.setLayoutParams(layoutParams);
        // Must follow the width calculation above, or every margin would be computed from 0 and
        // the line would stay at the left.
        setDrawBottom(state);
    }

    private void setDrawBottom(int i) {
        // The cast requires vline's parent to be a LinearLayout, because leftMargin is only on
        // margin-aware params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vline.getLayoutParams();
        // Offset equals index times tab width, for example tab 2 at 270 px starts at 540 px, under
        // the third tab.
        layoutParams.leftMargin = mWidth1_4*i;
        vline.setLayoutParams(layoutParams);
        // An index outside 0–3 still moves the line by its margin but leaves every text color
        // unchanged.
        if(i==0){//全部
            tvAll.setTextColor(getResources().getColor(R.color.c46cc8b));
            tvPayed.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvNotPay.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvRefunded.setTextColor(getResources().getColor(R.color.c7c7c7c));
        }else if(i==1){//已付款
            tvPayed.setTextColor(getResources().getColor(R.color.c46cc8b));
            tvAll.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvNotPay.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvRefunded.setTextColor(getResources().getColor(R.color.c7c7c7c));
        }else if(i==2){//待付款
            tvNotPay.setTextColor(getResources().getColor(R.color.c46cc8b));
            tvAll.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvPayed.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvRefunded.setTextColor(getResources().getColor(R.color.c7c7c7c));
        }else if(i==3){//已退款
            tvRefunded.setTextColor(getResources().getColor(R.color.c46cc8b));
            tvAll.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvPayed.setTextColor(getResources().getColor(R.color.c7c7c7c));
            tvNotPay.setTextColor(getResources().getColor(R.color.c7c7c7c));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The indices passed here must match each tab's position in the layout, or the underline
        // lands under the wrong tab.
        switch (view.getId()){
            case R.id.crowdFunding_tvAll:
                setDrawBottom(0);
                break;
            case R.id.crowdFunding_tvPayed:
                setDrawBottom(1);
                break;
            case R.id.crowdFunding_tvNotPay:
                setDrawBottom(2);
                break;
            case R.id.crowdFunding_tvRefunded:
                setDrawBottom(3);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_crowd_funding_orderlist);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }
}
