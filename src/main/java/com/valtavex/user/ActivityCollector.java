/*
 * Tracks at most one Activity per class in a static map, so other code can look one up, check
 * whether it is still running, or finish all of them at once.
 */
package com.valtavex.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityCollector {

    /**
     * LinkedHashMap keeps insertion order, so removeAllActivity finishes activities in the order
     * they were added; adding a second activity under the same class replaces the first.
     */
    public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static <T extends Activity> boolean isActivityExist(Class<T> cls) {
        Activity activity = getActivity(cls);
        return activity != null && !activity.isFinishing();
    }

    public static void removeActivity(Activity activity) {
        // The removal key is the activity's runtime class, so an entry added under a different
        // class stays in the map.
        if (activities.containsValue(activity)) {
            activities.remove(activity.getClass());
        }
    }

    public static void removeAllActivity() {
        if (activities != null && activities.size() > 0) {
            for (Map.Entry<Class<?>, Activity> entry : activities.entrySet()) {
                Activity activity = entry.getValue();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        activities.clear();
    }

    public static void addActivity(Activity activity, Class<?> cls) {
        activities.put(cls, activity);
    }

    public static <T extends Activity> T getActivity(Class<T> cls) {
        return (T) activities.get(cls);
    }

}
