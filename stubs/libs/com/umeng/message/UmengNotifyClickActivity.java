package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain stand-in for Umeng push's vendor-channel click activity (served, but its classes fail JVM
 * verification). The vendor push channels are not here, so no message is handed to onMessage.
 */
public class UmengNotifyClickActivity extends Activity {

    public void onMessage(Intent intent) {
    }
}
