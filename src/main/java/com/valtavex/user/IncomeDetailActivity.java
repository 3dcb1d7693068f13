/*
 * Shows income details on two pages of IncomeDetailFragment, one created with status "0" and one
 * with "1". The user switches pages with two tab labels or by swiping, and an underline view
 * follows the scroll. A year-month picker rewrites the public static stamp and broadcasts
 * order_time_up. onCreate resets stamp to the first timestamp of the current month.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.IncomeDetailFragment;
import com.valtavex.user.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomeDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView imgBack, imgDate;
    private TextView tvFinish, tvReturn;
    private ViewPager viewPager;
    private View vline;
    private IncomeDetailFragment f1, f2;
    /**
     * One sixth and one half of the screen width in pixels, computed in initView and used to place
     * the underline.
     */
    private int mWidth1_2, mWidth1_6;
    /**
     * Static and public, written in onCreate and by the date picker, so it holds whatever the most
     * recent writer set.
     */
    public static String stamp = "";

    private void initListener() {
        imgBack.setOnClickListener(this);
        imgDate.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        tvReturn.setOnClickListener(this);
    }

    private void initView() {
        imgBack =(ImageView) findViewById(R.id.incomeDetail_imgBack);
        imgDate =(ImageView) findViewById(R.id.incomeDetail_imgDate);
        tvFinish = (TextView) findViewById(R.id.incomeDetail_tvFinish);
        tvReturn = (TextView) findViewById(R.id.incomeDetail_tvReturn);
        viewPager = (ViewPager) findViewById(R.id.incomeDetail_viewPager);
        vline = (View) findViewById(R.id.incomeDetail_vline);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vline.getLayoutParams();
        // On a 1080 px wide screen the underline is 180 px wide at a left margin of 180. It spans
        // 180 to 360, centred in the first half.
        mWidth1_6 = outMetrics.widthPixels / 6;
        mWidth1_2 = outMetrics.widthPixels / 2;
        lp.width = mWidth1_6;
        lp.leftMargin = mWidth1_6;
        vline.setLayoutParams(lp);
    }

    private void initViewPager() {
        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page order decides which tab each page belongs to: index 0 (status 0) pairs with
        // tvFinish and index 1 (status 1) with tvReturn.
        if (f1 == null) {
            f1 = new IncomeDetailFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putString("status", "0");
            f1.setArguments(bundle1);
            adapter.addFragment(f1);
        }
        if (f2 == null) {
            f2 = new IncomeDetailFragment();
            Bundle bundle2 = new Bundle();
            bundle2.putString("status", "1");
            f2.setArguments(bundle2);
            adapter.addFragment(f2);
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.incomeDetail_imgBack:
                finish();
                break;
            case R.id.incomeDetail_tvFinish:
                viewPager.setCurrentItem(0);
                break;
            case R.id.incomeDetail_tvReturn:
                viewPager.setCurrentItem(1);
                break;
            case R.id.incomeDetail_imgDate:
                // Year-month picker shown at the bottom, since 80 is Gravity.BOTTOM. Its range
                // runs from January 2019 to December 2029, starting at January 2019.
                cn.addapp.pickers.picker.DatePicker picker = new cn.addapp.pickers.picker.DatePicker(this, 1);
                picker.setGravity(80);
                picker.setRangeStart(2019, 1);
                picker.setRangeEnd(2029, 12, 1);
                picker.setSelectedItem(2019, 1);
                picker.setWeightEnable(true);
                picker.setOnDatePickListener(new cn.addapp.pickers.picker.DatePicker.OnYearMonthPickListener() {
                    @Override
                    public void onDatePicked(String year, String month) {
                        // Year and month become part of the SimpleDateFormat pattern. There
                        // digits, dashes, spaces and colons are literals, so formatting the
                        // current time yields the fixed text Y-M-01 00:00:00 for the picked year Y
                        // and month M, which dateToStamp then converts.
                        stamp = TimeUtil.dateToStamp(new SimpleDateFormat(year + "-" + month + "-01 00:00:00").format(new Date(System.currentTimeMillis())));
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
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vline.getLayoutParams();
            // Left margin is w/6 + w/2 × (page + offset). On a 1080 px screen, halfway between the
            // pages gives 180 + 540 × 0.5 = 450, and page 1 gives 720, centring the line in the
            // second half.
            lp.leftMargin = (int )(mWidth1_6 + mWidth1_2 * (arg0 + arg1));
            vline.setLayoutParams(lp);
        }

        @Override
        public void onPageSelected(int arg0) {
            // Both labels turn grey first, then the current one turns red, so exactly one tab is
            // highlighted.
            tvFinish.setTextColor(Color.parseColor("#2f2f2f"));
            tvReturn.setTextColor(Color.parseColor("#2f2f2f"));
            int currentItem = viewPager.getCurrentItem();
            switch (currentItem) {
                case 0:
                    tvFinish.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 1:
                    tvReturn.setTextColor(Color.parseColor("#f62d2d"));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lays the content under a transparent status bar. From API 23 the light-status-bar flag
        // also makes the status bar icons dark.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int currentapiVersion = Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (currentapiVersion >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_detail);
        initView();
        initListener();
        initViewPager();
        // Runs after the pages are built and resets stamp to the start of the current month each
        // time the screen is created.
        stamp = TimeUtil.getMonthFirstTimeStamp();
    }
}
