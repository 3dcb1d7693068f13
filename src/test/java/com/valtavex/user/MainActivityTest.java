/*
 * Checks the main screen's bottom bar. Each tab button moves the ViewPager to its page and colours
 * its label, a swipe recolours the labels too, and the first back press only warns that a second
 * one exits.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private static int colour(MainActivity main, int tab) {
        return ((TextView) main.findViewById(tab)).getCurrentTextColor();
    }

    @Test
    public void theBarAndSwipesSwitchTabsAndBackTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        int[] bar = {R.id.main_llHome, R.id.main_llNearby, R.id.main_rlMyShop, R.id.main_llGoods, R.id.main_llMine};
        int[] labels = {R.id.main_tvMune1, R.id.main_tvMune2, R.id.main_tvMune3, R.id.main_tvMune4, R.id.main_tvMune5};
        // Walking from the last tab down means each click lands on a different page from the one
        // the previous step selected.
        for (int tab = bar.length - 1; tab >= 0; tab--) {
            main.findViewById(bar[tab]).performClick();
            assertEquals(tab, pager.getCurrentItem());
            // The selected label turns #F62D2D, while the unselected ones read #494949.
            assertEquals(Color.parseColor("#F62D2D"), colour(main, labels[tab]));
        }
        // Moving the pager directly, as a swipe does, also updates the label colours.
        pager.setCurrentItem(3);
        assertEquals(Color.parseColor("#F62D2D"), colour(main, R.id.main_tvMune4));
        assertEquals(Color.parseColor("#494949"), colour(main, R.id.main_tvMune1));
        // the Mine page is in place once its tab is shown
        waitFor(() -> main.findViewById(R.id.mine_tvUserName) != null);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows a toast and keeps the activity running.
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }
}
