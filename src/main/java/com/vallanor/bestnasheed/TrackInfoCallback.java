/*
 * A single-method callback that hands back the tags read from a track.
 */
package com.vallanor.bestnasheed;

/**
 * Receives the tags read from a track, or null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
