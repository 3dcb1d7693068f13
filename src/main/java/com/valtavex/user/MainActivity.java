/*
 * Main screen: five pages in a ViewPager kept in sync with a bottom menu bar. onCreate loads the
 * saved session from "userinfo" into Global, queues an optional push payload, builds views,
 * listeners and pages, and registers the "push_online" receiver. It also starts an update check on
 * a background thread with its own Looper. Menu taps move the pager, and the page listener then
 * calls setSel to recolor the bar, so indexes 0–4 must mean the same page in onClick, setSelected
 * and initViewPager. onDestroy cancels the push timer, quits the update Looper and unregisters the
 * receiver.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.CategoryFragment;
import com.valtavex.user.fragment.HomeFragment;
import com.valtavex.user.fragment.NearbyStoreFragment;
import com.valtavex.user.fragment.ShopKeeperFragment;
import com.valtavex.user.fragment.notify.HomeNotify;
import com.valtavex.user.mine.MineFragment;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import update.UpdateUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 底部顶悬浮按钮
     **/
    private LinearLayout llHome;//首页
    private LinearLayout llNearby;//附近
    /**
     * The shop entry has no icon field; selecting index 2 only recolors its text.
     */
    private RelativeLayout rlMyShop;//开店
    private LinearLayout llGoods;//分类
    private LinearLayout llMine;//我的

    private ImageView imgHome;//首页
    private ImageView imgNearby;//附近
    private ImageView imgGoods;//分类
    private ImageView imgMine;//我的

    private TextView tvMune1;//首页
    private TextView tvMune2;//附近
    private TextView tvMune3;//开店
    private TextView tvMune4;//分类
    private TextView tvMune5;//我的


    private ViewPager viewPager;
    private HomeFragment homeFragment;//滑动页面
    private NearbyStoreFragment nearbyStoreFragment; //附近
    private ShopKeeperFragment shopKeeperFragment; //创客
    private CategoryFragment categoryFragment; //分类
    private MineFragment mineFrame; //我的

    /**
     * Home payload from the "homeData" extra, passed to HomeFragment once and then cleared.
     */
    private String homeData = "";

    /**
     * Set only when a push payload is present, hence the null check in onDestroy.
     */
    private Timer timer;
    /**
     * Volatile because it is set on the update thread and read in onDestroy on the main thread.
     */
    private volatile Looper updateLooper;

    /**
     * 选中底部菜单并切换到对应页面
     */
    public void setSel(int position) {
        // Used by initView for page 0 and by the page listener after each page change.
        setSelected(position);
        viewPager.setCurrentItem(position);
    }

    /**
     * Forwards the "json" extra of each "push_online" broadcast to initPush.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("json")) {
                String json = intent.getStringExtra("json");
                //处理透传过来的消息
                initPush(json);
            }
        }
    };

    private void setSelected(int position) {
        // Everything is reset to grey first and then the chosen index turns red, so a position
        // outside 0–4 leaves nothing highlighted.
        tvMune1.setTextColor(Color.parseColor("#494949"));
        tvMune2.setTextColor(Color.parseColor("#494949"));
        tvMune3.setTextColor(Color.parseColor("#494949"));
        tvMune4.setTextColor(Color.parseColor("#494949"));
        tvMune5.setTextColor(Color.parseColor("#494949"));

        imgHome.setImageResource(R.drawable.main_menu1);
        imgNearby.setImageResource(R.drawable.main_menu2);
        imgGoods.setImageResource(R.drawable.main_menu4);
        imgMine.setImageResource(R.drawable.main_menu5);

        if (position == 0) {
            tvMune1.setTextColor(Color.parseColor("#F62D2D"));
            imgHome.setImageResource(R.drawable.main_menu1_on);
        } else if (position == 1) {
            tvMune2.setTextColor(Color.parseColor("#F62D2D"));
            imgNearby.setImageResource(R.drawable.main_menu2_on);
        } else if (position == 2) {
            // Index 2 has no icon, so only its text changes.
            tvMune3.setTextColor(Color.parseColor("#F62D2D"));
        } else if (position == 3) {
            tvMune4.setTextColor(Color.parseColor("#F62D2D"));
            imgGoods.setImageResource(R.drawable.main_menu4_on);
        } else if (position == 4) {
            tvMune5.setTextColor(Color.parseColor("#F62D2D"));

            imgMine.setImageResource(R.drawable.main_menu5_on);
        }
    }

    /**
     * 绑定监听事件
     */
    private void initListener() {
        llHome.setOnClickListener(this);
        llNearby.setOnClickListener(this);
        rlMyShop.setOnClickListener(this);
        llGoods.setOnClickListener(this);
        llMine.setOnClickListener(this);
    }

    private void initPush(String json) {
        // The JSON is parsed into a map and handled by DataUtil.pushClick.
        DataUtil.pushClick(this, JsonUtil.Json2Map(json));
    }

    private void initView() {
        llHome = (LinearLayout) findViewById(R.id.main_llHome);
        imgHome = (ImageView) findViewById(R.id.main_imgHome);
        llNearby = (LinearLayout) findViewById(R.id.main_llNearby);
        imgNearby = (ImageView) findViewById(R.id.main_imgNearby);

        llGoods = (LinearLayout) findViewById(R.id.main_llGoods);
        imgGoods = (ImageView) findViewById(R.id.main_imgGoods);

        llMine = (LinearLayout) findViewById(R.id.main_llMine);
        imgMine = (ImageView) findViewById(R.id.main_imgMine);

        tvMune1 = (TextView) findViewById(R.id.main_tvMune1);
        tvMune2 = (TextView) findViewById(R.id.main_tvMune2);
        tvMune3 = (TextView) findViewById(R.id.main_tvMune3);
        tvMune4 = (TextView) findViewById(R.id.main_tvMune4);
        tvMune5 = (TextView) findViewById(R.id.main_tvMune5);

        rlMyShop = (RelativeLayout) findViewById(R.id.main_rlMyShop);


        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        setSel(0);
    }

    /**
     * 左右滑动事件
     */
    private void initViewPager() {
        // Each page is built only while its field is null, and the order of addFragment calls sets
        // page indexes 0–4.
        ViewPagerAdapter viewPageAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        if (homeFragment == null) { //首页
            homeFragment = new HomeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("homeData", homeData);
            homeFragment.setArguments(bundle);
            viewPageAdapter.addFragment(homeFragment);
            // Cleared after it is put in the bundle, so the payload reaches the fragment only
            // once.
            homeData = "";
        }

        if (nearbyStoreFragment == null) { //附近
            nearbyStoreFragment = new NearbyStoreFragment();
            viewPageAdapter.addFragment(nearbyStoreFragment);
        }

        if (shopKeeperFragment == null) { //创客
            shopKeeperFragment = new ShopKeeperFragment();
            viewPageAdapter.addFragment(shopKeeperFragment);
        }

        if (categoryFragment == null) { //分类
            categoryFragment = new CategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("tag", "1");
            categoryFragment.setArguments(bundle);
            viewPageAdapter.addFragment(categoryFragment);
        }


        if (mineFrame == null) { //我的
            mineFrame = new MineFragment();
            viewPageAdapter.addFragment(mineFrame);
        }

        viewPager.setAdapter(viewPageAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Time of the last back press that showed the hint; starting at 0 makes the first press always
     * show it.
     */
    private long firstTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // E.g. a press at 10000 ms shows the hint; one at 11500 ms (1500 ms later) closes the
            // screen; one at 12500 ms would show the hint again and restart the window.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return false;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_llHome: //首页
                viewPager.setCurrentItem(0);
                break;
            case R.id.main_llNearby: //附近
                viewPager.setCurrentItem(1);
                break;
            case R.id.main_rlMyShop : //创客
                viewPager.setCurrentItem(2);
                break;
            case R.id.main_llGoods: //分类
                viewPager.setCurrentItem(3);
                break;
            case R.id.main_llMine: //我的
                viewPager.setCurrentItem(4);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and the layout: a transparent status bar, and
        // full-screen layout on API 23 and above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int sdkInt = Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(0x00000000);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (sdkInt >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set here, before the update thread reads Global.apiUrl.
        Global.urlHost = getString(R.string.httpHost);
        Global.apiUrl = ApiUtil.getApiUrl(this);
        SharedPreferences sp = getSharedPreferences("userinfo", 0);
        Global.token = sp.getString("token", "");// 记录token
        Global.encryptUserID = sp.getString("encryptUserID", "");// 记录uid
        Global.phone = sp.getString("phone", "");// 记录手机号
        Global.isMarketer = sp.getString("isMarketer", "");
        Global.ram = DataUtil.getTotalMemory();
        // 清理历史许可成为创客的标记
        if(Global.token.equals("") && Global.isMarketer.equals("1")){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("isMarketer", "");
            editor.commit();
            Global.isMarketer = "";
        }


        Intent intent = getIntent();
        if(intent.hasExtra("homeData"))
            homeData = intent.getStringExtra("homeData");


        if(intent.hasExtra("pushData")){
            // A daemon timer that runs once after 1000 ms on its own thread: pushData, then its
            // "body", then "custom" are each parsed as JSON, and a missing key ends it quietly.
            timer = new Timer(true);  //延时启动
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Map<String, Object> data = JsonUtil.Json2Map(getIntent().getStringExtra("pushData"));
                    if(data.containsKey("body")) {
                        Map<String, Object> body = JsonUtil.Json2Map(data.get("body").toString());
                        if (body.containsKey("custom")) {
                            initPush(body.get("custom").toString());
                        }
                    }
                }
            },1000);

        }

        /** 初始化控件 **/
        initView();

        /** 初始化监听事件 **/
        initListener();

        /** 初始化滑动viewpager **/
        initViewPager();


        // Not exported, so only broadcasts from this app reach br.
        ContextCompat.registerReceiver(this, br, new IntentFilter("push_online"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //首先检查升级
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 2 s before checking; an interruption is reported and the check still
                    // goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    CrashReport.postCatchedException(e);
                }
                // Skips the check if the screen is already closing during the wait.
                if (isFinishing())
                    return;
                // Gives this thread a message loop for code run by checkUpdate; Looper.loop blocks
                // until onDestroy calls quitSafely on updateLooper.
                Looper.prepare();
                updateLooper = Looper.myLooper();
                try {
                    String params = "type=androidupdata2&client=customer";
                    // The request string is Des-encrypted, then URL-encoded as the "params" query
                    // value.
                    params = Des.encrypt(params);
                    UpdateUtil.checkUpdate(MainActivity.this,Global.apiUrl+"?params="+URLEncoder.encode(params,"utf-8"));
                } catch (UnsupportedEncodingException e) {
                    CrashReport.postCatchedException(e);
                }
                Looper.loop();
            }
        });
        thread.start();

        PushAgent.getInstance(getApplication()).onAppStart();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the menu bar in step with swipes as well as taps.
            setSel(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (updateLooper != null)
            updateLooper.quitSafely();
        try {
            unregisterReceiver(br);
        }catch (Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result posts a HomeNotify on the default EventBus, whatever the request
        // code or grant results.
        EventBus.getDefault().post(new HomeNotify());
    }
}
