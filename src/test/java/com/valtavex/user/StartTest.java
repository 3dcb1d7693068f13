/*
 * Covers what happens at start. On first run InitActivity shows a consent dialog, then a
 * three-page guide that leads to MainActivity. Refusing consent closes the app. On a later run a
 * splash loads the home data and hands it to MainActivity in the homeData extra. The userinfo
 * preferences, guide_info and the boolean under key "0", decide which path InitActivity takes.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void firstRunAsksConsentThenGuidesToMain() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.dialog_confirm_agreement_sure).performClick();
        ViewPager guide = init.findViewById(R.id.guide_viewPager);
        assertEquals(3, guide.getAdapter().getCount());
        // The to-main button is looked up only after the pager moves to its last page, index 2 of
        // 3.
        guide.setCurrentItem(2);
        waitFor(() -> init.findViewById(R.id.guide_tvToMain) != null);
        init.findViewById(R.id.guide_tvToMain).performClick();
        MainActivity main = next(init, MainActivity.class);
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("蓝牙降噪耳机"));
    }

    @Test
    public void refusingTheConsentClosesTheApp() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_agreement_cancle).performClick();
        assertTrue(init.isFinishing());
        // No screen is started after a refusal; getNextStartedActivity gives null when nothing was
        // started.
        assertNull(shadowOf(init).getNextStartedActivity());
        // The default true also passes when the key is absent, so this only proves that a refusal
        // never stores false.
        assertTrue(init.getSharedPreferences("userinfo", 0).getBoolean("0", true));
    }

    @Test
    public void laterRunLoadsHomeDataOnTheSplash() {
        // commit writes before returning, so InitActivity reads guide_info "1" and "0" false as a
        // later run.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                .putString("guide_info", "1").putBoolean("0", false).commit();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitFor(init::isFinishing);
        MainActivity main = next(init, MainActivity.class);
        assertTrue(main.getIntent().getStringExtra("homeData").contains("蓝牙降噪耳机"));
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("蓝牙降噪耳机"));
    }
}
