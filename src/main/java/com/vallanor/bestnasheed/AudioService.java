/*
 * A started and bound service that holds one MediaPlayer at a time for the current Playlist.
 * onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS into calls to play, pause, stop and
 * startTrack. A PLAY that names a playlist the service does not hold is parked until handOver
 * receives that playlist from a background load. startTrack picks an asset, a cached file, a
 * stream or a local file as the source and prepares it asynchronously; onPrepared, onCompletion
 * and onError then set the next state. Each state change is copied into the playlist and
 * broadcast.
 */
package com.vallanor.bestnasheed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screens of each change by local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into Playlist.playerState and broadcast by name in EXTRA_STATE, so renaming a
     * constant changes what receivers get.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.vallanor.bestnasheed.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.vallanor.bestnasheed.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.vallanor.bestnasheed.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The audio cache the player screen opens; a remote track cached there plays from its file. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which playlists loaded in the background are handed to. */
    private static volatile AudioService runningService;

    /** Tracks skipped in a row because they could not be played. */
    public int skipCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only while the current remote track plays from its network address instead of a cached
     * file.
     */
    private boolean streaming;
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A PLAY waiting for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * Stored with pendingPlaylistId; handOver plays it only if the loaded playlist reports it as a
     * valid index.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy only if it is still this instance, so the static
        // hand-over reaches the live service.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request without a playlist id, or with the id already held, plays at once.
            // Example: holding playlist A, a PLAY for B stores B and the index, then fires the
            // load intent.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the playlist the request names has been loaded
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                if (intent.getStringExtra(EXTRA_TITLE) != null) {
                    // The request's title stands as the now-playing text while the playlist loads.
                    nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the parked request, so a later load of
                        // that playlist starts nothing.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gives a playlist loaded in the background to a PLAY that waits for it. */
    private static void handOver(final Playlist loaded) {
        final AudioService service = runningService;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the main thread, where onStartCommand also changes these fields and the
        // player.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist with another id, or one that rejects the index, is ignored, and the
                // request stays parked.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                        && loaded.isValidIndex(service.pendingTrackIndex)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Resumes the paused track at index, or starts the track; -1 means the current one. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: current index 3 plays track 3; with no current track (a negative index)
            // playback starts at 0.
            index = Math.max(playlist.getCurrentTrackIndex(), 0);
        }
        // Resumes only when the paused track is the one asked for; any other case builds a new
        // player.
        if (state == PlayerState.Paused && player != null && index == playlist.getCurrentTrackIndex()) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first keeps at most one MediaPlayer alive; a missing track leaves the service
        // stopped with no player.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getTrack(index) : null;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        playlist.setCurrentTrack(index);
        currentItem = item;
        // Falls back to the address when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.filename;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (item.isRemote()) {
                // A remote track whose file is on disk in the player screen's cache plays that
                // file; otherwise it streams.
                String cachedPath = cachedPath(item.filename);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.filename : cachedPath);
            } else {
                player.setDataSource(item.filePath());
            }
            setState(PlayerState.Preparing);
            // The state stays Preparing until onPrepared or onError is called.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source is handled like a player error.
            fail();
        }
    }

    /** The file the cache holds on disk for an address, or null when it holds none. */
    private static String cachedPath(String address) {
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        // containsKey ensures the address has a recorded file name, since getFilePath would
        // otherwise treat the address itself as a file name.
        String path = cache != null && cache.containsKey(address) ? cache.getFilePath(address) : "";
        // A recorded file that has since been deleted counts as not cached.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A track that starts resets the run of failures.
        skipCount = 0;
        setState(PlayerState.Playing);
    }

    /** Advances by the repeat and shuffle modes; stops past the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.next applies the repeat and shuffle modes; a negative result ends playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next >= 0) {
            startTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /**
     * Does not move to another track; skipCount grows by one per failure and is reset only in
     * onPrepared.
     */
    private void fail() {
        releasePlayer();
        skipCount++;
        setState(PlayerState.Stopped);
        String title = currentItem != null ? nowPlayingText : "";
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void pause() {
        // Ignored unless playing, so a pause while Preparing or Stopped changes nothing.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts even when the state has not changed.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // False once the player is released, even if the last track was streamed.
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the current track in ms, or -1 when unknown. */
    public int getCurrentPosition() {
        // Only Playing and Paused ask MediaPlayer; a player that is still preparing is not asked,
        // and -1 is returned.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1 when unknown. */
    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            // The broadcast carries the position asked for, not the one the seek reaches.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the mode reads OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
