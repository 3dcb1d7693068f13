/*
 * Gets one AMap location fix and publishes it. getLocation checks the fine-location runtime
 * permission and either requests it or calls doLocation, which builds a new client for a single
 * battery-saving fix. On success the listener stores latitude, longitude and district in Global
 * and in the latlng preferences, then calls the callback's endLocation. Errors show a toast, are
 * reported to Bugly and never reach endLocation. The context must be an Activity because the
 * constructor casts it, and destroyLocation releases the client.
 */
package com.valtavex.user.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.valtavex.user.Global;
import com.valtavex.user.callbacks.AMapLocationCallback;
import com.tencent.bugly.crashreport.CrashReport;

public class AMapLocationUtil {
	private Context context;
	private AMapLocationCallback callback;
	private Activity activity;
	private String permission = Manifest.permission.ACCESS_FINE_LOCATION;
	/**
	 * The hosting activity receives this code in its permission result; nothing here starts
	 * locating after a request is granted.
	 */
	private int REQUEST_LOCATION_CODE = 1003;
	/**
	 * Stays null until doLocation runs, so stopLocation may be called only after doLocation;
	 * destroyLocation checks for null.
	 */
	private AMapLocationClient mLocationClient = null;

	/**
	 * Leaves context, activity and callback null, so only destroyLocation can be used on an
	 * instance built this way.
	 */
	public AMapLocationUtil(){
	}
	public AMapLocationUtil(Context context, AMapLocationCallback callback) {
		this.context = context;
		// Throws ClassCastException when the context is not an Activity.
		activity = (Activity) context;
		this.callback = callback;
	}

	/**
	 * Stops any pending request before destroying the client, and does nothing if no client was
	 * created.
	 */
	public void destroyLocation(){
		if (mLocationClient != null) {
			mLocationClient.stopLocation();// 停止定位
			mLocationClient.onDestroy();
		}
	}

	public void doLocation() {
		try {
			// Called before the client is built, so beginLocation fires even when setup then fails
			// and only the failure toast follows.
			callback.beginLocation();
			mLocationClient = new AMapLocationClient(
					this.context.getApplicationContext());
			AMapLocationListener mLocationListener = new AMapLocationListener() {
				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					if (null != aMapLocation) {
						// Error code 0 is success; any other code goes to the error branch.
						if (aMapLocation.getErrorCode() == 0) {
							// 获取位置信息
							mLocationClient.stopLocation();
							// Coordinates are kept as strings by concatenating with an empty
							// string, and Global.city is filled with the district.
							Global.latitude = aMapLocation.getLatitude() + "";
							Global.longitude = aMapLocation.getLongitude() + "";
							Global.city = aMapLocation.getDistrict();
							// Mode 0 is private; commit writes synchronously, so the stored values
							// are in place before endLocation runs.
							SharedPreferences.Editor latlngPreferencesEditor = context.getSharedPreferences("latlng", 0).edit();
							latlngPreferencesEditor.putString("lat", Global.latitude);
							latlngPreferencesEditor.putString("lng", Global.longitude);
							latlngPreferencesEditor.putString("city", Global.city);
							latlngPreferencesEditor.commit();
							callback.endLocation(aMapLocation.getDistrict());
						} else {
							// Code 12 gets the fixed permission toast; every other code shows the
							// SDK's own error text for longer.
							if (aMapLocation.getErrorCode() == 12) {
								Toast.makeText(context, "缺少定位权限",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										aMapLocation.getErrorInfo(),
										Toast.LENGTH_LONG).show();
							}
							// Every failed fix is reported, whatever the error code.
							CrashReport.postCatchedException(new Throwable(aMapLocation.getErrorInfo()));
						}
					}

				}
			};
			// A single fix in battery-saving mode, so the listener normally fires once for each
			// doLocation call.
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			option.setOnceLocation(true);
			option.setOnceLocationLatest(true);
			mLocationClient.setLocationOption(option);
			// Stops any request on the client before the listener is attached and the new request
			// starts.
			mLocationClient.stopLocation();
			mLocationClient.setLocationListener(mLocationListener);
			mLocationClient.startLocation();
		} catch (Exception e) {
			// Any exception during setup ends here, so the callback sees beginLocation without
			// endLocation.
			Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
			CrashReport.postCatchedException(e);
		}
	}

	/**
	 * Before API 23 permission is granted at install time, so it locates directly. When the
	 * rationale flag is set, the user has refused before, so it toasts and asks again. Otherwise
	 * it requests if not granted, or locates.
	 */
	public void getLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int access_fine_location = ContextCompat.checkSelfPermission(context,permission);
			if (!activity.shouldShowRequestPermissionRationale(permission)) {
				if (access_fine_location != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity,
							new String[]{permission},
							REQUEST_LOCATION_CODE);
				} else {
					doLocation();
				}
			} else {
				Toast.makeText(context, "缺少定位权限",
						Toast.LENGTH_SHORT).show();
				ActivityCompat.requestPermissions(activity,
						new String[]{permission},
						REQUEST_LOCATION_CODE);
			}
		} else {
			doLocation();
		}
	}

	public void stopLocation(){
		mLocationClient.stopLocation();
	}
}
