/*
 * Acts as the launch screen. On first launch an uncancelable agreement dialog must be accepted
 * before init runs and the push and crash-reporting setups start; declining closes the screen.
 * init then shows three guide pages on a single launch. Otherwise it requests home-page data and
 * opens MainActivity with it after at least one second, with a five-second timer as fallback. The
 * reply and both timers meet in toMain, whose isFinishing check lets only the first arrival start
 * MainActivity.
 */
package com.valtavex.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocationClient;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.AgreementConfirmDialog;
import com.valtavex.user.helper.AppInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能： 启动页
 */
public class InitActivity extends BaseActivity {

    private ViewPager viewPager;
    private View vPoint1;
    private View vPoint2;
    private View vPoint3;
    private List<View> viewList = new ArrayList<>();
    /**
     * Read from the userinfo preference "0" in onCreate; it stays true until the agreement has
     * been accepted once.
     */
    private boolean isFirst;
    private RelativeLayout rlGuide;
    private TextView tvTimeSpan;
    /**
     * Set when init begins; handler measures the one-second minimum display time from it.
     */
    private Long startTime;
    /**
     * Text of the server reply, passed to MainActivity as the homeData extra; it stays empty if
     * the fallback timer fires first.
     */
    private String homeData = "";
    private void init() {
        startTime = System.currentTimeMillis();

        // guide_info is written as 1 before the guide is shown. The guide therefore appears on one
        // launch only, even if the user leaves it midway.
        SharedPreferences sp = getSharedPreferences("userinfo", 0);
        String guide_info = sp.getString("guide_info", "");
        if (!guide_info.equals("1")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("guide_info", "1");
            editor.commit();
            initView();
            initViewPager();
        }else{
            postV2("type=V21MainPage", "v2/Index/controller/Index", handler, false);
            // Daemon timer that fires once after five seconds; it cancels itself on its first run,
            // so the large period never causes a repeat.
            final Timer fallbackTimer = new Timer(true);
            fallbackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fallbackTimer.cancel();
                    toMain();
                }
            }, 5000, 10000000);
        }

        // Reached on first launch only through callbackOk, so storing false records the accepted
        // agreement and the dialog is skipped next time.
        if (isFirst) {
            SharedPreferences.Editor editor = getSharedPreferences("userinfo", 0).edit();
            editor.putBoolean("0", false);
            editor.commit();
        }
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.guide_viewPager);
        rlGuide = (RelativeLayout) findViewById(R.id.guide_rlGuide);
        vPoint1 = (View) findViewById(R.id.guide_vPoint1);
        vPoint2 = (View) findViewById(R.id.guide_vPoint2);
        vPoint3 = (View) findViewById(R.id.guide_vPoint3);
        rlGuide.setVisibility(View.VISIBLE);
        tvTimeSpan = (TextView) findViewById(R.id.guide_tvTimeSpan);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ignores replies that arrive after the screen is already closing, for example after
            // the fallback timer opened MainActivity.
            if (isFinishing()) {
                return;
            }
            hideProgress();
            switch (msg.what) {
                case 1:
                    homeData = msg.obj.toString();
                    Long currentTime = System.currentTimeMillis();
                    // Keeps the screen up for at least one second from startTime. A reply after
                    // 300 ms waits 700 ms more; one after 1200 ms gives -200 and opens
                    // MainActivity at once.
                    Long limit = startTime + 1000 - currentTime;
                    if (limit <= 0) {
                        toMain();
                    } else {
                        // Same one-shot daemon timer pattern as the fallback; whichever of the two
                        // reaches toMain first wins.
                        final Timer delayTimer = new Timer(true);
                        delayTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                delayTimer.cancel();
                                toMain();
                            }
                        }, limit, 10100000);
                    }
                    break;
            }
        }
    };

    private void initViewPager() {
        View view1 = View.inflate(this, R.layout.activity_guide_layout1, null);
        View view2 = View.inflate(this, R.layout.activity_guide_layout2, null);
        View view3 = View.inflate(this, R.layout.activity_guide_layout3, null);
        // Only the third page has this button. It opens MainActivity without the homeData extra,
        // since no data is requested on the guide route.
        TextView tvToMain = (TextView) view3.findViewById(R.id.guide_tvToMain);
        tvToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(InitActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The three pages are fixed View objects reused on every instantiateItem call, so
                // isViewFromObject compares them by identity.
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // All three dots reset to one background, then the selected page's dot gets the
                // other.
                vPoint1.setBackgroundResource(R.drawable.shape_scaffffff_r100);
                vPoint2.setBackgroundResource(R.drawable.shape_scaffffff_r100);
                vPoint3.setBackgroundResource(R.drawable.shape_scaffffff_r100);
                switch (position) {
                    case 0:
                        vPoint1.setBackgroundResource(R.drawable.shape_sffffff_r100);
                        break;
                    case 1:
                        vPoint2.setBackgroundResource(R.drawable.shape_sffffff_r100);
                        break;
                    case 2:
                        vPoint3.setBackgroundResource(R.drawable.shape_sffffff_r100);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void toMain() {
        // Stops a second launch when the reply timer and the fallback timer both reach here.
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class).putExtra("homeData", homeData);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        SharedPreferences sp = getSharedPreferences("userinfo", 0);
        isFirst = sp.getBoolean("0", true);
        if (isFirst) {
            // AMap is told its privacy notice has been shown before the dialog appears. The
            // dialog's buttons then report agreement or refusal.
            AMapLocationClient.updatePrivacyShow(InitActivity.this, true, true);
            Dialog confirmDialog = new AgreementConfirmDialog(this, new Callback() {
                @Override
                public void callbackOk() {
                    init();
                    AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);

                    AppInitHelper.initUpush(getApplication());
                    //Bugly 初始化
                    AppInitHelper.initBugly(getApplication());
                }

                @Override
                public void callbackCancel() {
                    AMapLocationClient.updatePrivacyAgree(getApplicationContext(), false);
                    finish();
                }
            });
            // Not cancelable, so the dialog closes only through its own buttons.
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        } else {
            init();
        }
    }

    /**
     * 界面的输入键盘事件
     *
     * 屏蔽菜单键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
