/*
 * Turns the screen a playlist is started from into a display name. getSourceId reads the
 * activity's label resource id from the package manager, and getSourceName turns that id into
 * text.
 */
package com.vallanor.bestnasheed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the screen a playlist comes from.
 */
final class AudioSourceUtils {

    private AudioSourceUtils() {
    }

    /** The string id of the screen's label, or 0 when it has none. */
    static int getSourceId(Context context) {
        if (context instanceof Activity) {
            try {
                // labelRes is 0 when the activity sets no label resource, so getSourceName then
                // falls back to the app name.
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The screen's label, or the app's name when the id names none. */
    static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId > 0 ? sourceId : R.string.app_name);
    }
}
