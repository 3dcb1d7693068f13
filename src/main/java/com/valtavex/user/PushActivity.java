/*
 * Opened when a push notification is tapped: it shows the start layout, then one second after
 * onMessage receives the push it opens MainActivity with the message body as the pushData extra
 * and finishes.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PushActivity extends UmengNotifyClickActivity {

    /**
     * Delay in milliseconds passed to timer.schedule.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1000; // 延迟1秒
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        final String body = intent.getStringExtra("body");

        // An earlier timer is cancelled first so that a repeated message within the second does
        // not open MainActivity twice.
        if (timer != null) {
            timer.cancel();
        }
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Intent mainIntent = new Intent();
                mainIntent.putExtra("pushData", body);
                mainIntent.setClass(PushActivity.this, MainActivity.class);//跳转到主页面
                startActivity(mainIntent);
                PushActivity.this.finish();
            }
        };
        timer.schedule(task, SPLASH_DISPLAY_LENGHT);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending task from opening MainActivity after this activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
