/*
 * Shows goods orders in a ViewPager of six OrderListFragment pages. Each page gets a status from
 * "0" to "5" equal to its index, plus the shared orderTag, in its arguments. Six tab labels jump
 * to their page when tapped. A PageChangeListener slides an indicator bar, one sixth of the screen
 * wide, under the tabs while swiping, and recolors the labels when a page is selected. An optional
 * "status" string extra in the launching intent picks the page shown first.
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
import com.valtavex.user.fragment.OrderListFragment;

/**
 * 快递商品订单
 * 里面有多个Fragment
 */
public class OrderListGoodsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAllOrder, tvWaitPay, tvPin, tvWaitSend, tvWaitGet, tvWaitComment;
    private View vline;
    private ViewPager viewPager;

    /**
     * One sixth of the screen width in pixels, for example 1080 / 6 = 180. It is both the
     * indicator's width and its shift per page.
     */
    private int mWidth1_6;
    /**
     * Passed to every fragment alongside its status.
     */
    private String orderTag="good_order";

    /**
     * Each fragment is created once in initViewPager. Its index in the adapter equals the status
     * string it carries.
     */
    private OrderListFragment fragmentAll, fragmentWaitPay, fragmentPin, fragmentWaitSend, fragmentWaitGet, fragmentWaitComment;

    /**
     * 初始化监听
     */
    private void initListener() {
        tvAllOrder.setOnClickListener(this);
        tvWaitPay.setOnClickListener(this);
        tvPin.setOnClickListener(this);
        tvWaitSend.setOnClickListener(this);
        tvWaitGet.setOnClickListener(this);
        tvWaitComment.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void initView() {
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvAllOrder = (TextView) findViewById(R.id.orderList_tvAllOrder);
        tvWaitPay = (TextView) findViewById(R.id.orderList_tvWaitPay);
        tvPin = (TextView) findViewById(R.id.orderList_tvPin);
        tvWaitSend = (TextView) findViewById(R.id.orderList_tvWaitSend);
        tvWaitGet = (TextView) findViewById(R.id.orderList_tvWaitGet);
        tvWaitComment = (TextView) findViewById(R.id.orderList_tvWaitComment);
        viewPager = (ViewPager) findViewById(R.id.orderList_viewpager);
        vline = (View) findViewById(R.id.orderList_vline);

        tvTitle=(TextView) findViewById(R.id.title_tvTitle);
        tvTitle.setText("快递商品订单");

        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        ViewGroup.LayoutParams lp = vline.getLayoutParams();
        // Integer division drops any remainder, so on a 1081-pixel screen the bar is 180 px.
        mWidth1_6 = dm.widthPixels / 6;
        lp.width = mWidth1_6;
        vline.setLayoutParams(lp);

    }

    /**
     * PageChangeListener
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageScrolled(int i, float arg1, int i2) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vline.getLayoutParams();
            // i is the page on the left and arg1 the fraction scrolled toward the next page.
            // Halfway from page 2 to page 3 with a width of 180, leftMargin = (2 + 0.5) * 180 =
            // 450.
            lp.leftMargin = (int) ((i + arg1) * mWidth1_6);
            vline.setLayoutParams(lp);
        }

        @Override
        public void onPageSelected(int i) {
            // Resets every label to the unselected color, then highlights the one for
            // viewPager.getCurrentItem(). Indices 0 to 5 follow the fragment order.
            tvAllOrder.setTextColor(Color.parseColor("#7c7c7c"));
            tvWaitPay.setTextColor(Color.parseColor("#7c7c7c"));
            tvPin.setTextColor(Color.parseColor("#7c7c7c"));
            tvWaitSend.setTextColor(Color.parseColor("#7c7c7c"));
            tvWaitGet.setTextColor(Color.parseColor("#7c7c7c"));
            tvWaitComment.setTextColor(Color.parseColor("#7c7c7c"));

            int index = viewPager.getCurrentItem();
            switch (index) {
                case 0:
                    tvAllOrder.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 1:
                    tvWaitPay.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 2:
                    tvPin.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 3:
                    tvWaitSend.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 4:
                    tvWaitGet.setTextColor(Color.parseColor("#f62d2d"));
                    break;
                case 5:
                    tvWaitComment.setTextColor(Color.parseColor("#f62d2d"));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views. initViewPager must run before the
        // status extra moves the pager.
        setContentView(R.layout.activity_order_list_goods);
        initView();
        initListener();
        initViewPager();

        //如果有跳入此页面，并且有status参数，则viewpager切换至相对应的Fragment
        Intent intent = getIntent();
        if (intent.hasExtra("status")) {
            String status = intent.getStringExtra("status");
            // The extra is parsed with Integer.parseInt, so a non-numeric value throws
            // NumberFormatException. "5", for example, opens the awaiting-review page.
            viewPager.setCurrentItem(Integer.parseInt(status));
        }

    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        // The listener is added before the adapter, so it also sees the first selection. Pages
        // appear in the order the fragments are added below.
        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter vpadapter = new ViewPagerAdapter(getSupportFragmentManager());
        //全部订单
        if (fragmentAll == null) {
            fragmentAll = new OrderListFragment();
            // Every page gets its own Bundle. status and orderTag are the only arguments the
            // fragment receives from here.
            Bundle b = new Bundle();
            b.putString("status", "0");
            b.putString("orderTag",orderTag);
            fragmentAll.setArguments(b);
            vpadapter.addFragment(fragmentAll);
        }


        //待支付、进行中
        if (fragmentWaitPay == null) {
            fragmentWaitPay = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", "1");
            b.putString("orderTag",orderTag);
            fragmentWaitPay.setArguments(b);
            vpadapter.addFragment(fragmentWaitPay);
        }

        //已拼单
        if (fragmentPin == null) {
            fragmentPin = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", "2");
            b.putString("orderTag",orderTag);
            fragmentPin.setArguments(b);
            vpadapter.addFragment(fragmentPin);
        }

        //待派单
        if (fragmentWaitSend == null) {
            fragmentWaitSend = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", "3");
            b.putString("orderTag",orderTag);
            fragmentWaitSend.setArguments(b);
            vpadapter.addFragment(fragmentWaitSend);
        }

        //待收货
        if (fragmentWaitGet == null) {
            fragmentWaitGet = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", "4");
            b.putString("orderTag",orderTag);
            fragmentWaitGet.setArguments(b);
            vpadapter.addFragment(fragmentWaitGet);
        }

        //待评价
        if (fragmentWaitComment == null) {
            fragmentWaitComment = new OrderListFragment();
            Bundle b = new Bundle();
            b.putString("status", "5");
            b.putString("orderTag",orderTag);
            fragmentWaitComment.setArguments(b);
            vpadapter.addFragment(fragmentWaitComment);
        }


        //加载适配器
        viewPager.setAdapter(vpadapter);
    }

    @Override
    public void onClick(View v) {
        // Each tab id maps to the page index of its fragment. The back icon closes the screen.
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
            case R.id.orderList_tvWaitSend:
                viewPager.setCurrentItem(3);
                break;
            case R.id.orderList_tvWaitGet:
                viewPager.setCurrentItem(4);
                break;
            case R.id.orderList_tvWaitComment:
                viewPager.setCurrentItem(5);
                break;
        }
    }
}
