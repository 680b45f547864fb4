/*
 * Handles SET_DOWNLOADED requests on a worker thread. It uses the map AudioCacheService holds for
 * the named cache file, or else a new map of the default size loaded from that file. It records
 * the path, marks the entry kept and DOWNLOADED, and writes the file back. The broadcast copies
 * all the request's extras, so receivers can match the key and path.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was tagged with, which need not be the current
 * one, and saves that file. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.vallanor.bestnasheed.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.vallanor.bestnasheed.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.vallanor.bestnasheed.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.vallanor.bestnasheed.extra.KEY";
    private static final String EXTRA_PATH = "com.vallanor.bestnasheed.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // A map built here is loaded and saved but not registered with
                    // AudioCacheService by this code.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, filename, new CancelSignal());
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                // setPath creates the entry that setKeep needs, and keep is set before the trim in
                // setItemState.
                map.setPath(key, path);
                map.setKeep(key, true);
                map.setItemState(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Other actions skip the work above and report ERROR with the request's extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
