/*
 * Loads an audio cache map from a named file on the IntentService worker thread and registers it
 * with AudioCacheService. The outcome goes out as a local broadcast (LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR) that copies the request's extras. Each job gets its own cancel signal,
 * kept in a volatile field so the main thread can cancel it from onStartCommand on a CANCEL intent
 * or from onDestroy.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the signal of the job in progress. It is written on the worker thread and cancelled on
     * the main thread.
     */
    private volatile CacheTask currentTask;

    /**
     * Constructor.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here because onHandleIntent runs jobs one at a time, so a cancel handled
                // only there would be seen after the running load had finished.
                if (action.equals("com.vallanor.bestnasheed.AudioCacheLoader.action.CANCEL")) {
                    if (currentTask != null) {
                        currentTask.cancel();
                    }
                    stopSelf();
                }

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and is no job of its own.
        if ("com.vallanor.bestnasheed.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.vallanor.bestnasheed.extra.FILENAME");
        // A missing or empty filename falls through to the ERROR broadcast.
        if (filename != null && filename.length() > 0) {
            // A new signal for each intent means a cancel affects only the job running at that
            // moment, and later intents start uncancelled. The job keeps its own signal, which
            // onDestroy may cancel and take out of the field while the load runs.
            CacheTask task = currentTask = new CancelSignal();
            try {
                // The map is built with the default cache size, and it is registered only when the
                // load finished without being cancelled.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.load(this, filename, task);
                // Cancellation is judged by this job's own task, which stays reachable even if
                // onDestroy has cleared the field.
                if (task.isCancelled()) {
                    // Broadcast cancellation
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.vallanor.bestnasheed.AudioCacheLoader.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.vallanor.bestnasheed.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    AudioCacheService.registerMap(filename, map);
                    // broadcast success
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.vallanor.bestnasheed.AudioCacheLoader.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (FileNotFoundException fnfe) {
                // Nothing to load. Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.vallanor.bestnasheed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Other I/O failures fall through to the ERROR broadcast below.
                // FileNotFoundException is a subclass of IOException, so it is caught first to get
                // its own broadcast.
                e.printStackTrace();
            }
        }
        // send error broadcast.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.vallanor.bestnasheed.AudioCacheLoader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the request has any. The other paths copy them whenever the
        // intent is not null.
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
