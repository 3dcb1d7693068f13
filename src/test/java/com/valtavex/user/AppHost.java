/*
 * Runs the app end to end from its launcher entry and prints each screen's visible texts instead
 * of asserting them. It resolves the launcher activity through the package manager. A first launch
 * then goes through the consent dialog and every guide page to the screen the guide opens. A
 * second launch of the same class follows wherever that run goes. showNext picks up the activity a
 * screen started, waits for its content and prints it.
 */
package com.valtavex.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host on this machine (README: the start command): with the stub server up, Robolectric
 * creates the launcher activity that the manifest names and the app goes on as it does, a first run
 * and then a later one, printing what each screen shows.
 */
public class AppHost extends AppTest {

    @Test
    public void run() throws Exception {
        // This is the intent a launcher sends, limited to the app's own package so that resolution
        // stays within this app's entries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // The class is loaded by the name the manifest resolves to, so the test follows the
        // manifest and not a fixed class. An unknown name throws ClassNotFoundException out of
        // run.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // An explicit component makes buildActivity start exactly the resolved activity.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        System.out.println("== first run");
        Activity first = Robolectric.buildActivity(type, launch).setup().get();
        show(first);
        // A consent dialog is expected on the first launch. If none was shown, getLatestDialog
        // gives null and the next line throws.
        Dialog consent = ShadowDialog.getLatestDialog();
        System.out.println("[dialog] " + texts(consent.getWindow().getDecorView()));
        consent.findViewById(R.id.dialog_confirm_agreement_sure).performClick();
        ViewPager guide = first.findViewById(R.id.guide_viewPager);
        // Setting each page in turn makes the pager create the last page, which holds the exit
        // view looked up below.
        for (int i = 0; i < guide.getAdapter().getCount(); i++) {
            guide.setCurrentItem(i);
            System.out.println("[guide page " + (i + 1) + "]");
        }
        // Pages are built by main-looper work, so the looper runs until the exit view exists.
        waitFor(() -> first.findViewById(R.id.guide_tvToMain) != null);
        System.out.println("[guide page " + guide.getAdapter().getCount() + "] " + texts(first.findViewById(R.id.guide_tvToMain)));
        first.findViewById(R.id.guide_tvToMain).performClick();
        showNext(first);

        // The same launch intent is used again, and this run is expected to finish by itself
        // rather than stop at consent and the guide, as the wait below requires.
        System.out.println("== later run");
        Activity later = Robolectric.buildActivity(type, launch).setup().get();
        show(later);
        waitFor(later::isFinishing);
        showNext(later);
    }

    private static void showNext(Activity from) {
        // peek leaves the intent in place, so next can still take it and check that it names the
        // same class.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        Activity next = next(from, (Class<? extends Activity>) classOf(intent));
        // More than 200 characters of text means the new screen's server-filled content has
        // arrived before printing.
        waitFor(() -> texts(next.getWindow().getDecorView()).length() > 200);
        show(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The checked exception is wrapped so that showNext needs no throws clause.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity a) {
        System.out.println("[" + a.getClass().getSimpleName() + "] " + texts(a.getWindow().getDecorView()));
    }
}
