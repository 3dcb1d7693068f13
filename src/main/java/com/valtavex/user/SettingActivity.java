/*
 * Settings screen for the profile, app updates, cache cleaning, push notifications, account
 * deletion and logout. onCreate calls initView before initListener, because initListener wires
 * swiPush, restores its state and sets sharedPreferences, which savePushState needs. An update
 * notice arriving over EventBus sets hasUpdate, and that flag decides whether the update row runs
 * a real check. onClick routes row clicks by view id, and any reply to the logout request clears
 * local data and closes the screen.
 */
package com.valtavex.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.DataCleanManager;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.version.NewVersionNotify;
import com.valtavex.user.version.UpdateAppUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushSettingCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity implements View.OnClickListener,Switch.OnCheckedChangeListener{
	private RelativeLayout rlUserInfo, rlUpdate, rlClear, rlDelAccounts;
	private TextView tvVersion, tvCacheSize, tvLogout;
	private Switch swiPush;
	/**
	 * This becomes true only through newVersionNotify; until then the update row reports that the
	 * app is current.
	 */
	private Boolean hasUpdate = false;
	private SharedPreferences sharedPreferences;
	private Handler mHandler = new Handler();
	private void initListener() {
		rlUserInfo.setOnClickListener(this);
		rlUpdate.setOnClickListener(this);
		rlClear.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		rlDelAccounts.setOnClickListener(this);
		//展示推送消息开启状态
		swiPush.setOnCheckedChangeListener(this);
		sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// Push counts as on when key "1" was never saved. The listener is attached first, so
		// setChecked fires onCheckedChanged whenever the restored value differs from the switch's
		// current state.
		if(sharedPreferences.getBoolean("1", true)){
			swiPush.setChecked(true);
			swiPush.setSwitchTextAppearance(this, R.style.s_true);
		}
		else{
			swiPush.setChecked(false);
		}
	}

	private void initView() {
		rlUserInfo = (RelativeLayout) findViewById(R.id.setting_rlUserInfo);
		rlUpdate = (RelativeLayout) findViewById(R.id.setting_rlUpdate);
		rlClear = (RelativeLayout) findViewById(R.id.setting_rlClear);
		tvVersion = (TextView) findViewById(R.id.setting_tvVersion);
		tvCacheSize = (TextView) findViewById(R.id.setting_tvCacheSize);
		tvLogout = (TextView) findViewById(R.id.setting_tvLogout);
		rlDelAccounts = (RelativeLayout) findViewById(R.id.setting_rlDelAccounts);

		tvVersion.setText(UpdateAppUtil.getAppLocalVersionName(this));
		tvLogout.setText(Global.token.equals("") ? "登录" : "退出登录");
		
		try {
			tvCacheSize.setText(DataCleanManager.getCacheSize(getCacheDir()));
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}

		swiPush = (Switch) findViewById(R.id.setting_swiPush);
	}

	private void savePushState(boolean enabled){
		// The flag is written only after the push SDK reports success, and commit writes it
		// synchronously. Before initListener runs, the preferences are null and nothing is saved.
		if(sharedPreferences != null){
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("1", enabled);
			edit.commit();
		}
	}
	
	/**
	 * ThreadMode.MAIN delivers this on the main thread, so tvVersion can be touched directly;
	 * events arrive only between registration in onCreate and onDestroy.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void newVersionNotify(NewVersionNotify newVersionNotify) {
		tvVersion.setText("有更新");
		tvVersion.setTextColor(Color.parseColor("#fd2626"));
		hasUpdate = true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		// The switch style changes at once, but a failure only toasts and reports; the switch is
		// not moved back, so it can disagree with the saved flag.
		if(isChecked){
			swiPush.setSwitchTextAppearance(this, R.style.s_true);
			PushAgent.getInstance(this).enable(new UPushSettingCallback() {
				@Override
				public void onSuccess() {
					savePushState(true);
				}

				@Override
				public void onFailure(String s, String s1) {
					showToast(s);
					CrashReport.postCatchedException(new Throwable((s + "->" + s1)));
				}
			});
		}else{
			swiPush.setSwitchTextAppearance(this, R.style.s_false);
			PushAgent.getInstance(this).disable(new UPushSettingCallback() {
				@Override
				public void onSuccess() {
					showToast("已禁止通知推送");
					savePushState(false);
				}

				@Override
				public void onFailure(String s, String s1) {
					showToast(s);
					CrashReport.postCatchedException(new Throwable((s + "->" + s1)));
				}
			});
		}

	}

	/**
	 * Every message ends the same way, with local user data cleared and the screen closed,
	 * whatever the server answered.
	 */
	Handler logoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			DataUtil.clearData(SettingActivity.this);
			SettingActivity.this.finish();
		}
	};
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.setting_rlUserInfo:
			// An empty token sends the user to log in instead; the delete-account row follows the
			// same rule.
			intent.setClass(this, Global.token.equals("") ? LoginActivity.class : PersonalInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_rlUpdate:
			if (hasUpdate) {
				try {
					String params = "type=androidupdata2&client=customer";
					// The query is encrypted and then URL-encoded so the result can sit after
					// params= in the update URL.
					params = Des.encrypt(params);
					params = URLEncoder.encode(params, "utf-8");
					update.UpdateUtil.checkUpdate(SettingActivity.this,
							Global.apiUrl + "?params=" + params);
				} catch (UnsupportedEncodingException e) {
					CrashReport.postCatchedException(e);
				}
			} else {
				Toast.makeText(this, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_rlClear:
			ConfirmDialog dialog = new ConfirmDialog(this, new Callback() {
				@Override
				public void callbackOk() {
					try {
						DataCleanManager.cleanInternalCache(SettingActivity.this);
						DataCleanManager.cleanExternalCache(SettingActivity.this);
						DataCleanManager.cleanFiles(SettingActivity.this);
						// A failure while re-reading the size is reported, not shown as a cleaning
						// failure; only errors from the clean steps bring up the toast.
						try{
							tvCacheSize.setText(DataCleanManager.getCacheSize(SettingActivity.this.getCacheDir()));
						}
						catch(Exception e){
							CrashReport.postCatchedException(e);
							CrashReport.postCatchedException(e);
						}
					}
					catch(Exception e){
						Toast.makeText(SettingActivity.this, "清理失败", Toast.LENGTH_SHORT).show();
						CrashReport.postCatchedException(e);
					}
				}
				@Override
				public void callbackCancel() {}
			});
			dialog.setContext("是否清理缓存");
			dialog.setCancelable(false);
			dialog.show();
			break;
		case R.id.setting_rlDelAccounts:
			if ("".equals(Global.token)) {
				intent.setClass(this, LoginActivity.class);
			} else {
				intent.setClass(this, DelAccountActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.setting_tvLogout:
			// Without a token this button works as login and closes this screen.
			if (Global.token.equals("")) {
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			String data = "type=logout&token=" + Global.token;
			post(data, logoutHandler);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);

		super.onCreate(savedInstanceState);

		initView();
		initListener();
		
		UpdateAppUtil.updateApp(this);
		// The isRegistered checks stop a second registration and stop unregistering an activity
		// that is not registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Posting through mHandler, which was created with the activity, shows push-callback toasts on
	 * that thread, whichever thread the callback runs on.
	 */
	private void showToast(final String text){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
