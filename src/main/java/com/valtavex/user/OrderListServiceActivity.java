/*
 * Lists service orders in six swipeable pages: five OrderListFragment pages that differ only in
 * their status argument, and a sixth face-pay page. onCreate builds the views, clicks and pager in
 * that order, then may jump to the page named by a status extra. Tab taps drive the pager, and the
 * pager callbacks move the underline and recolour the tabs, so both stay in step whether the user
 * taps or swipes.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.OrderListFacePayFragment;
import com.valtavex.user.fragment.OrderListFragment;

/**
 * 服务订单
 * 前五页为OrderListFragment，第六页为面付订单
 */
public class OrderListServiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Six tabs matching pager pages 0–5 in this order.
     */
    private TextView tvAllOrder, tvWaitPay, tvPin, tvWaitConsume, tvWaitComment, tvFacePay;
    private View vline;
    private ViewPager viewPager;

    /**
     * One sixth of the screen width in pixels, used as the underline's width and as its step per
     * page.
     */
    private int mWidth1_6;
    /**
     * Passed unchanged to each of the five OrderListFragment pages as their orderTag argument.
     */
    private String orderTag = "service_order";

    private void initListener() {
        tvAllOrder.setOnClickListener(this);
        tvWaitPay.setOnClickListener(this);
        tvPin.setOnClickListener(this);
        tvWaitConsume.setOnClickListener(this);
        tvWaitComment.setOnClickListener(this);
        tvFacePay.setOnClickListener(this);
        // imgBack is found in initView, so this method must run after it, as onCreate does.
        imgBack.setOnClickListener(this);
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvAllOrder = (TextView) findViewById(R.id.orderList_tvAllOrder);
        tvWaitPay = (TextView) findViewById(R.id.orderList_tvWaitPay);
        tvPin = (TextView) findViewById(R.id.orderList_tvPin);
        tvWaitConsume = (TextView) findViewById(R.id.orderList_tvWaitConsume);
        tvWaitComment = (TextView) findViewById(R.id.orderList_tvWaitComment);
        tvFacePay = (TextView) findViewById(R.id.orderList_tvFacePay);
        viewPager = (ViewPager) findViewById(R.id.orderList_viewpager);
        vline = (View) findViewById(R.id.orderList_vline);

        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        tvTitle.setText(R.string.title_service_orderlist);

        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        ViewGroup.LayoutParams lp = vline.getLayoutParams();
        // For example, a 1080 px wide screen gives a 180 px underline.
        mWidth1_6 = dm.widthPixels / 6;
        lp.width = mWidth1_6;
        vline.setLayoutParams(lp);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageScrolled(int i, float arg1, int i2) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vline.getLayoutParams();
            // The left margin follows the swipe as (position + offset) times a sixth width; for
            // example, 180 px, position 2 and offset 0.25 give 405.
            lp.leftMargin = (int) ((i + arg1) * mWidth1_6);
            vline.setLayoutParams(lp);
        }

        @Override
        public void onPageSelected(int i) {
            // The array uses the same order as the pages, so tabs[i] is the selected page's tab;
            // every tab turns grey before that one turns red.
            TextView[] tabs = {tvAllOrder, tvWaitPay, tvPin, tvWaitConsume, tvWaitComment, tvFacePay};
            for (TextView tab : tabs) {
                tab.setTextColor(Color.parseColor("#7c7c7c"));
            }
            tabs[i].setTextColor(Color.parseColor("#f62d2d"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_service);
        initView();
        initListener();
        // The adapter is set in initViewPager, so the status jump below has to come after it.
        initViewPager();

        //如果有status参数，则viewpager切换至相对应的Fragment
        Intent intent = getIntent();
        if (intent.hasExtra("status")) {
            // The extra is a string page index. ViewPager clamps an out-of-range index to the
            // first or last page, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            viewPager.setCurrentItem(Integer.parseInt(intent.getStringExtra("status")));
        }
    }

    /**
     * 全部、待付款、拼团中、待使用、待评价的status即页码；面付为OrderListFacePayFragment
     */
    private void initViewPager() {
        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter vpadapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Each fragment gets its own new Bundle, so the five pages differ only in status.
        for (int i = 0; i < 5; i++) {
            OrderListFragment fragment = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", String.valueOf(i));
            b.putString("orderTag", orderTag);
            fragment.setArguments(b);
            vpadapter.addFragment(fragment);
        }
        // Added last with no arguments, which makes it page 5, the index that tvFacePay selects in
        // onClick.
        vpadapter.addFragment(new OrderListFacePayFragment());
        viewPager.setAdapter(vpadapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_imgBack:
                finish();
                break;
            case R.id.orderList_tvAllOrder:
                viewPager.setCurrentItem(0);
                break;
            case R.id.orderList_tvWaitPay:
                viewPager.setCurrentItem(1);
                break;
            case R.id.orderList_tvPin:
                viewPager.setCurrentItem(2);
                break;
            case R.id.orderList_tvWaitConsume:
                viewPager.setCurrentItem(3);
                break;
            case R.id.orderList_tvWaitComment:
                viewPager.setCurrentItem(4);
                break;
            case R.id.orderList_tvFacePay:
                viewPager.setCurrentItem(5);
                break;
        }
    }
}
