package app.rating.core;

import android.content.Context;

/**
 * Replacement for the rate-prompt library's settings, with the fields the app sets. One instance
 * serves the application; it holds the application context.
 */
public final class RateConfig {

    private static RateConfig instance;

    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    private RateConfig(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized RateConfig getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RateConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** Texts of the rate dialog. */
    public static final class DialogOptions {
        public int messageResId;
    }
}
