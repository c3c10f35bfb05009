package unnamed;

import android.app.Activity;

/**
 * Remembers which activity is in front.
 */
public class ActivityTracker {
    private static Activity current;

    public static void onResume(Activity activity) {
        current = activity;
    }

    /**
     * Clears the record only if it is that activity, since the next one may already have resumed.
     */
    public static void onPause(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }
}
