/*
 * Holds a stream server's listener counts, bitrate and current song title. empty returns one
 * shared instance, whose fields callers must not change.
 */
package com.vallanor.bestnasheed;

/**
 * A live stream server's statistics.
 */
final class PlaybackResult {

    private static final PlaybackResult EMPTY = new PlaybackResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    static PlaybackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
