/*
 * Holds a track's artist, album and year, all as text.
 */
package com.vallanor.bestnasheed;

/**
 * The tags of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
