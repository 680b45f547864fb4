/*
 * StatusListener is given a file key and the new CacheItem state for that key.
 */
package com.vallanor.bestnasheed;

/**
 * Something that keeps cache states and tells a listener of their changes.
 */
interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String fileKey, CacheItem.State state);
    }
}
