/*
 * Runs an Android service that holds the current audio cache map and hands work to helper
 * services: downloads to FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and
 * downloads for other cache files to AudioCacheUpdater. Requests arrive as start commands or as
 * direct calls on the bound service, and results come back as local broadcasts that four inner
 * receivers, registered in onCreate and unregistered in onDestroy, turn into this service's own
 * broadcasts. A count of active downloads keeps the service in the foreground; when it drops to
 * zero, the cache is saved if it changed and the notification is removed. pendingSaveName,
 * pendingLoadName and queuedLoadName skip a repeat save or load of a name already in flight and
 * hold a queued load until the running save ends. A static registry maps save file names to cache
 * maps so a map can be found by name.
 */
package com.vallanor.bestnasheed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Holds the audio cache map, starts downloads, saves and loads of the cache
 * in helper services and reports their results by local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Channel id for the channel created in onCreate on Android O and later, and for every
     * download notification built by getDownloadNotificationBuilder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions this service sends to its listeners, each the prefix plus a suffix. All are sent
     * with CATEGORY_DEFAULT through the LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_PREFIX = "com.vallanor.bestnasheed.AudioCache.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    /**
     * Sent for each item state change reported by the cache map, with the state's enum name in
     * EXTRA_STATUS and the item key in EXTRA_FILE.
     */
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * Extra keys shared with the helper services and the listeners. A key's meaning depends on the
     * action: EXTRA_FILE holds an item key in status and error broadcasts, and EXTRA_TO_PATH holds
     * a destination or deleted path.
     */
    private static final String EXTRA_PREFIX = "com.vallanor.bestnasheed.extra.";
    /**
     * Start-command actions read by onStartCommand. START and SET_ITEM pass through it without
     * doing any work.
     */
    private static final String ACTION_PREFIX = "com.vallanor.bestnasheed.AudioCache.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Result actions from FileDownloader. The receiver's filter is built from these strings, so
     * they have to match what that service sends.
     */
    private static final String DOWNLOADER_PREFIX = "com.vallanor.bestnasheed.FileDownloader.broadcast.";
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_PREFIX + "DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_PREFIX + "DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER_PREFIX + "PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER_PREFIX + "CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER_PREFIX + "ERROR";

    /**
     * Result actions from AudioCacheSaver. Each carries the file name in EXTRA_FILENAME, which is
     * compared with pendingSaveName.
     */
    private static final String SAVER_PREFIX = "com.vallanor.bestnasheed.AudioCacheSaver.broadcast.";
    private static final String SAVER_SAVED = SAVER_PREFIX + "SAVED";
    private static final String SAVER_CANCELLED = SAVER_PREFIX + "CANCELLED";
    private static final String SAVER_ERROR = SAVER_PREFIX + "ERROR";

    /**
     * Result actions from AudioCacheLoader. Each carries EXTRA_FILENAME and, for merge loads,
     * EXTRA_MERGE_AND_DELETE set to true.
     */
    private static final String LOADER_PREFIX = "com.vallanor.bestnasheed.AudioCacheLoader.broadcast.";
    private static final String LOADER_LOADED = LOADER_PREFIX + "LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER_PREFIX + "FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER_PREFIX + "CANCELLED";
    private static final String LOADER_ERROR = LOADER_PREFIX + "ERROR";

    /**
     * Result actions from AudioCacheUpdater, keyed by EXTRA_KEY and EXTRA_PATH rather than the
     * downloader's URI and path extras.
     */
    private static final String UPDATER_PREFIX = "com.vallanor.bestnasheed.AudioCacheUpdater.broadcast.";
    private static final String UPDATER_SAVED = UPDATER_PREFIX + "SAVED";
    private static final String UPDATER_CANCELLED = UPDATER_PREFIX + "CANCELLED";
    private static final String UPDATER_ERROR = UPDATER_PREFIX + "ERROR";
    /**
     * Action of the intent startUpdater sends to AudioCacheUpdater to record a finished download
     * that belongs to another cache file.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.vallanor.bestnasheed.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Private preferences file holding the not-found marks. Each mark's key is NOTFOUND_KEY_PREFIX
     * plus the cache file name, so a file named "a.cache" gives "notfound_a.cache".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * Passed as the first constructor argument of every AudioCacheMap created here, and returned
     * by defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Save name of the map now in use, empty until switchTo sets it. startDownload stamps it on
     * each download request, and the downloader receiver compares it with the name in each result
     * to tell this cache's downloads from others. It also replaces a missing name in save and load
     * commands.
     */
    String currentFilename = "";

    /**
     * Turns the map's delete outcome into a DELETED broadcast or an error broadcast with a
     * formatted message. It is attached to every map made current and detached in onDestroy.
     */
    private AudioCacheMap.CacheMapListener deleteListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String fileKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileKey, path);
                return;
            }
            broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The field initializer already creates a map. onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why the public accessors check
     * for null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Set in onCreate. Every send and receiver registration goes through it, so nothing that
     * broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional second listener. When it is non-null, it is told of each status change after the
     * local broadcast has gone out.
     */
    private CacheStatusSource.StatusListener externalStatusListener;

    /**
     * Installed as statusListener on each map made current. Each change moves lastActivityTime
     * forward, and isSaveNeeded compares that time with lastSavedTime to decide whether a save is
     * due.
     */
    private CacheStatusSource.StatusListener cacheStatusListener = new CacheStatusSource.StatusListener() {
        @Override
        public final void onStatusChanged(String fileKey, CacheItem.State state) {
            lastActivityTime = System.currentTimeMillis();
            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_STATUS_CHANGE);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_STATUS, state.name());
            bcast.putExtra(EXTRA_FILE, fileKey);
            broadcastManager.sendBroadcast(bcast);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileKey, state);
            }
        }
    };

    /**
     * Static map from save name to cache map, shared by all instances and created on first
     * registerMap. It is a ConcurrentHashMap, so it may be read and written from more than one
     * thread.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /*
     * Names of the cache files being saved and loaded, and a load waiting
     * for the current save to end.
     */
    private String pendingSaveName,
            pendingLoadName,
            queuedLoadName="";

    /* ── Broadcast receivers ──────────────────────────────────────────── */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Acts on a downloader result only when the result names the current cache file or the key
         * already has an entry in this map. The actions are tested by separate ifs, but an intent
         * has one action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null or different cache name makes the result foreign, and the branches then fall
            // back on cache.hasEntry alone.
            boolean isCurrentCache =
                    (cacheFile != null && cacheFile.equals(currentFilename));
            // Marks the item downloading and records its key as pending, so a later startDownload
            // for the same key returns at once.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileKey != null && fileKey.length() > 0
                        && (isCurrentCache || cache.hasEntry(fileKey))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemState(fileKey, CacheItem.State.DOWNLOADING);
                    // Pending keys form a set, so a key already added by startDownload is not
                    // added twice.
                    addPendingUrl(fileKey);

                    broadcastDownloading(fileKey, filePath);
                }
            }
            // For a key this map knows, sets keep and DOWNLOADED, plays it if asked, and ends its
            // pending record. A foreign result is then handed to the updater as well.
            if(DOWNLOADER_DOWNLOADED.equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileKey != null && fileKey.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(fileKey)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setKeep(fileKey, true);
                        cache.setItemState(fileKey, CacheItem.State.DOWNLOADED);

                        if (intent
                                .getBooleanExtra(EXTRA_AUTOPLAY,
                                        false)) {
                            PendingIntent autoplayPendingIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            // The autoplay intent may be missing; then nothing is played
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // isPending has to be read before removePendingUrl drops the key. A
                        // download releases one unit of activeDownloadCount when it belongs to the
                        // current cache or was still pending here.
                        boolean isPending = isPending(fileKey);
                        boolean isUserInitiated = isCurrentCache || isPending;
                        removePendingUrl(fileKey);

                        broadcastDownloaded(fileKey, toPath);

                        // The decrement comes after the broadcast, so listeners hear DOWNLOADED
                        // before a count of zero triggers the save and stopForeground.
                        if (isUserInitiated)
                            decrementActiveDownloads();
                    }

                    /* Downloads for another cache file are recorded by the updater */
                    if (!isCurrentCache) {
                        // This also runs when the key had no entry here, so a download made for
                        // another cache file is still recorded. startUpdater does nothing unless
                        // the cache name, key and path are all non-empty.
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheFile, fileKey,
                                toPath, intent);
                    }
                }
            }
            // Updates the download notification with the file's name and a progress bar. The
            // builder is shared, so each update overwrites the text and bar of the last one.
            if(DOWNLOADER_PROGRESS.equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileKey != null && fileKey.length() > 0
                        && (isCurrentCache || cache.hasEntry(fileKey))) {
                    // Current byte count of the download, used as the bar's position. A missing
                    // extra reads as 0.
                    long chunkBytes =
                            intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                    long totalBytes =
                            intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // A missing path leaves the text empty. Otherwise only the last path segment
                    // is shown, so "/data/cache/abc.mp3" becomes "abc.mp3".
                    String notifyTitle = (toPath == null) ? "" : fileNameOf(toPath);

                    // setProgress takes the maximum and then the position, both cast to int. A
                    // total of 4000000 with 1000000 done fills a quarter of the bar.
                    Notification builtNotification =
                            getDownloadNotificationBuilder()
                                    .setContentText(notifyTitle)
                                    .setProgress((int) totalBytes, (int) chunkBytes, false)
                                    .build();
                    // Uses the same id that showDownloadNotification passes to startForeground, so
                    // this replaces the foreground notification instead of adding a second one.
                    notificationManager
                            .notify(R.id.audio_download_notification, builtNotification);
                }
            }
            // Marks the item CANCELLED and sends no broadcast. The pending record and the active
            // count are released only for this cache's own downloads or keys still pending here.
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileKey != null && fileKey.length() > 0
                        && (isCurrentCache || cache.hasEntry(fileKey))) {
                    cache.setItemState(fileKey, CacheItem.State.CANCELLED);
                    if (isCurrentCache || isPending(fileKey)) {
                        removePendingUrl(fileKey);

                        decrementActiveDownloads();
                    }
                }
            }
            // Marks the item ERROR and forwards the downloader's message when it has one. Without
            // a message, a bare error with an empty file is sent.
            if (DOWNLOADER_ERROR.equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileKey != null && fileKey.length() > 0
                        && (isCurrentCache || cache.hasEntry(fileKey))) {
                    cache.setItemState(fileKey, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fileKey, errorMessage);
                    } else
                        broadcastError();

                    // Releases the pending record and the active count under the same rule as a
                    // cancelled download.
                    if (isCurrentCache || isPending(fileKey)) {
                        removePendingUrl(fileKey);

                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Ends the pending save on each of its three outcomes and then starts any queued load, so a
     * switch to another cache file waits for the current save to finish. Results whose name
     * differs from pendingSaveName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // lastSavedTime is set only on success. A cancelled or failed save leaves
                    // isSaveNeeded true, so a later saveCurrentIfChanged tries again: with
                    // activity at 1000 and this save at 1200, no save is due until the next
                    // change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcast);
                    /*
                     * End completed save operation on this file name
                     */
                    pendingSaveName = "";

                    /*
                     * Go ahead and switch caches now
                     */
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        // startLoader skips a name already pending as a load. The queue is cleared
                        // on the next line in either case.
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Sends the same CANCELLED broadcast that a cancelled load sends, so the file
                    // name is the only way to tell the two apart.
                    broadcastCancelled(fileName);

                    /*
                     * End cancelled save operation on this file name
                     */
                    pendingSaveName = "";

                    /*
                     * Go ahead and switch caches now
                     */
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // The error broadcast carries no file name, and lastSavedTime stays unchanged.
                    broadcastError();

                    /*
                     * End failed save operation on this file name
                     */
                    pendingSaveName = "";

                    /*
                     * Still switch caches
                     */
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A merge load folds the current map into the loaded one. A plain load switches to the
            // loaded map.
            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads are not tracked by pendingLoadName. A plain load is applied only
                    // if its name is still the current file name or that of the pending load, which
                    // it then becomes. Otherwise nothing happens here.
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false for an empty name, the current name, or a
                        // name with no registered map, and then nothing is broadcast.
                        if(mergeAndDelete(fileName)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename) || fileName.equals(pendingLoadName)) {
                        // pendingLoadName is cleared only after switchTo, so a startLoader call
                        // made inside switchTo for this same name is skipped.
                        switchTo(fileName, true);

                        // The queued load of this name is now done, so it must not be started
                        // again after the next save.
                        if (fileName.equals(queuedLoadName))
                            queuedLoadName = "";

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        pendingLoadName = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if (LOADER_FILE_NOT_FOUND
                    .equals(action)) {
                // For a merge load, a missing file is only marked in preferences, where
                // isMarkedNotFound can read it. For the pending plain load it is reported as an
                // error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                // Errors from merge loads are dropped with no broadcast. For a plain load, only
                // the pending name ends in an error broadcast.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. A key still pending here gives up its pending record
     * and one unit of activeDownloadCount. Otherwise the updater's outcome only leads to a
     * DOWNLOADED broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED
                    .equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_KEY);
                if (fileKey != null && fileKey.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // Plays the file through the forwarded autoplay intent, which startUpdater
                    // copied from the downloader's extras.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY,
                            false)) {
                        PendingIntent autoplayPendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        // The autoplay intent may be missing; then nothing is played
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    /* Remove from pendingUrls only if used by downloader */
                    if (isPending(fileKey)) {
                        removePendingUrl(fileKey);
                        broadcastDownloaded(fileKey, toPath);
                        decrementActiveDownloads();
                    } else
                        broadcastDownloaded(fileKey, toPath);
                }
            } else if (UPDATER_CANCELLED
                    .equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_KEY);
                if (fileKey != null && fileKey.length() > 0) {
                    /* Remove from pendingUrls only if used by the downloader */
                    if (isPending(fileKey)) {
                        removePendingUrl(fileKey);
                        decrementActiveDownloads();
                    }
                }
            } else if (UPDATER_ERROR
                    .equals(action)) {
                String fileKey = intent.getStringExtra(EXTRA_KEY);
                if (fileKey != null && fileKey.length() > 0) {
                    /* Remove from pendingUrls only if used by the downloader */
                    if (isPending(fileKey)) {
                        removePendingUrl(fileKey);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Each receiver is null until onCreate registers it and becomes null again after onDestroy
     * unregisters it. The null checks keep a repeated onCreate from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Times of the last completed save and of the last change of the cache
     */
    private long lastSavedTime, lastActivityTime;

    /*
     * URLs with a download in progress
     */
    private Set<String> pendingUrls;


    /* ── Download state ───────────────────────────────────────────────── */

    private  int activeDownloadCount;

    /**
     * Fetched in onCreate, and used to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Built on first use and then reused, so settings made on it carry over to later
     * notifications.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;

    /**
     * Sets up the broadcast manager, the notification channel, the status listener of the map in
     * use, and the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel
                    .setLockscreenVisibility(
                            Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager
                    .createNotificationChannel(notificationChannel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

        // Attaches the status listener here, because the map made by the field initializer has
        // none yet.
        cache.statusListener = cacheStatusListener;

        // Registers one receiver for all five downloader results.
        if(downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter =
                    new IntentFilter(
                            DOWNLOADER_DOWNLOADED);
            downloaderIntentFilter
                    .addAction(DOWNLOADER_DOWNLOADING);
            downloaderIntentFilter.addAction(DOWNLOADER_PROGRESS);
            downloaderIntentFilter.addAction(DOWNLOADER_CANCELLED);
            downloaderIntentFilter.addAction(DOWNLOADER_ERROR);
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver =
                    new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(
                        downloaderReceiver, downloaderIntentFilter);
        }
        if(saverReceiver == null) {
            IntentFilter saverReceiverIntentFilter =
                    new IntentFilter(SAVER_SAVED);
            saverReceiverIntentFilter
                    .addAction(SAVER_CANCELLED);
            saverReceiverIntentFilter
                    .addAction(SAVER_ERROR);
            saverReceiverIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver =
                    new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        saverReceiverIntentFilter);
                // pendingSaveName starts as null, and this sets it to "" so the equality checks
                // and startSaver begin from an empty name.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverIntentFilter =
                    new IntentFilter(LOADER_LOADED);
            loaderReceiverIntentFilter
                    .addAction(LOADER_FILE_NOT_FOUND);
            loaderReceiverIntentFilter
                    .addAction(LOADER_CANCELLED);
            loaderReceiverIntentFilter
                    .addAction(LOADER_ERROR);
            loaderReceiverIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver =
                    new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver,
                        loaderReceiverIntentFilter);
                // Same for pendingLoadName. queuedLoadName is already "" from its declaration.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverIntentFilter =
                    new IntentFilter(UPDATER_SAVED);
            updaterReceiverIntentFilter
                    .addAction(UPDATER_CANCELLED);
            updaterReceiverIntentFilter
                    .addAction(UPDATER_ERROR);
            updaterReceiverIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver =
                    new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver,
                        updaterReceiverIntentFilter);
        }
    }

    /**
     * Dispatches start-command actions on the main thread. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName == null || fileName.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
                // lastActivityTime is later than lastSavedTime.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded()) {
                    saveCache(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name with an empty currentFilename stays empty, and startLoader then
                // does nothing.
                startLoader((fileName == null || fileName.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0
                        ? currentFilename : fileName);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                // The autoplay PendingIntent extra may be absent, in which case null is passed and
                // nothing is played later.
                if (action.equals(ACTION_DOWNLOAD)) {
                    startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /*service life cycle*/
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Unregisters the receivers before the final save, so the result of that save reaches no
     * receiver here. Because pendingSaveName was reset to "" just before, startSaver does not skip
     * it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }
        // registerMap inside startSaver stores the map under its name before the field is cleared,
        // so the map stays reachable by name afterwards.
        saveCurrentIfChanged();
        // Detaches both listeners so a map still held in the registry no longer calls back into
        // the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    /* ==== Local broadcasts ============================================= */

    final void broadcastDownloading(String fileKey, String cachePath) {
        // The key goes in EXTRA_FROM_URI and the path in EXTRA_TO_PATH, the same pair that
        // DOWNLOADED, ALREADY_IN_CACHE and DELETED use.
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_DOWNLOADING);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FROM_URI, fileKey);
        theIntent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(theIntent);
    }
    /**
     * Sent from the downloader receiver for this map's keys and from the updater receiver for
     * saved results.
     */
    final void broadcastDownloaded(String fileKey, String cachePath) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_DOWNLOADED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FROM_URI, fileKey);
        theIntent.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(theIntent);
    }

    private void broadcastAlreadyCached(String fileKey,
                                        String cachePath) {
        // Sent only by startDownload, when the key's file still exists on disk and nothing is
        // downloaded.
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FROM_URI, fileKey);
        bcast.putExtra(EXTRA_TO_PATH, cachePath);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastLoaded(String fileName) {
        // Sent after a plain load is switched to or a merge load is merged, carrying the loaded
        // file's name.
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_CANCELLED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Despite the parameter's name, EXTRA_TO_PATH here carries the path of the deleted file.
     */
    final void broadcastDeleted(String fileKey, String fileName) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_DELETED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FROM_URI, fileKey);
        bcast.putExtra(EXTRA_TO_PATH, fileName);
        broadcastManager.sendBroadcast(bcast);
    }


    final void broadcastError() {
        // Error with no message and an empty EXTRA_FILE, used for save and load failures and for
        // download errors without text.
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastErrorMessage(String file, String message) {
        // Same action as broadcastError, adding a message and the item's key, so listeners can
        // check EXTRA_ERROR_MESSAGE to tell the two apart.
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        bcast.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(bcast);
    }

    
    /* ==== static utility helpers ======================================= */

    private static void markNotFound(Context context, String fileName) {
        // Null or empty names are ignored. apply writes asynchronously, so the mark is seen in
        // memory at once and reaches disk later.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /*
     * Whether the given cache file was marked as no longer existing
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean isMarkedNotFound = false;
        // An empty name reports false without reading preferences. Otherwise the stored mark
        // decides, defaulting to false.
        if (fileName.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);

            isMarkedNotFound = (settings != null
                    && settings.getBoolean(NOTFOUND_KEY_PREFIX + fileName,
                    false));
        }
        return isMarkedNotFound;
    }

    /*
     * Merges the current cache into the map registered under the given name,
     * makes that map current and registers it under the current name; then
     * deletes the saved file and forgets the given name.
     */
    private boolean mergeAndDelete(final String fileName) {
        // Works only for a non-empty name other than currentFilename that has a registered map.
        // For example, with current "main" and loaded "old", old's map takes in main's entries,
        // becomes current, is registered as "main", and "old" is deleted, marked not found and
        // dropped from the registry.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(currentFilename)) {
            AudioCacheMap cacheMap = getMap(fileName);
            if (cacheMap != null) {
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = cacheStatusListener;

                // The current map's entries go into the loaded one, not the other way round, and a
                // map is never merged into itself.
                if (cacheMap != cache && cache != null)
                    cacheMap.mergeFrom(cache);

                cache = cacheMap;

                registerMap(currentFilename, cache);

                /*
                 * Delete the save (this can fail asynchronously)
                 */
                File f = getFileStreamPath(fileName);

                String path = f.getAbsolutePath();

                if (f.exists()) {
                    // The delete result is not acted on, and the not-found mark is written whether
                    // or not a file existed.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {

                        }
                    });
                    deleter.execute(path);
                }

                markNotFound(AudioCacheService.this, fileName);

                if (fileName != null && fileName.length() > 0) {
                    if (cacheRegistry != null)
                        cacheRegistry.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /*
     * Hands a download for another cache file to the updater service
     */
    private void startUpdater(String cacheFile, String fileKey, String path, Intent source) {
        // All three values must be non-empty, or nothing is sent.
        if (cacheFile != null && !cacheFile.isEmpty()) {
            if (fileKey != null && !fileKey.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        // The downloader's extras are copied first, so the three explicit puts
                        // below override any same-named extras, and autoplay extras reach the
                        // updater.
                        updaterIntent.putExtras(source.getExtras());
                    }
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
                    updaterIntent.putExtra(EXTRA_KEY, fileKey);
                    updaterIntent.putExtra(EXTRA_PATH, path);
                    // Started as a foreground service. On Android O and later, the updater must
                    // call startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    private void addPendingUrl(String fileKey) {
        // The set is created on first use, and removePendingUrl drops it again when it empties.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fileKey);
    }

    final boolean isPending(String fileKey) {
        // A null set, which is the empty state, or a null key both report false.
        return (pendingUrls != null && fileKey != null && pendingUrls
                .contains(fileKey));
    }

    /**
     * Removing an absent key is harmless. Dropping the empty set lets null stand for "nothing
     * pending".
     */
    private void removePendingUrl(String fileKey) {
        if (pendingUrls != null) {
            pendingUrls.remove(fileKey);
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    private void decrementActiveDownloads() {
        // Clamps at zero so that an extra result cannot drive the count negative. With two
        // downloads running, the first result leaves 1 and the service stays in the foreground;
        // the second leaves 0, saves if changed, and removes the notification.
        if (--activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /* ==== notification helpers ========================================= */

    /**
     * Counts one more active download and keeps the service in the
     * foreground with the given notification.
     */
    private void showDownloadNotification(
            Notification builtNotification) {
        // Each started download counts once. Repeating startForeground with the same id only
        // replaces the notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification,
                builtNotification);
    }


    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            // Only-alert-once keeps progress updates from sounding again, and ongoing keeps the
            // user from swiping the notification away while downloads run.
            downloadNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(
                                    getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download)
                            .setTicker("").setOnlyAlertOnce(true)
                            .setOngoing(true).setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }
/**
     * Convenience method for {@code startDownload}; does a plain
     * download.
     *
     * @param fromUri where to download file from
     * @return true if download is starting, else false
     */
    public final boolean download(final String fromUri) {
        // Never overwrites, never autoplays, and passes no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(final String fromUri, boolean
            overwriteCached, boolean pleaseAutoPlay,
                                 final PendingIntent autoPlayIntent) {
        // A key already downloading counts as started, and nothing else is done.
        if (isPending(fromUri)) {
            return true;
        }

        // Returns false when there is no map, no URI, or no network. In those cases the item's
        // state is left unchanged.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwriteCached) {
                // Unless overwriting, a mapped key whose file still exists is reported as already
                // cached and set READY. A mapped key whose file is gone falls through and is
                // downloaded again.
                if (cache.containsKey(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File toFile = new File(toPath);

                    /*
                     * Double-check this item is actually still cached
                     */
                    if (toFile.exists()) {
                        cache.setItemState(fromUri,
                                CacheItem.State.READY);

                        broadcastAlreadyCached(fromUri, toPath);
                        return true;
                    }
                }
            }

            if (CacheConnectivity.isNetworkAvailable()) {
                // Marks the item QUEUED, ensures the cache directory exists, and allocates and
                // stores a path before the downloader is told where to write.
                cache.setItemState(fromUri, CacheItem.State.QUEUED);

                File path = new File(cache.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                path.mkdirs();
                String toPath = cache.allocatePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloadServiceIntent =
                        new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra(EXTRA_FROM_URI
                        , fromUri);
                downloadServiceIntent.putExtra(EXTRA_TO_PATH,
                        cache.getFilePath(fromUri));
                downloadServiceIntent.putExtra(
                        EXTRA_ACCEPT_HEADER,
                        "audio/*");
                downloadServiceIntent.putExtra(
                        EXTRA_AUTOPLAY, pleaseAutoPlay);
                // Stamps the current cache name so the downloader's results can be routed back to
                // this map, or to the updater if the map has changed by then.
                downloadServiceIntent.putExtra(
                        EXTRA_AUDIO_CACHE_FILENAME,
                        currentFilename);
                downloadServiceIntent.putExtra(
                        EXTRA_TIMESTAMP,
                        System.currentTimeMillis());

                if (autoPlayIntent != null)
                    downloadServiceIntent.putExtra(
                            EXTRA_AUTOPLAY_INTENT,
                            autoPlayIntent);

                // The downloader is always told not to overwrite, whatever overwriteCached was.
                downloadServiceIntent.putExtra(
                        EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadServiceIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptable);

                // Only a download handed to the downloader shows and counts the notification, so
                // its result balances the count.
                Notification builtNotification =
                        getDownloadNotificationBuilder().setContentText("").build();
                showDownloadNotification(builtNotification);
                startService(downloadServiceIntent);

                // Recorded as pending after the downloader starts, so repeat calls for this URI
                // return true until a result clears it.
                addPendingUrl(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Delete file from internal storage, if cached
     *
     * @param fromUri key of the file to delete
     * @return true if cache map contained the fromUri key and we are *trying* to delete
     * the file
     */
    public final boolean deleteCached(final String fromUri) {
        // Returns true whenever the key is in the map, even when the path is empty or the delete
        // later fails. Outcomes arrive by broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache
                    .containsKey(fromUri)) {
                final String path = cache.getFilePath(fromUri);

                if (path != null && path.length() > 0) {
                    File f = new File(path);

                    if (f.exists()) {
                        // The callback runs after the asynchronous delete. On success the item is
                        // unkept and set READY before DELETED is sent; on failure an error with
                        // the path is sent.
                        FileDeleter deleter =
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {

                                        if (success) {
                                            /*
                                             * The file is gone, so the item
                                             * no longer needs to be kept
                                             */
                                            cache.setKeep(fromUri,false);

                                            cache.setItemState(fromUri,
                                                    CacheItem.State.READY);

                                            broadcastDeleted(fromUri, path);
                                        } else
                                            broadcastErrorMessage(fromUri, getString(
                                                    R.string.unable_to_delete_file,
                                                    path));
                                    }
                                });
                        deleter.execute(path);
                    } else {
                        /* No file to delete, so only the cache item changes */
                        cache.setKeep(fromUri, false);
                        cache.setItemState(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
/* ==== cache file helpers ============================================ */

    final void saveCache(String fileName) {
        // Saves the map in use under the given name.
        startSaver(fileName, cache);
    }

    private void startSaver(String fileName, AudioCacheMap theCache) {
        // A null or empty name, a missing map, or a name already being saved starts nothing. A
        // different name replaces pendingSaveName, so the earlier save's result is then ignored.
        if (fileName != null && fileName.length() > 0 && theCache != null
            && !fileName.equals(pendingSaveName)) {
        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);

        /*
         * The saver looks the map up by file name
         */
            registerMap(fileName, theCache);

        // Set before the saver starts, so its result can be matched against this name.
        pendingSaveName = fileName;

            saveCacheIntent.putExtra(EXTRA_FILENAME, fileName);
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    final void startLoader(String fileName) {
        // A name already pending as a load is skipped. The load is started as a plain service, not
        // a foreground one.
        if (fileName != null && fileName.length() > 0 && !fileName
                .equals(pendingLoadName)) {
            Intent loadCacheIntent =
                    new Intent(this, AudioCacheLoader.class);
            loadCacheIntent
                    .putExtra(EXTRA_FILENAME, fileName);

            // Set before startService, so the loader's result is matched against this name.
            pendingLoadName = fileName;

            startService(loadCacheIntent);

            // A queued load of this name is now running, so it is removed from the queue.
            if (fileName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    public static void registerMap(String fileName,
                                   AudioCacheMap cacheMap) {

        // An empty name is ignored, and a null map removes the name's entry.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(fileName, cacheMap);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }

    /*
     * Looks up the cache map registered under a save name
     */
    public static AudioCacheMap getMap(String fileName) {
        // Returns null for an empty name, an unset registry, or an unregistered name.
        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            cacheMap = cacheRegistry.get(fileName);

        return cacheMap;
    }

    final void switchTo(String fileName, boolean merge) {
        /*
         * Use the map registered under the name, merging the current one
         * into it if asked; without one start with an empty map and load it
         */
        AudioCacheMap cacheMap = getMap(fileName);
        // With no map registered, an empty one is made current, registered under the name, and
        // then loaded. The current map's entries are not carried over in that case.
        if (cacheMap == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
                    deleteListener);

            cache.statusListener = cacheStatusListener;

            registerMap(fileName, cache);
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // Merges the current map into the found one only when asked and when they are
            // different objects.
            if (merge && cache != null && cacheMap != cache)
                cacheMap.mergeFrom(cache);

            cache = cacheMap;
        }

        // Set last. The loader receiver compares each LOADED name with this and with the pending
        // load's, so a load for a name switched away from is ignored once another load is pending.
        currentFilename = fileName;
    }

    private boolean isSaveNeeded() {
        // Any status change after the last successful save makes a save due. Both times start at
        // 0, so no save is due before the first change.
        return lastActivityTime > lastSavedTime;
    }

    private void saveCurrentIfChanged() {
        // Saves under currentFilename. While that is empty, startSaver does nothing.
        if (isSaveNeeded()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Get the direct path to the cache's storage directory in the file system.
     *
     * @return Directory where downloadable and cached files are written.
     */
    public final String getCacheDirectory() {
        // Empty once onDestroy has cleared the map.
        String result = "";
        if (cache != null)
            result = cache.getDirectory();
        return result;
    }

    /**
     * Get the cached state for a URL.
     *
     * @param fileKey URL key as appears in FROM_URI extras
     * @return Cached state for the given URL, or an empty CacheItem
     */
    public final CacheItem getCacheItem(String fileKey) {
        // Returns CacheItem.empty() when no map is set.
        return (cache != null ? cache.getItem(fileKey) :
                CacheItem.empty());
    }

    /**
     * Get the cached state availability on the given URL.
     *
     * @param fileKey URL key as appears in FROM_URI extras
     * @return true if cache map has this URL stored, else false
     */
    public final boolean hasEntry(String fileKey) {
        // Uses the map's hasEntry, the same test the downloader receiver uses to accept results
        // for other cache files.
        return (cache != null ? cache.hasEntry(fileKey) : false);
    }

    public final boolean isCached(String fileKey) {
        // Uses containsKey, the test startDownload and deleteCached use, rather than hasEntry.
        return (cache != null ? cache.containsKey(fileKey) : false);
    }

    /**
     * The setters below do nothing while no map is set.
     */
    public final void setKeep(String fileKey, boolean keep) {
        if (cache != null)
            cache.setKeep(fileKey, keep);
    }

    public final void setProgress(String fileKey, int progress) {
        if (cache != null)
            cache.setProgress(fileKey, progress);
    }

    public final void setState(String fileKey, CacheItem.State state) {
        if (cache != null)
            cache.setItemState(fileKey, state);
    }

    public final void setProgressAndState(String fileKey, int progress,
                                   CacheItem.State state) {
        if (cache != null)
            cache.setProgressAndState(fileKey, progress, state);
    }

    public final String getFilePath(String fileKey) {
        // An empty string stands for "no map".
        return (cache != null ? cache.getFilePath(fileKey) : "");
    }

    public final String getFileName(String fileKey) {
        return (cache != null ? cache.getFileName(fileKey) : "");
    }

    /*
     * Return just the tail part of the given absolute path
     */
    static String fileNameOf(String path) {
        // A null path gives "". A backslash is looked for only when there is no forward slash, so
        // "C:\a\b.mp3" gives "b.mp3", "a/b\c" gives "b\c", and "dir/" gives "".
        String leafName = "";
        if (path != null) {
            int slash = path.lastIndexOf('/');
            if (slash < 0)
                slash = path.lastIndexOf('\\');

            if (slash >= 0)
                leafName = path.substring(slash + 1);
            else
                leafName = path;
        }
        return leafName;
    }

    static int defaultCacheSize() {
        // Same value used for the maps this service creates.
        return DEFAULT_CACHE_SIZE;
    }
}
