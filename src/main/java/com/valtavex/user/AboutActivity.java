package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.Des;
import com.valtavex.user.version.NewVersionNotify;
import com.valtavex.user.version.UpdateAppUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llPlateIntro, llVersion, llContactUs;
    private TextView tvPrivacyPolicy, tvUserAgreement;
    private TextView tvCopyEndYear, tvBeian, tvVersion;
    private boolean hasUpdate = false;

    /**
     * Any broadcast matching the filter set in onCreate, HIDE_PROGRESS, just hides the progress
     * indicator.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
        }
    };

    /**
     * 初始化监听器
     */
    private void initListener() {
        // Views must already be bound by initView, or these calls would fail on null fields.
        llVersion.setOnClickListener(this);
        llPlateIntro.setOnClickListener(this);
        llContactUs.setOnClickListener(this);
        tvUserAgreement.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        llPlateIntro = findViewById(R.id.about_llPlateIntro);
        tvVersion = findViewById(R.id.about_tvVersion);
        tvPrivacyPolicy = findViewById(R.id.about_tvPrivacyPolicy);
        tvUserAgreement = findViewById(R.id.about_tvUserAgreement);
        tvCopyEndYear = findViewById(R.id.about_tvCopyEndYear);
        tvBeian = findViewById(R.id.about_tvBeian);
        llVersion = findViewById(R.id.about_llVersion);
        llContactUs = findViewById(R.id.about_llContactUs);

        tvVersion.setText(UpdateAppUtil.getAppLocalVersionName(this));
    }

    private void setCopyRightYear() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the year is shown, taken from the device clock when the screen is created and not
        // refreshed later.
        tvCopyEndYear.setText(calendar.get(Calendar.YEAR) + "");
    }

    /**
     * EventBus delivers this on the main thread, so the views can be changed here directly; after
     * it, a tap on the version row starts an update check instead of showing the up-to-date toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newVersionNotify(NewVersionNotify ver) {
        tvVersion.setText("有更新");
        tvVersion.setTextColor(Color.parseColor("#fd2626"));
        hasUpdate = true;
    }

    @Override
    public void onClick(View view) {
        // One Intent serves all cases; each branch sets its own target, and the version row never
        // uses it. Clicks on any other view match no case and do nothing.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.about_llContactUs: //联系我们
                intent.setClass(AboutActivity.this, WebviewActivity.class)
                        .putExtra("url", Global.urlHost + "mobile/index.php?r=site/index/lxuser");
                startActivity(intent);
                break;
            case R.id.about_llPlateIntro: //平台介绍
                intent.setClass(AboutActivity.this, WebviewActivity.class)
                        .putExtra("url", Global.urlHost + Global.articleUrl + "5");
                startActivity(intent);
                break;
            case R.id.about_llVersion: //检查更新
                if (hasUpdate) {
                    try {
                        // The query parameters are encrypted and then URL-encoded as UTF-8 so the
                        // result can be passed as the params value; an encoding failure is
                        // reported to CrashReport instead of crashing the screen.
                        String encodeStr = Des.encrypt("type=androidupdata2&client=customer");
                        update.UpdateUtil.checkUpdate(AboutActivity.this, Global.apiUrl + "?params=" + URLEncoder.encode(encodeStr, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        CrashReport.postCatchedException(e);
                    }
                } else {
                    Toast.makeText(AboutActivity.this, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.about_tvPrivacyPolicy: // 隐私政策
                intent.setClass(AboutActivity.this, WebviewActivity.class)
                        .putExtra("url", Global.urlHost + Global.articleUrl + "2");
                startActivity(intent);
                break;
            case R.id.about_tvUserAgreement: // 用户协议
                intent.setClass(AboutActivity.this, RegistrationAgreementActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        // initView must come first, since initListener and setCopyRightYear use the fields it
        // fills.
        initView();
        initListener();
        registerReceiver(broadcastReceiver, new IntentFilter(Action.HIDE_PROGRESS));
        setCopyRightYear();
        UpdateAppUtil.updateApp(this);
        // The isRegistered check keeps a second register call from being made for this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is ignored so the EventBus cleanup below still
            // runs.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
