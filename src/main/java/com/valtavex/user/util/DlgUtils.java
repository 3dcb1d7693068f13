/*
 * Two alert dialogs that send the user to system settings: one to turn on the device location
 * service, one to open this app's permission page. Each is shown at once and needs a context that
 * can host a dialog, in practice an Activity.
 */
package com.valtavex.user.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valtavex.user.R;
import com.tencent.bugly.crashreport.CrashReport;

public class DlgUtils {
	/**
	 * 显示打开位置服务dialog
	 */
	public static void showLocServiceDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("手机未开启位置服务")
				.setMessage("请在 设置-位置信息 (将位置服务打开))")
				.setNegativeButton("取消", null).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// NEW_TASK lets the settings screen start even when the context is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					//启动设置界面
					context.startActivity(intent);
				} catch (ActivityNotFoundException ignored) {
					// The location settings screen is missing, so it falls back to general
					// settings; if that fails too, the error is only reported.
					intent.setAction(Settings.ACTION_SETTINGS);
					CrashReport.postCatchedException(ignored);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						CrashReport.postCatchedException(e);
					}
				}
			}
		}).show();
	}

	/**
	 * 显示开启位置服务权限dialog
	 */
	public static void showLocIgnoredDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle("手机已关闭位置权限");
		builder.setMessage("请在 设置-应用权限 (将位置权限打开))");
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The package URI selects this app's details page.
				Uri uri = Uri.fromParts("package", context.getPackageName(), null);
				intent.setData(uri);
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The back key closes the dialog without opening settings.
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
