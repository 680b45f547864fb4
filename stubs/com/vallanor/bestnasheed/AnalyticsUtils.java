package com.vallanor.bestnasheed;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not part of this build. It only keeps whether
 * analytics is switched on; nothing is collected or sent.
 */
final class AnalyticsUtils {

    private static volatile boolean enabled = true;

    private AnalyticsUtils() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }
}
