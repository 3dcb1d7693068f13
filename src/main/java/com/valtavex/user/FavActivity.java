/*
 * Shows three favourites lists (stores, services and goods) as pages of a ViewPager, under a row
 * of tabs with an underline. Tapping a tab and swiping both end in setSelected, which moves the
 * pager and recolours the tabs. onPageScrolled moves and resizes the underline using the screen
 * width that initNavLine measured. initView therefore has to run before initViewPager attaches the
 * page listener that reads vNavLine and deviceWidth.
 */
package com.valtavex.user;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.GoodFavFragment;
import com.valtavex.user.fragment.ServiceFavFragment;
import com.valtavex.user.fragment.StoreFavFragment;

public class FavActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvSellerFav, tvServiceFav, tvGoodFav;
    private ImageView imgBack;
    private ViewPager viewPager = null;
    private View vNavLine;

    private StoreFavFragment storeFavFragment;
    private ServiceFavFragment serviceFavFragment;
    private GoodFavFragment goodFavFragment;
    /**
     * Screen width in pixels, filled in by initNavLine. It stays 0 until then.
     */
    private int deviceWidth = 0;
    /**
     * Only onPageScrolled uses this count. initNavLine uses fixed divisors for its three-tab
     * layout instead.
     */
    private int navCount = 3;// 导航个数

    private void initListener() {
        imgBack.setOnClickListener(this);
        tvSellerFav.setOnClickListener(this);
        tvServiceFav.setOnClickListener(this);
        tvGoodFav.setOnClickListener(this);
    }

    // 顶部底部横线
    private void initNavLine() {
        // The underline starts as one twentieth of the screen width, centred under the first tab.
        // For a width of 1080 the line is 54 px wide with a left margin of 180 - 27 = 153.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vNavLine.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        deviceWidth = outMetrics.widthPixels;
        lp.width = deviceWidth / 20;
        lp.leftMargin = (deviceWidth / 6) - ((deviceWidth / 20) / 2);
        vNavLine.setLayoutParams(lp);
    }

    private void initView() {
        tvSellerFav = (TextView) findViewById(R.id.fav_tvSellerFav);
        tvServiceFav = (TextView) findViewById(R.id.fav_tvServiceFav);
        tvGoodFav = (TextView) findViewById(R.id.fav_tvGoodFav);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        vNavLine = (View) findViewById(R.id.fav_vNavLine);

        initNavLine();
    }

    // 初始化ViewPager
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.fav_viewpager);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Each fragment is created and added only if it does not exist yet. The order they are
        // added in is the page index that setSelected uses: 0 for stores, 1 for services, 2 for
        // goods.
        if (storeFavFragment == null) {
            storeFavFragment = new StoreFavFragment();
            adapter.addFragment(storeFavFragment);
        }
        if (serviceFavFragment == null) {
            serviceFavFragment = new ServiceFavFragment();
            adapter.addFragment(serviceFavFragment);
        }
        if (goodFavFragment == null) {
            goodFavFragment = new GoodFavFragment();
            adapter.addFragment(goodFavFragment);
        }

        viewPager.setAdapter(adapter);
    }

    // 切换导航
    private void setSelected(int id) {
        // Moves the pager, then greys all three tabs and highlights the one for this index. An
        // index outside 0 to 2 leaves all three grey.
        viewPager.setCurrentItem(id);
        tvServiceFav.setTextColor(Color.parseColor("#878787"));
        tvGoodFav.setTextColor(Color.parseColor("#878787"));
        tvSellerFav.setTextColor(Color.parseColor("#878787"));

        switch (id) {
            case 0:
                tvSellerFav.setTextColor(Color.parseColor("#f62d2d"));
                break;
            case 1:
                tvServiceFav.setTextColor(Color.parseColor("#f62d2d"));
                break;
            case 2:
                tvGoodFav.setTextColor(Color.parseColor("#f62d2d"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fav_tvSellerFav:// 常去
                setSelected(0);
                break;
            case R.id.fav_tvServiceFav:// 服务
                setSelected(1);
                break;
            case R.id.fav_tvGoodFav:// 商品
                setSelected(2);
                break;
            case R.id.title_imgBack:// 返回
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fav);
        super.onCreate(savedInstanceState);

        initView();
        initListener();
        initViewPager();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onPageScrolled(int positionxxx, float positionOffset, int positionOffsetPixels) {

            // android滑动的对象导航栏下划线
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vNavLine.getLayoutParams();
            // 改变导航长度
            lp.width = (int) ((deviceWidth / navCount / 2) - (float) (Math.abs(positionOffset - 0.5) - 0.25) * (deviceWidth / navCount) * ((float) (Math.abs(positionOffset - 0.5) - 0.25) > 0 ? 1 : 0));
            // This keeps the line centred under the fractional tab position. For a width of 1080,
            // position 0 and offset 0.5, the margin is 180 + 180 - 90 = 270, which is halfway
            // between the first two tab centres.
            lp.leftMargin = (int) ((positionxxx + positionOffset) * deviceWidth / navCount) + (deviceWidth / navCount / 2) - (lp.width / 2);

            vNavLine.setLayoutParams(lp);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageSelected(int positionxxx) {
            // android滑动的对象导航栏下划线
            setSelected(positionxxx);
            // setSelected has already moved the pager to this page, so this second call targets
            // the page that is already current.
            viewPager.setCurrentItem(positionxxx);
        }
    }
}
