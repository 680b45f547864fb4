/*
 * Holds the cache data of one address: whether it is kept, its state, the cached file's name and
 * download progress. copy returns a separate instance, so callers can change its fields without
 * touching the original.
 */
package com.vallanor.bestnasheed;

/**
 * The cache state of one audio address.
 */
public class CacheItem {

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * One instance is shared by every caller of empty, so its fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** A kept item is never dropped to make room. */
    public boolean keep;
    public State state = State.NONE;
    /** The name of the cached file in the cache folder, or null. */
    public String cachedFilename;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.state = state;
        item.cachedFilename = cachedFilename;
        item.progress = progress;
        return item;
    }
}
