/*
 * Reports whether the device counts as a tablet and locks an activity to landscape, reverse
 * landscape or portrait through setRequestedOrientation.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import fr.ralrevex.android.hm1.R;

public abstract class OrientationLock {

    public static boolean isTablet(Context context) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, and false for any
        // other text.
        return Boolean.parseBoolean(context.getString(R.string.isTablet));
    }

    public static void lockLandscape(Activity activity) {
        // The sensor variant still lets the device flip between the two landscape directions.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void lockReverseLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
