/*
 * Turns a playback time in milliseconds into clock text, dropping any fraction of a second.
 */
package com.vallanor.bestnasheed;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time counts as 0. */
    static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0) {
            // Example: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
            // 1:02:05; Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
