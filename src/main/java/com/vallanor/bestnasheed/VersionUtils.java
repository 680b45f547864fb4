/*
 * Reads this app's version name from the package manager and never returns null.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionUtils {

    private VersionUtils() {
    }

    /** The version name of this package, or "" when the package manager has none. */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be unset, so a null name also becomes the empty string.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
