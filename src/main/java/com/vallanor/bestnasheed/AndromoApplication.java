/*
 * Application subclass that sets up process-wide state before any screen runs. attachBaseContext
 * installs MultiDex. onCreate stores static resources and the application context, runs
 * AppInitializer, configures the rate dialog, and updates its install date and launch counter in
 * shared preferences. getAppContext and applyAnalyticsSetting depend on onCreate having stored
 * appContext.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

import app.rating.core.RateConfig;
import app.rating.core.RateUtils;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load
        // during the rest of startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();

        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        appContext = getApplicationContext();

        AppInitializer.init(this);

        // Configure rate dialog.
        RateConfig config = RateConfig.getInstance(this);
        config.installDays = 1;
        config.launchTimes = 0;
        config.remindInterval = 1;
        config.dialogOptions.messageResId = R.string.rate_popup_text;

        // A stored install date of 0, the default when the key is absent, marks the first launch;
        // the date is written once and kept on later launches.
        boolean firstTime = config.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0;
        if (firstTime) {
            SharedPreferences.Editor editor = RateUtils.getEditor(config.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // The counter grows by one per process start, e.g. a stored 4 becomes 5; apply writes it
        // asynchronously.
        int launchTimes = RateUtils.getLaunchTimes(config.context) + 1;
        SharedPreferences.Editor editor = RateUtils.getEditor(config.context);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    static void applyAnalyticsSetting(boolean disable) {
        if (disable) {
            AnalyticsUtils.disable();
        } else {
            // enable receives appContext, which is null if this runs before onCreate.
            AnalyticsUtils.enable(appContext);
        }
    }
}
