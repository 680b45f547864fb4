package com.vallanor.bestnasheed;

/**
 * A job that works on the audio cache for a screen.
 */
interface AudioCacheManager {
}
