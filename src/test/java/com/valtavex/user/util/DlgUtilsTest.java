/*
 * Checks that each location prompt of DlgUtils leads to the right settings screen when its
 * positive button is pressed. The first opens the location source settings, the second the app's
 * details page, addressed by a package URI.
 */
package com.valtavex.user.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.valtavex.user.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DlgUtilsTest extends AppTest {

    /**
     * Presses the positive button of the latest alert dialog, then waits for the intent it starts.
     * getNextStartedActivity also removes that intent, so the next prompt's intent is read fresh.
     */
    private static Intent goToSettings(Activity a) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void thePromptsOpenTheLocationAndTheAppSettings() {
        // A plain Activity is enough to host the dialogs and record the intents they start.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DlgUtils.showLocServiceDialog(a);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, goToSettings(a).getAction());
        DlgUtils.showLocIgnoredDialog(a);
        Intent details = goToSettings(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details page is addressed by a package URI built from the app's package name.
        assertEquals("package:com.valtavex.user", details.getDataString());
    }
}
