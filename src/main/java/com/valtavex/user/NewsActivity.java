/*
 * Shows two tabs of NewsFragment pages in a ViewPager, switched either by tapping the two header
 * labels or by swiping. An underline view, sized to half the screen width, slides beneath the
 * labels as the pager scrolls, and the label of the selected page is recolored. onCreate must run
 * initView before initListener and initViewPager, because both use the views it looks up and the
 * scroll listener reads halfWidth.
 */
package com.valtavex.user;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.NewsFragment;

public class NewsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPush, tvPlatform;
    private ViewPager viewPager;
    private NewsFragment fragmentPush, fragmentPlatform;
    private View vline;
    /**
     * Width in pixels of one tab slot, half the screen width. initView sets it, and the scroll
     * listener uses it to place the underline.
     */
    private int halfWidth;

    private void initListener() {

        tvPush.setOnClickListener(this);
        tvPlatform.setOnClickListener(this);
    }

    private void initView() {

        tvPush = (TextView) findViewById(R.id.news_tvPush);
        tvPlatform = (TextView) findViewById(R.id.news_tvPlatform);
        viewPager = (ViewPager) findViewById(R.id.news_viewPager);
        vline = findViewById(R.id.news_vline);

        DisplayMetrics dm = new DisplayMetrics();
        //获取Android手机屏幕的宽和高
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        ViewGroup.LayoutParams layoutParams = vline.getLayoutParams();
        // For a 1080-pixel-wide screen this gives 540, so the underline covers exactly one of the
        // two tabs.
        halfWidth = dm.widthPixels / 2;
        layoutParams.width = halfWidth;
        vline.setLayoutParams(layoutParams);
    }

    private void initViewPager() {

        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The null checks mean each fragment is created and added only once per instance. The two
        // fragments differ only in the "state" argument, and the order they are added fixes their
        // page index: "0" becomes page 0 and "1" becomes page 1.
        if (fragmentPush == null) {
            fragmentPush = new NewsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("state", "0");
            fragmentPush.setArguments(bundle);
            adapter.addFragment(fragmentPush);
        }

        if (fragmentPlatform == null) {
            fragmentPlatform = new NewsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("state", "1");
            fragmentPlatform.setArguments(bundle);
            adapter.addFragment(fragmentPlatform);
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

        // Page indexes follow the order set in initViewPager: push is 0 and platform is 1.
        switch (v.getId()) {

            case R.id.news_tvPlatform:
                viewPager.setCurrentItem(1);
                break;
            case R.id.news_tvPush:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_news);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        initViewPager();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The cast requires vline's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vline.getLayoutParams();
            // The margin follows the swipe continuously. Halfway from page 0 to page 1 (position
            // 0, offset 0.5) with a 540-pixel half width gives a margin of 270.
            layoutParams.leftMargin = (int) ((position + positionOffset) * halfWidth);
            vline.setLayoutParams(layoutParams);
        }

        @Override
        public void onPageSelected(int position) {

            // Both labels are reset first so that only the selected one keeps the highlight color.
            tvPush.setTextColor(Color.parseColor("#333333"));
            tvPlatform.setTextColor(Color.parseColor("#333333"));

            // Reads the pager's current item rather than the position argument. An index other
            // than 0 or 1 leaves both labels unhighlighted.
            int index = viewPager.getCurrentItem();

            switch (index) {
                case 0:
                    tvPush.setTextColor(Color.parseColor("#F62d2d"));
                    break;
                case 1:
                    tvPlatform.setTextColor(Color.parseColor("#F62d2d"));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
