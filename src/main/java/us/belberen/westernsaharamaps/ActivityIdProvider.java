/*
 * Derives a screen's id from its class name.
 */
package us.belberen.westernsaharamaps;

import android.app.Activity;

/**
 * Gives each screen its id: the number in its class name.
 */
final class ActivityIdProvider {
    private ActivityIdProvider() {
    }

    static int getActivityId(Activity activity) {
        // Map35362 gives 35362, and a name with no digits throws NumberFormatException.
        return Integer.parseInt(activity.getClass().getSimpleName().replaceAll("\\D", ""));
    }
}
