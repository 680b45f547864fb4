/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * file, expands the shared current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Each job moves a PlaylistStatus through setStatus, which keeps it in a
 * volatile field and also writes it to private shared preferences, where readStatus and the is...
 * helpers can read it from any context. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The static currentPlaylist is the hand-off point: expand and
 * save read it, and successful load and expand broadcasts replace it. Cancel requests are handled
 * on the main thread in onStartCommand, which marks the volatile cancel flag, loader and expander
 * that the worker checks.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio593398_PlaylistManager extends IntentService {

    /**
     * Every public action and broadcast name starts with this prefix, which getActionPrefix
     * returns; the extra keys use a prefix of their own.
     */
    private static final String ACTION_PREFIX = "com.vallanor.bestnasheed.Audio593398.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The four resource-id extras name the string arrays an expand job reads, and each defaults to
     * 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.vallanor.bestnasheed.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.vallanor.bestnasheed.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vallanor.bestnasheed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.vallanor.bestnasheed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vallanor.bestnasheed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.vallanor.bestnasheed.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds a loaded file may have. A job without this extra uses one day,
     * and zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = "com.vallanor.bestnasheed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.vallanor.bestnasheed.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.vallanor.bestnasheed.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate, which the framework runs before any intent is delivered, so every broadcast
     * method can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread, and read or cancelled on the main thread in onStartCommand and
     * onDestroy, hence volatile. savePlaylist reuses this field for the loader that writes the
     * file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never cleared within this instance, so any later load or expand
     * job in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN in each new instance, while the copy in preferences keeps the last value
     * written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with the rest of the package through setPlaylist and getPlaylist and
     * survives from one service instance to the next.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist) {
        Audio593398_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Constructor.
     */
    public Audio593398_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio593398_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader in the field is the one writing the file, so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                // Cancel the pending or running loader
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // Cancel the pending or running expander
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the job
        // the worker is running now instead of waiting behind it. The cancel intent is still
        // passed to super, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is TimeUnit.DAYS.toMillis(1), which is 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1));
                // A null or empty filename ends the job before any loader is created. When the
                // filename is null, the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and wins over any result, so a playlist
                // that loaded just before a cancel is not broadcast as loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                // The status sent here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastPlaylistLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expansion works on the shared current playlist. Without one, the error broadcast
                // carries neither a filename nor an id.
                Playlist sourcePlaylist = getPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Callers must supply all four ids. The default of 0 is not a valid resource id,
                // and Resources.getStringArray throws NotFoundException for an id it cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                String[] files = null;
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                String[] titles = null;
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                String[] descriptions = null;
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String[] trackTypes = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The flag is read whenever the filename is not the empty string. With a null
                // filename it can still be true, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // The flag is checked before the expander is built, so a cancel that arrived
                // earlier skips the resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Each expand job builds a new expander from the source playlist's id and
                        // tracks and replaces the field, so onStartCommand and onDestroy cancel
                        // the one in use now.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.tracks);
                        if (playlistExpander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.name = sourcePlaylist.name;
                            playlistExpander.url = sourcePlaylist.url;
                            playlistExpander.details = sourcePlaylist.details;
                            // The descriptive fields are copied onto the expander first. The
                            // resulting playlist comes from toPlaylist, called on the value that
                            // expand returns.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // A cancel made while expand ran wins over its result, even when a playlist came
                // back.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // The status becomes EXPANDED before the broadcast. A requested save then runs
                    // on this same worker thread and moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which the broadcast makes
                    // current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses the current playlist as it is when this job runs, not as it was
                // when the intent was sent.
                Playlist playlist = getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor in its
     * error state, and the file's age is within the limit. Every other outcome returns null and
     * leaves the reason in status. A cancelled load leaves status at LOADING, and onHandleIntent
     * then sets it to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, and the age is measured against the loader's
                // timestamp. Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms
                // earlier, the result is STALE. A stamp later than now gives a negative age, which
                // also counts as STALE. The limit of 0 sent by createLoadIntent skips the check
                // entirely.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                    long ageMillis = timestamp - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is fresh enough.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the fresh playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    // The loader ended in its error state without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Nothing to load.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Other I/O failures end as ERROR_LOADING. FileNotFoundException is a subclass of
                // IOException, so the earlier catch is needed for it to map to NOT_FOUND.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it. A null playlist, a null or empty
     * filename, or an IOException each end with ERROR_SAVING and an error broadcast, which carries
     * the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the expand path calls this method without passing through
            // the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename);
    }

    /**
     * Each status change is written through to preferences with commit, which blocks until the
     * write is done. All callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Save a status value to the shared preferences.
     * @param key The key under which to store the value.
     * @param value The value to be stored.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Access the preferences
        final SharedPreferences prefs = getSharedPreferences("com.vallanor.bestnasheed.Audio593398.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Open a preferences editor
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the value
                editor.putString(key, value.name());
                // Commit editing
                editor.commit();
            }
        }
    }

    /**
     * Returns the status last written by any instance, or UNKNOWN if none was stored. Enum valueOf
     * throws IllegalArgumentException when the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.vallanor.bestnasheed.Audio593398.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return(status);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper is a single read from preferences, so it reflects the last setStatus call and
     * not whether the service is still running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0. That turns off the staleness check
     * in loadPlaylist, so any file that loads without error counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio593398_PlaylistManager.ACTION_LOAD, null, context, Audio593398_PlaylistManager.class);
        intent.putExtra(Audio593398_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio593398_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared current one before the broadcast is sent, so
            // a receiver calling getPlaylist sees it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio593398_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio593398_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read when the broadcast is sent, so callers set the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio593398_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the shared current one before
            // receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Return the action prefix of this class.
     * @return The action prefix of this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
