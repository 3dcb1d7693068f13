/*
 * Shows a creator's order details as four swipeable pages, one OrderListSKFragment per query type:
 * all, payed, finish and abate, in that order. onCreate sets the public stamp first, then finds
 * views, wires clicks and builds the pager, so stamp already has a value when the fragments are
 * created. Tab taps move the pager, and the pager callbacks slide the underline and recolour the
 * tabs, so both stay in step whether the user taps or swipes. Picking a year and month replaces
 * stamp and sends an order_time_up broadcast.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.OrderListSKFragment;
import com.valtavex.user.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 创客订单明细：全部、已付款、已完成、已失效四页OrderListSKFragment，按qType区分
 */
public class OrderListSKActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgDate;
    private TextView tvNavAll, tvNavPayed, tvNavFinish, tvNavAbate;
    private ViewPager viewPager;
    private View vline;
    /**
     * Quarter of the screen width in pixels, used both as the underline's width and as the
     * distance it moves per page.
     */
    private int mWidth1_4;
    /**
     * 查询起始时间戳，由fragment读取；没有stamp参数时为本月1日
     */
    public String stamp = "";

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.skOrder_imgBack);
        imgDate = (ImageView) findViewById(R.id.skOrder_imgDate);
        tvNavAll = (TextView) findViewById(R.id.skOrder_tvNavAll);
        tvNavPayed = (TextView) findViewById(R.id.skOrder_tvNavPayed);
        tvNavFinish = (TextView) findViewById(R.id.skOrder_tvNavFinish);
        tvNavAbate = (TextView) findViewById(R.id.skOrder_tvNavAbate);
        viewPager = (ViewPager) findViewById(R.id.skOrder_viewPager);
        vline = findViewById(R.id.skOrder_vline);
        // The underline is sized to one of four equal tab slots; for example, a 1080 px wide
        // screen gives 270 px.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth1_4 = dm.widthPixels / 4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vline.getLayoutParams();
        lp.width = mWidth1_4;
        vline.setLayoutParams(lp);
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
        imgDate.setOnClickListener(this);
        tvNavAll.setOnClickListener(this);
        tvNavPayed.setOnClickListener(this);
        tvNavFinish.setOnClickListener(this);
        tvNavAbate.setOnClickListener(this);
    }

    private void initViewPager() {
        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of these query types fixes each page's index, which must match the tab order
        // used in onClick and onPageSelected.
        for (String qType : new String[]{"all", "payed", "finish", "abate"}) {
            OrderListSKFragment fragment = new OrderListSKFragment();
            Bundle bundle = new Bundle();
            bundle.putString("qType", qType);
            fragment.setArguments(bundle);
            adapter.addFragment(fragment);
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skOrder_imgBack:
                finish();
                break;
            case R.id.skOrder_tvNavAll:
                viewPager.setCurrentItem(0);
                break;
            case R.id.skOrder_tvNavPayed:
                viewPager.setCurrentItem(1);
                break;
            case R.id.skOrder_tvNavFinish:
                viewPager.setCurrentItem(2);
                break;
            case R.id.skOrder_tvNavAbate:
                viewPager.setCurrentItem(3);
                break;
            case R.id.skOrder_imgDate:
                // The year-month picker is limited to January 2019 through December 2029 and opens
                // at January 2019, not at the current stamp.
                cn.addapp.pickers.picker.DatePicker picker = new cn.addapp.pickers.picker.DatePicker(this, 1);
                picker.setGravity(80);
                picker.setRangeStart(2019, 1);
                picker.setRangeEnd(2029, 12, 1);
                picker.setSelectedItem(2019, 1);
                picker.setWeightEnable(true);
                picker.setOnDatePickListener(new cn.addapp.pickers.picker.DatePicker.OnYearMonthPickListener() {
                    @Override
                    public void onDatePicked(String year, String month) {
                        // The pattern holds only digits, dashes, colons and a space, none of which
                        // are pattern letters, so formatting returns that text unchanged and the
                        // current time is ignored. For example, year 2021 and month 03 give
                        // 2021-03-01 00:00:00, which TimeUtil.dateToStamp turns into the new
                        // stamp.
                        stamp = TimeUtil.dateToStamp(new SimpleDateFormat(year + "-" + month + "-01 00:00:00").format(new Date(System.currentTimeMillis())));
                        // Sent only after stamp is updated, so anything reacting to the broadcast
                        // reads the new value.
                        sendBroadcast(new Intent("order_time_up"));
                    }
                });
                picker.show();
                break;
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vline.getLayoutParams();
            // Slides the underline with the finger by multiplying position plus offset by a
            // quarter width; for example, 270 px slots, position 1 and offset 0.5 give a left
            // margin of 405.
            lp.leftMargin = (int) (mWidth1_4 * (arg0 + arg1));
            vline.setLayoutParams(lp);
        }

        @Override
        public void onPageSelected(int arg0) {
            // The array order must match the page order so that tabs[arg0] is the selected page's
            // tab; all four tabs turn grey before the selected one turns red.
            TextView[] tabs = {tvNavAll, tvNavPayed, tvNavFinish, tvNavAbate};
            for (TextView tab : tabs) {
                tab.setTextColor(Color.parseColor("#2f2f2f"));
            }
            tabs[arg0].setTextColor(Color.parseColor("#f62d2d"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_sk);
        Intent intent = getIntent();
        // Set before initView and initViewPager, so stamp already holds its starting value when
        // the fragments are created.
        stamp = intent.hasExtra("stamp") ? intent.getStringExtra("stamp") : TimeUtil.getMonthFirstTimeStamp();
        initView();
        initListener();
        initViewPager();
    }
}
