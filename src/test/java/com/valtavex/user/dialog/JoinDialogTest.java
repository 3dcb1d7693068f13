/*
 * Shows JoinDialog over a set-up MainActivity and taps its button. Afterward the main pager must
 * be at index 2 and the dialog no longer showing.
 */
package com.valtavex.user.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.AppTest;
import com.valtavex.user.MainActivity;
import com.valtavex.user.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The promo dialog, which nothing shows: its button moves the main screen to the 创客 tab. */
public class JoinDialogTest extends AppTest {

    @Test
    public void itsButtonOpensTheMarketerTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JoinDialog join = new JoinDialog(main);
        join.show();
        join.findViewById(R.id.joinDialog_tvUp).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertFalse(join.isShowing());
    }
}
