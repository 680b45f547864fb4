/*
 * Handles each request on the IntentService's worker thread: it looks up the map AudioCacheService
 * holds for the filename, writes it with AudioCacheMap.save, and sends a local broadcast whose
 * action ends in SAVED or ERROR and carries the filename. The service goes to the foreground when
 * it is created and leaves it after each request.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.vallanor.bestnasheed.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.vallanor.bestnasheed.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /** A service started with startForegroundService must soon show a notification. */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        // AudioCacheUpdater uses the same notification id, so both services share one notification
        // slot.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A filename with no registered map gives ERROR, and the file is not touched.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notification after each request; the IntentService stops itself once its
        // queue is empty.
        stopForeground(true);
    }
}
