/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type kept in the default preferences; STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            // A stored value that names no PlayerType constant, including one in the wrong case,
            // falls back to STREAM instead of failing.
            return PlayerType.STREAM;
        }
    }
}
