package app.rating.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the rate-prompt library's preference helpers: the launch count and install date
 * live in the preferences file "android_rate_pref_file".
 */
public final class RateUtils {

    static final String PREF_FILE_NAME = "android_rate_pref_file";
    static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";

    private RateUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }
}
