/*
 * Shows a fixed list of audio tracks and lets the user play them through a bound AudioService,
 * download them through an AudioCacheService, share them, view their tags or stream status, and
 * set them as ringtone, notification or alarm sound. onCreate either builds the playlist from four
 * parallel resource arrays or, when the list is expandable, asks Audio593398_PlaylistManager to
 * load or expand it, and that result arrives later as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters them again, so service and broadcast callbacks only
 * arrive between those two calls. The activity's playlist and the service's playlist are matched
 * with isSameAs, and the player controls follow the service only while it plays this list. Shuffle
 * and repeat modes persist in shared preferences, and context menu group ids route each track
 * action to its handler.
 */
package com.vallanor.bestnasheed;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.bestnasheed.Playlist.AdvanceReason;
import com.vallanor.bestnasheed.Playlist.Origin;
import com.vallanor.bestnasheed.Playlist.PlaylistExpander.ExpanderState;
import com.vallanor.bestnasheed.Playlist.RepeatMode;
import com.vallanor.bestnasheed.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport and indicator buttons and as the adapter's
 * item-click and context-menu listener: updatePlaylistAdapter passes this activity into the
 * PlaylistAdapter it creates, so row taps reach onItemClick and long presses reach
 * populateContextMenu.
 */
public class Audio593398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean enabledByDefault = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593398_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Source id for this list, -1 until onCreate asks AudioSourceUtils for it. It is read only to
     * name the source in share text when no track text is available.
     */
    int sourceId = -1;

    // permission request and track remembered while the user is asked for permission
    private int pendingPermissionRequest = -1;
    /**
     * Both fields stay -1 while no ringtone-type request is pending. requestWriteStorageAndSet and
     * requestWriteSettingsAndSet set them together to the menu type (1 to 3) and the track index,
     * and clearPendingPermission resets both after a result, a refusal or a cancelled dialog.
     * onActivityResult resumes a request only when neither is -1.
     */
    private int pendingPermissionTrack = -1;

    // main playlist
    private Playlist playlist;
    /**
     * Palette color for the music controls background, written only when onToolbarSwatchReady gets
     * a real swatch rather than -1.
     */
    private int swatchColor;

    // UI controls
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so saveListState can read the first fully visible row,
     * restoreListScroll can scroll back to it, and the go-to-current-track menu item can jump to
     * the playing row.
     */
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu item, or null before the menu is built or when needRefreshAction removed it.
     * showRefreshAction can only place its progress view once this is set; otherwise it sets
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private MenuItem refreshMenuItem;

    // player
    private AudioService audioService;
    /**
     * Receiver for player broadcasts, created and registered in onStart and unregistered and
     * nulled in onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * serviceBinding is set before each bindService call so a second onStart does not bind again
     * while the first connection is still pending. onServiceConnected does not clear it, so both
     * flags are reset only in onStop, which unbinds whenever either is set.
     */
    private boolean serviceBinding = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * as soon as both the playlist and the service are present, by onServiceConnected or
     * updatePlaylistAdapter, whichever runs with both; each resets it to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is waiting, track 0 starts once the service and playlist are
     * ready; the same two places clear it after acting.
     */
    private boolean startPlaybackPending;

    // cache
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager loadTask;
    /**
     * Holds the boolean returned by bindService, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheServiceBound;
    /**
     * Task started on every cache service connection and cancelled in onStop, because it reads the
     * activity's playlist and service fields from a background thread.
     */
    private CacheStateTask cacheTask;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat indicator replace the
     * shown text instead of queueing new toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    /**
     * applyColorScheme overwrites both at the end of onCreate and again when the toolbar swatch is
     * ready. The primary color tints play, pause, previous, next and the time and title texts; the
     * secondary color tints the shuffle and repeat indicators while they are inactive.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a newer now-playing
     * text may replace it.
     */
    private String statusText;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * These flags decide which context menu entries populateContextMenu adds and whether the share
     * action stays in the options menu; the ringtone, notification and alarm flags are checked
     * again when an entry is chosen.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggled on each blink run: the time is shown when this is true and hidden otherwise, then
     * the value flips.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Set when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress view. It is saved in instance state so a pending spinner survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track list is handled by Audio593398_PlaylistManager, which loads, expands and
     * saves it, instead of being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedForConfigChange;

    boolean showingTrackInfo;
    /**
     * showingTrackInfo is true while the track-info dialog (id 2) is open; its OK button and
     * cancel clear it. trackInfoScrollY is the dialog's scroll offset, saved in instance state and
     * reapplied once the description text is laid out.
     */
    int trackInfoScrollY;

    /**
     * Content view of the track-info dialog, inflated anew each time onCreateDialog builds dialog
     * 2 and used by onPrepareDialog and onSaveInstanceState to reach its fields.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Texts shown by the track-info dialog. setTrackInfo fills them, and onSaveInstanceState
     * stores them so a dialog restored after recreation can be refilled without fetching again.
     */
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the spinner dialog (id 3) shows. It is saved as a
     * parcelable so a recreated activity fetches again for the same track, and it is cleared when
     * the info arrives, the spinner is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the track-info dialog, cancelled when the spinner is cancelled or in
     * onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Address of the last live stream whose fetch gave no PlaybackResult; onPrepareDialog does not
     * fetch that address again and shows empty info at once. volatile makes a write from a task
     * callback visible to other threads.
     */
    volatile String lastBadHtml; // file or URL

    /**
     * Connection to the player service. On connect it refreshes the controls, reconciles the
     * activity and service playlists and then performs any pending automatic start.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service; the later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first reflect whether the
            // service already plays this list.
            refreshPlayerUi();
            // A service paused on this list restarts the blinking time that marks the paused
            // state.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Check for active playlist match now
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same list: the activity adopts the service's instance, so both share one
                    // object and its current index, shuffle order and player state stay identical;
                    // the adapter is switched to that instance too. A different, non-empty service
                    // list is left as it is.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // skipCount is reset and auto-resume turned off whenever the activity
                        // adopts or hands over a list; the same pair precedes the context menu's
                        // pause, stop and back-to-start commands.
                        audioService.skipCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Make service playlist equivalent to list
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack from the intent wins over startPlaybackPending, and both are
                // cleared so the start happens only once. Example: launched with AutoPlayTrack 3,
                // the first connection plays track 3; a later reconnect after onStop and onStart
                // finds -1 and plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are redrawn with the modes resolved now that the service is known.
            updateShuffleIndicator(getPlaylistModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes the service work on the shared cache
     * file, queues a merge of this activity's own cache file, and starts CacheStateTask to bring
     * the list's cache states in line.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService service = audioCacheService;
            // Switches the service to AudioService.CACHE_FILE when it is on a different file. A
            // loaded cache that belongs to another named file is registered and saved before
            // switching; a loaded cache with no filename is switched with true, and no loaded
            // cache at all with false. An empty CACHE_FILE skips the whole step.
            String filename = AudioService.CACHE_FILE;
            if (filename.length() > 0) {
                if (service.cache != null) {
                    if (!filename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.switchTo(filename, true);
                        } else {
                            AudioCacheService.registerMap(service.currentFilename, service.cache);
                            service.saveCache(service.currentFilename);
                            service.switchTo(filename, false);
                        }
                    }
                } else {
                    service.switchTo(filename, false);
                }
            }

            AudioCacheService cacheService = audioCacheService;
            // This activity's own cache file is merged into the current cache by AudioCacheLoader,
            // with the merge-and-delete flag set, unless it was marked not found or already is the
            // service's current file.
            String mergeFilename = "Audio593398_cache.dat";
            if (mergeFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.vallanor.bestnasheed.extra.FILENAME", mergeFilename);
                intent.putExtra("com.vallanor.bestnasheed.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheStateTask();
            // The activity is set before execute because doInBackground reads its playlist and
            // services right away.
            cacheTask.activity = Audio593398.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    // Toggles the visibility of the current time to make it blink
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        // With blinkVisible false at first, the first run hides the current time and sets the
        // flag, and the next run shows it again; stopBlink cancels the runner and leaves the view
        // visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it sets the seek bar and the current time,
     * then reposts itself only if the service is still playing. refreshPlayerUi starts the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar, so the loop ends once onStop nulls
                        // seekBar and the next run fails the null check.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, then picks how the playlist is obtained: a
        // load request to the playlist manager when expandable, a direct build from resources
        // otherwise, or waiting on a manager that is already busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593398_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // prevent duplicate id exception by setting inflated view id here
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        // Fixed size tells it that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only while still -1.
        if (sourceId == -1) {
            sourceId = AudioSourceUtils.getSourceId(this);
        }

        // true if the track info was showing or still being fetched
        boolean restoringTrackInfo;

        // Restore state from savedInstanceState
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the info dialog was open or a fetch was pending at
            // save time; it decides the playlist load age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item makes the spinner's onPrepareDialog fetch again for the same
            // track.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the saved title text, which also stores it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three are restored here and used by the busy-manager branch below, which only
            // recomputes them on a fresh start.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;

        // The manager is idle: decide between asking it for the list and building the list here.
        if (!Audio593398_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the menu. The request reaches the
                // manager as a max age: DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved list
                // up to 24 hours old qualifies.
                needRefreshAction = true;
                // Normally a saved playlist up to a day old is accepted. While the track-info
                // dialog is being restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the list inline from four parallel string arrays under the same name, id
                // and origin that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio593398/playlist_0";
                expander.state = ExpanderState.RUNNING;
                Resources resources = getResources();
                String[] filenames = resources.getStringArray(R.array.Audio593398_track_files);
                String[] names = resources.getStringArray(R.array.Audio593398_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio593398_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio593398_track_types);
                expander.tracks = null;
                expander.state = ExpanderState.RUNNING;
                // a cancelled expansion is neither time-stamped nor marked as done
                expand:
                {
                    // The arrays must all exist and have equal length. Example: 5 filenames,
                    // titles and descriptions but 4 types fails the check, so tracks stays null
                    // while the timestamp and DONE state are still set.
                    if (filenames != null && names != null && descriptions != null && trackTypes != null
                            && filenames.length == names.length
                            && filenames.length == descriptions.length
                            && filenames.length == trackTypes.length) {
                        expander.tracks = new ArrayList<>(filenames.length);
                        for (int index = 0, length = filenames.length; index < length; index++) {
                            if (expander.state == ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String filename = filenames[index];
                            // Each type string must be the exact name of a TrackType constant;
                            // Enum.valueOf throws IllegalArgumentException otherwise.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[index]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.filename = filename;
                            builder.title = names[index];
                            builder.description = descriptions[index];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.tracks.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = ExpanderState.DONE;
                }
                // Modes come from preferences or defaults, and the id is this activity's class
                // name, the same values expandPlaylist puts on its list.
                expander.origin = Origin.AUTOMATIC;
                expander.shuffleMode = getPlaylistModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.id = getClass().getName();
                playlist = expander.build();
                // Installs the adapter; autoplay only happens here if the service is already
                // bound, otherwise onServiceConnected does it.
                updatePlaylistAdapter();
            }
        } else {
            // Playlist is busy already
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a load in progress does not.
            if (Audio593398_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AppInitializer.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation gives one of the Surface rotation constants.
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorScheme to take the primary color from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Applies the control colors; -1 takes the primary color from the toolbar theme.
     */
    private void applyColorScheme(final int primary) {

        // With -1 and no toolbar theme attribute, primaryColor keeps its current value.
        if (primary == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = primary;
        }

        // secondaryColor starts equal to the primary and is then derived from it through the
        // toolbar theme when one resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // SRC_IN replaces each icon's color with the tint while keeping its shape.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the palette is ready to use to set theme colors.
     *
     * @param swatchRgb background color for the music controls, or -1
     * @param titleColor best fit for title
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {

        // -1 means no swatch, and the controls keep their background.
        if (swatchRgb != -1) {

            swatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // The title color becomes the primary control color; a titleColor of -1 takes the theme
        // route instead.
        applyColorScheme(titleColor);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Binds the player and cache services and registers the three local receivers. Each step
        // is guarded so repeated onStart calls without onStop do not bind or register twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.vallanor.bestnasheed.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.vallanor.bestnasheed.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.vallanor.bestnasheed.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process. The filter
            // covers state, now-playing text, position, track change and error broadcasts.
            IntentFilter filter = new IntentFilter("com.vallanor.bestnasheed.broadcast.STATE_CHANGED");
            filter.addAction("com.vallanor.bestnasheed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.vallanor.bestnasheed.broadcast.POSITION_CHANGED");
            filter.addAction("com.vallanor.bestnasheed.broadcast.TRACK_CHANGED");
            filter.addAction("com.vallanor.bestnasheed.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.vallanor.bestnasheed.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.vallanor.bestnasheed.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the player connection arrives this shows the idle state; onServiceConnected
        // refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable list is brought up to date from the
        // manager's status: an expanded list is expanded again, and a saved one is loaded if no
        // older than a day.
        super.onRestart();
        if (playlistExpandable) {
            AppInitializer.reset();
            PlaylistStatus status = Audio593398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the current track every time the activity leaves the
        // front.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AppInitializer.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving comes first, while the playlist and service are still at hand, and is skipped
        // when the manager is already saving or expanding.
        if (playlistExpandable && !Audio593398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // The task reads this activity's services, which are unbound just below.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while binding is still pending, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the views makes the next refresh look them up again, and ends the progress loop
        // because it reposts through seekBar.
        trackTitleView = null;
        seekBar = null;

        // With the manager receiver gone, no PLAYLIST_EXPANDED broadcast would arrive to hide a
        // spinner left on.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Clear up anything that might still be running to avoid leaks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys written here are the ones onCreate reads back, so a renamed key must change in
        // both places.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the last stored
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track arrays. It passes an empty
     * list carrying name, origin, modes and id through the manager's static setPlaylist, and the
     * array resource ids, save filename and save-after-expanding flag through the intent. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.vallanor.bestnasheed.Audio593398.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593398_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio593398/playlist_0";
        expander.origin = Origin.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = getClass().getName();

        Audio593398_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593398_track_files);
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593398_track_titles);
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593398_track_descriptions);
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593398_track_types);

        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.FILENAME", "Audio593398_playlist.json");
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as its click and context-menu listener, and
     * later only swaps the playlist into it. Then it restores the saved scroll row and performs
     * any pending automatic start.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped or paused on another
            // list. Example: autoPlayTrack 2 while the service is paused on this list gives false
            // || (true && false), so nothing starts, but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Has to be used exactly once
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    // Nothing is pending, so startPlaybackPending is already false.
                    return;
                }
                boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the activity's list, then, if the adapter has an item there and
     * the service is known, hands the list to the service and sends it the play action with the
     * track index. Without the service only the index changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentTrack(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.vallanor.bestnasheed.extra.TRACK_INDEX", position);
            // startService keeps the service running after this activity unbinds.
            startService(intent);
            // A null title view makes refreshPlayerUi take the title from the service's
            // now-playing text.
            trackTitleView = null;
            // If the connection was lost the same intent is used to bind again; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file for the shuffle and repeat modes, separate from the
        // activity's own getPreferences file that holds the list position.
        return getSharedPreferences("com.vallanor.bestnasheed.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator and persists
     * the mode name; the toast shows only for non-empty text.
     */
    private void setRepeatMode(final RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list; switching to shuffle
     * reshuffles both.
     */
    private void setPlaylistMode(final ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean copiedShuffledPlaylist = false;
                if (playlist != null) {
                    // The service list receives a copy of the activity's shuffle order when the
                    // sizes match or it has no tracks, so both step through the same order.
                    // Example: 10 tracks on each side copies the order; 10 against 12 shuffles the
                    // service list on its own.
                    if (playlist != null && playlist.shuffleOrder != null
                            && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedShuffledPlaylist = true;
                    }
                }
                // If different size etc, shuffle independently
                if (!copiedShuffledPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * getStoredRepeatMode falls back to OFF whenever the preferences exist, so the playlist and
     * service fallbacks only apply when getPrefs returns null.
     */
    private RepeatMode getRepeatModeOrDefault() {
        RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode: the stored mode first, which defaults to SEQUENTIAL whenever
     * preferences exist.
     */
    private ShuffleMode getPlaylistModeOrDefault() {
        ShuffleMode mode = getStoredPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private RepeatMode getStoredRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // setRepeatMode stores the string with name(), so it round-trips; any string that is
            // not a RepeatMode constant makes valueOf throw.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode getStoredPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // setPlaylistMode stores the string with name(); a value that is not a ShuffleMode
            // constant makes valueOf throw.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListScroll() {
        // getPreferences reads this activity's own preferences file, where saveListState stores
        // listIndex; a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current track index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save currently visible position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example an empty list. It is stored
            // as 0 so the restore scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the current mode: SEQUENTIAL checks off,
        // any other mode checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getPlaylistModeOrDefault();
                MenuItem submenuItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatModeOrDefault();
                // Starts on off, so any mode besides ONE_TRACK and ALL_TRACKS checks off.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionDone = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // While the service plays this list its playlist is used, since it holds the index the
            // player has advanced to. Index -1 means no current track and shows a toast.
            Playlist shown = isServicePlayingThisPlaylist() ? audioService.getPlaylist() : playlist;
            if (shown != null && shown.getCurrentTrackIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(shown.getCurrentTrackIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            selectionDone = true;
            break;
        case R.id.refresh:
            // Save current list position and track since the list may be redrawn
            saveListState();
            // The rebuilt list arrives later through the PLAYLIST_EXPANDED broadcast.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            selectionDone = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat choices need a playlist; without one selectionDone stays false and the base
            // class gets the item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                selectionDone = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                selectionDone = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                selectionDone = true;
            }
            break;
        case R.id.share:
            String listeningTo = "";
            // Text comes from the service when it holds a track: the now-playing text unless it is
            // the no_track placeholder, plus the file address for web items. Otherwise the
            // activity's current track is used, and the source name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isWebUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += playingItem.filename;
                }
            } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                listeningTo = buildListeningText(playlist.getCurrentTrack());
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AudioSourceUtils.getSourceName(this, sourceId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            selectionDone = true;
            break;
        // Shuffle choices leave selectionDone false, so the base class is offered the item as
        // well.
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            selectionDone = true;
            break;
        default:
            break;
        }
        return selectionDone || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and isSameAs matches the service's
     * list.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Group ids encode the action: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
     * track info, 11 add to cache and play, 12 add to cache, 13 cancel download, 14 play, 15
     * resume, 16 pause, 17 stop, 18 back to the start, 19 remove from cache. The item id carries
     * the track index. onContextItemSelected decodes both, so the numbers must stay in step.
     * Nothing is added for an invalid index.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int menuId) {
        // Nothing is added for a missing playlist or an invalid index.
        if (playlist != null && playlist.isValidIndex(menuId)) {
            AudioItem item = playlist.getTrack(menuId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the track exists.
                menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony per isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }
            // Cache actions apply to remote files only, each where its handler acts.
            CacheItem cacheItem = item != null && audioCacheService != null
                    ? audioCacheService.getCacheItem(item.filename) : CacheItem.empty();
            // Only remote, non-live tracks get cache entries: cancel while queued or downloading,
            // remove when the cached file exists, otherwise cache-and-play and cache.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                if (cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING) {
                    menu.add(13, menuId, 0, R.string.audio_context_menu_cancel_download);
                } else if (cachedFileExists(cacheItem.cachedFilename)) {
                    menu.add(19, menuId, 0, R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(11, menuId, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, menuId, 0, R.string.audio_context_menu_cache);
                }
            }
            // Playback entries depend on whether this row is the service's current track of this
            // list. Example: current and playing gives pause, stop and back-to-start; a row that
            // is not current gives play, plus back-to-start only when its cached progress is above
            // zero.
            boolean current = isServicePlayingThisPlaylist() && playlist.isCurrentTrack(menuId);
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            if (!playing && !paused) {
                menu.add(14, menuId, 0, R.string.audio_context_menu_play);
            }
            if (paused) {
                menu.add(15, menuId, 0, R.string.audio_context_menu_resume);
            }
            if (playing) {
                menu.add(16, menuId, 0, R.string.audio_context_menu_pause);
            }
            if (playing || paused) {
                menu.add(17, menuId, 0, R.string.audio_context_menu_stop);
            }
            if (current || cacheItem.progress > 0) {
                menu.add(18, menuId, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 goes to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        case 1:
            // For groups 1 to 3 the settings permission comes first: when settings cannot be
            // written the user is sent to the system screen, and onActivityResult continues with
            // the storage step.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestWriteStorageAndSet(1, itemId);
                } else {
                    requestWriteSettingsAndSet(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestWriteStorageAndSet(2, itemId);
                } else {
                    requestWriteSettingsAndSet(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestWriteStorageAndSet(3, itemId);
                } else {
                    requestWriteSettingsAndSet(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                // Shares the chosen track's text; a missing track or playlist shows a toast
                // instead.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getTrack(itemId);
                    if (shareItem != null) {
                        String listeningTo = buildListeningText(shareItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AudioSourceUtils.getSourceName(this, sourceId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6: // track info
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getTrack(itemId);
                if (trackInfoItem != null) {
                    // The chosen track is remembered and the spinner dialog shown; its
                    // onPrepareDialog starts the fetch for pendingTrackItem.
                    pendingTrackItem = trackInfoItem;
                    showDialog(3);
                }
            }
            break;
        case 11: // Add to cache and play
            if (playlist != null) {
                AudioItem downloadAndPlayItem = playlist.getTrack(itemId);
                if (downloadAndPlayItem != null && downloadAndPlayItem.isRemote()
                        && !downloadAndPlayItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, since pending
                    // intents that differ only in extras and share a request code resolve to the
                    // same one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String playerTitle = downloadAndPlayItem.title;
                    // The play intent names the track index, player type 0, the playlist id, the
                    // manager's action prefix and, when present, the title; it also carries a
                    // pending intent for loading the saved playlist file.
                    Intent playIntent = new Intent("com.vallanor.bestnasheed.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.vallanor.bestnasheed.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.vallanor.bestnasheed.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.vallanor.bestnasheed.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.vallanor.bestnasheed.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio593398_PlaylistManager.getActionPrefix());
                    if (playerTitle != null && !playerTitle.isEmpty()) {
                        playIntent.putExtra("com.vallanor.bestnasheed.extra.TITLE", playerTitle);
                    }
                    Intent loadIntent = Audio593398_PlaylistManager.createLoadIntent(this,
                            "Audio593398_playlist.json");
                    playIntent.putExtra("com.vallanor.bestnasheed.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingPlayIntent != null) {
                        // With the cache service bound the download starts directly with the play
                        // intent attached; otherwise the service is started with the DOWNLOAD
                        // action and the same address, autoplay flag and play intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadAndPlayItem.filename, false, true,
                                    pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.vallanor.bestnasheed.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.vallanor.bestnasheed.extra.FROM_URI", downloadAndPlayItem.filename);
                            downloadIntent.putExtra("com.vallanor.bestnasheed.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.vallanor.bestnasheed.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // Add to cache
            if (playlist != null) {
                AudioItem downloadItem = playlist.getTrack(itemId);
                // Same checks as cache-and-play, but the download starts without an attached play
                // intent.
                if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.filename);
                    } else {
                        Intent downloadIntent = new Intent("com.vallanor.bestnasheed.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.vallanor.bestnasheed.extra.FROM_URI", downloadItem.filename);
                        downloadIntent.putExtra("com.vallanor.bestnasheed.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13: // Cancel download of item in list
            // Cancelling needs the bound cache service and a queued or downloading state;
            // FileDownloader gets the address, the current time and the cache's filename.
            if (playlist != null && audioCacheService != null) {
                AudioItem cancelItem = playlist.getTrack(itemId);
                if (cancelItem != null) {
                    AudioCacheService service = audioCacheService;
                    String filename = cancelItem.filename;
                    if (service.cache != null && filename != null && filename.length() > 0) {
                        CacheItem.State state = service.cache.getState(filename);
                        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                            Intent intentCancel = new Intent("com.vallanor.bestnasheed.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                            intentCancel.putExtra("com.vallanor.bestnasheed.extra.FROM_URI", filename);
                            intentCancel.putExtra("com.vallanor.bestnasheed.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            intentCancel.putExtra("com.vallanor.bestnasheed.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFilename);
                            service.startService(intentCancel);
                        }
                    }
                }
            }
            break;
        case 14:
            // Play and resume both go through playTrack with the row's index.
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            if (audioService != null && playlist != null) {
                boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (playThisPlaylist && playlist.isCurrentTrack(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (playThisPlaylist && playlist.isCurrentTrack(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                // Back to the start: for the playing row the player seeks to 0 and the cached
                // progress is reset; for any other row only the cached progress is reset, which
                // needs the cache service. The rows are redrawn when something changed.
                boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean notify = false;
                if (playThisPlaylist && playlist.isCurrentTrack(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                    }
                    notify = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                    notify = true;
                }
                if (notify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Remove item from cache
            if (playlist != null) {
                // Deletes directly through the bound cache service, or sends the DELETE action
                // when it is not bound.
                AudioItem removeItem = playlist.getTrack(itemId);
                if (removeItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(removeItem.filename);
                    } else {
                        Intent intent = new Intent("com.vallanor.bestnasheed.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.vallanor.bestnasheed.extra.FROM_URI", removeItem.filename);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

    private void clearPendingPermission() {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Sets the track as ringtone (1), notification sound (2) or alarm sound (3),
     * asking for the storage permission first if needed.
     */
    private void requestWriteStorageAndSet(int type, int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        // The request code is the menu type (1 to 3), which onRequestPermissionsResult maps back.
        // The rationale dialog sends the same value taken from pendingPermissionRequest.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explaining dialog comes first; its negative button or a
            // cancel clear the pending pair, so no request is sent and nothing is set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio593398.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                            return;
                        }
                        clearPendingPermission();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        clearPendingPermission();
                    }
                });
                return;
            }
            // Without a rationale the system dialog is requested at once; the pending pair stays
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1 to 3 become the ringtone, notification and alarm sound types. Any other
        // type does nothing.
        switch (type) {
        case 1:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Reached only after setting directly with the permission already granted.
        clearPendingPermission();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code (menu type 1 to 3) back to a ringtone type and sets the remembered
        // track when the first result is granted. An empty result array, as when the request is
        // interrupted, counts as refused. The pending pair is cleared for every code.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        clearPendingPermission();
    }

    private void requestWriteSettingsAndSet(int type, int track) {
        // Remembers the request and explains why settings access is needed; the positive button
        // opens the system screen for changing system settings with request code 50, which
        // onActivityResult handles.
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.vallanor.bestnasheed"));
                    startActivityForResult(intent, 50);
                    return;
                }
                clearPendingPermission();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                clearPendingPermission();
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        // Ends a fetch: clears the task and pending item, then on the handler's thread removes the
        // spinner, fills the texts, resets the scroll offset and shows the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting runs the dialog work on the handler's thread after the callback returns.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.filename);
                }
            });
        }
    }

    private boolean isNewBadHtml(String address) {
        // False for a null address and for the address already recorded in lastBadHtml.
        return address != null && !address.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 2 is the track-info dialog and 3 the spinner shown while
        // info is fetched; onPrepareDialog fills or starts them each time they are shown.
        Dialog dialog;
        switch (id) {
        case 2: // track info
            // Inflated with no parent because the dialog supplies its own frame; kept in
            // trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3: // spinner
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface di) {
                    // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                    // showDialog(3) builds and prepares it afresh.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the spinner, starts the fetch for pendingTrackItem; for the info dialog, fills each
        // section or hides it when empty.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 3: // spinner
            final AudioItem itemForDialog = pendingTrackItem;
            if (itemForDialog != null) {
                // Live streams get their status from TrackInfoFetchTask. A result that is not a
                // PlaybackResult records the address as bad and shows empty info, and a known bad
                // address skips the fetch.
                if (itemForDialog.type.isLiveStream()) {
                    // fetch stream info unless this address already gave bad HTML
                    if (isNewBadHtml(itemForDialog.filename)) {
                        pendingTrackItem = itemForDialog;
                        BackgroundTaskCallback callback = new BackgroundTaskCallback() {
                            @Override
                            public void onBackgroundTaskComplete(int status, Object result) {
                                if (result instanceof PlaybackResult) {
                                    showTrackInfo(itemForDialog, (PlaybackResult) result);
                                } else {
                                    lastBadHtml = itemForDialog.filename;
                                    showTrackInfo(itemForDialog, PlaybackResult.empty());
                                }
                            }
                        };
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {itemForDialog.filename});
                        return;
                    }
                    showTrackInfo(itemForDialog, PlaybackResult.empty());
                    return;
                }
                pendingTrackItem = itemForDialog;
                // For files and assets the tags the task read are shown with the item's own title
                // and description.
                final BackgroundTaskCallback itemCallback = new BackgroundTaskCallback() {
                    @Override
                    public void onBackgroundTaskComplete(int status, Object result) {
                        new Audio593398TrackInfoCallback(Audio593398.this, itemForDialog)
                                .onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
                    }
                };
                // Assets are opened through AssetManager.openFd under the playlist folder; other
                // files and addresses go to TrackInfoLoadTask by name.
                if (itemForDialog.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(itemCallback);
                    trackInfoTask = task;
                    try {
                        String filename = itemForDialog.filename;
                        // A spinner restored while the playlist still loads has no folder yet.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and filename "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(itemForDialog, PlaybackResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoadTask task = new TrackInfoLoadTask(itemCallback);
                trackInfoTask = task;
                task.execute(new String[] {itemForDialog.filename});
                return;
            }
            // No pending item, as when a spinner is restored with nothing to fetch: the removal is
            // posted so it runs after preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        case 2: // track info
            // Filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only for non-empty text, and
                // hides all three otherwise; the same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the settings screen. If writing is now allowed and a request is
        // pending, the storage step runs with the remembered type and track; otherwise the pair is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestWriteStorageAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                clearPendingPermission();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the service that sets the track as ringtone, notification sound or alarm sound.
     */
    private void setRingtone(int track, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and stops. ringtoneType
        // must be one of RingtoneManager's ringtone, notification and alarm types.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(track)) {
            item = playlist.getTrack(track);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist folder and the ringtone type; its outcome comes
        // back as a local broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.vallanor.bestnasheed.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.vallanor.bestnasheed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.vallanor.bestnasheed.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Gives the display name of a ringtone type for the toasts.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            // Only these three types are valid; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state passes; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one track. With a title, any album, artist and year are added in
     * parentheses in that order, separated by commas, and a web address is appended after a space;
     * without a title the filename alone is used. Example: title "T", album "A", artist "B" gives
     * "T (A, B)"; title "T" with only year "Y" gives "T (Y)".
     */
    private String buildListeningText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.filename;
                }
                listeningTo = title;
            } else {
                String filename = item.filename;
                if (filename != null && filename.length() > 0) {
                    listeningTo = item.filename;
                }
            }
        }
        // The result always passes through the listening_to string, even when the track text is
        // empty.
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Handles the transport buttons and the shuffle and repeat indicators.
        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Play hands the current list to the service and starts its current track, or
                // track 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.vallanor.bestnasheed.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentTrackIndex() : 0));
                intent.putExtra("com.vallanor.bestnasheed.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // Previous and next command the service only while it plays this list; otherwise they
            // just move the activity list's current track and redraw the rows.
            if (isServicePlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if (isServicePlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getPlaylistModeOrDefault() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            RepeatMode repeatMode = getRepeatModeOrDefault();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the item's icon until hideRefreshAction clears it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        // show it as soon as the menu item exists
        startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag stops onCreateOptionsMenu from showing the spinner again.
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The controls are
     * enabled only while the service plays this list; otherwise everything returns to the idle
     * state.
     */
    private void refreshPlayerUi() {
        // Looked up again each time because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title when no title view is cached, no text is
                    // set, or only the no_track placeholder shows.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and they do so on every change rather than on
                        // release; the time text follows the thumb even when the service plays
                        // another list.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: a disabled bar at zero, the play button, zero times, the no_track
                // title and a steady time display, followed by a redraw of the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list file no older than maxAge milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.vallanor.bestnasheed.Audio593398.PlaylistManager.action.LOAD", null, this,
                Audio593398_PlaylistManager.class);
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.FILENAME", "Audio593398_playlist.json");
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.vallanor.bestnasheed.Audio593398.PlaylistManager.action.SAVE", null, this,
                Audio593398_PlaylistManager.class);
        intent.putExtra("com.vallanor.bestnasheed.PlaylistManager.extra.FILENAME", "Audio593398_playlist.json");
        // The list travels through the manager's static holder; the intent only names the file.
        Audio593398_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this list; exactly one of the two
        // buttons is visible.
        boolean showPause = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE is drawn in the primary color over the current drawable; any other mode
            // resets the shuffle drawable in the secondary color.
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in the
            // primary color, OFF and any other mode in the secondary color.
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String totalText) {
        // Views are looked up lazily and kept; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private void setCurrentTimeText(final String currentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    /**
     * Set the track title in the UI
     *
     * @param title the title text to set
     */
    private void setTrackTitle(String title) {
        // statusText is set before the view check, so saved state keeps the text even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stop the blinking of the current time and leave it visible.
     */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time, as is done while paused.
     */
    private void startBlink() {
        if (blinkRunner != null) {
            DelayedRunner runner = blinkRunner;
            // Posting only when not already scheduled keeps repeated Paused events from stacking
            // runs.
            if (!runner.scheduled) {
                runner.handler.postDelayed(runner.runnable, runner.delay);
                runner.scheduled = true;
            }
        }
    }

    private boolean cachedFileExists(String filename) {
        // False without the cache service or a name; otherwise the service's path for the name
        // must exist on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void setTrackInfo(AudioItem item, PlaybackResult result) {
        // With a non-empty result, the title gets the stream's song title after a blank line and
        // the status text lists online state, current and unique listeners, peak, maximum and
        // bitrate, one per line; otherwise the item's title stands alone and the status text is
        // empty. The empty result is compared by reference with PlaybackResult.empty().
        if (result != null && result != PlaybackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so their sections stay hidden; the
        // description is the item's own.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected in it.
     */
    private void updateService(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist current = playlist;
                boolean unchanged = true;
                // The activity's current list counts as unchanged when it is the service's own
                // object or all listed fields equal those of the service's list.
                if (current != servicePlaylist) {
                    // A null activity list fails the instanceof check and counts as changed.
                    if (current instanceof Playlist) {
                        if (!ObjectsCompat.equals(servicePlaylist.title, current.title)
                                || !ObjectsCompat.equals(servicePlaylist.id, current.id)
                                || !ObjectsCompat.equals(servicePlaylist.origin, current.origin)
                                || !ObjectsCompat.equals(servicePlaylist.folder, current.folder)
                                || !ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectsCompat.equals(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectsCompat.equals(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectsCompat.equals(servicePlaylist.tracks, current.tracks)
                                || !ObjectsCompat.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A changed list that the service does not consider the same stops here,
                    // leaving the service on its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list has the playing item there.
                    // Otherwise the playing item is searched in the new list, first by equality
                    // and then by filename ignoring case, so "Track.MP3" matches "track.mp3". If
                    // nothing matches, the new list keeps its own current track.
                    int trackIndex = servicePlaylist.getCurrentTrackIndex();
                    // Example: the service is at index 4 and the new list also has the playing
                    // item at 4, so 4 is kept; if the new list gained a track before it, the item
                    // now at 5 is found by the equality search.
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(newPlaylist.getTrack(trackIndex), audioService.getCurrentItem())) {
                        AudioItem matchTrack = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (matchTrack != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (matchTrack.equals(newPlaylist.tracks.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // No equal track found, look for the same file
                            if (trackIndex == -1) {
                                String trackFilename = matchTrack.filename;
                                if (newPlaylist.tracks != null && trackFilename != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (trackFilename.equalsIgnoreCase(newPlaylist.tracks.get(i).filename)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                // The new list takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.vallanor.bestnasheed.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.vallanor.bestnasheed.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the activity's, a missing
     * saved list triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list when it
                // has no list or plays this activity's old one.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                // Modes are read before the field changes, so any fallback still reads the old
                // list, and are then put on the new one.
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode playlistMode = getPlaylistModeOrDefault();
                Playlist newPlaylist = Audio593398_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateService(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Saved again so the stored file carries the applied modes.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    refreshPlayerUi();
                    // A service paused on this list restarts the blinking time.
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that no save is sent here, since expandPlaylist already
                // asked the manager to save after expanding, and the spinner is hidden whether or
                // not a list arrived.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode playlistMode = getPlaylistModeOrDefault();
                Playlist newPlaylist = Audio593398_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateService(playlist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.vallanor.bestnasheed.Audio593398.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.vallanor.bestnasheed.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name; only an expansion
                    // error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.vallanor.bestnasheed.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.vallanor.bestnasheed.extra.STATE");
                // The STATE extra must hold a PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                // Preparing shows the pause button and a steady time at 0:00, with the service's
                // text as title.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the bar and time, shows play and clears the title unless it
                // already is the placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing runs a full refresh, which also restarts the progress loop.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.vallanor.bestnasheed.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.vallanor.bestnasheed.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.vallanor.bestnasheed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.vallanor.bestnasheed.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; a non-empty text while stopped clears the
                // title instead, unless the placeholder already shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.vallanor.bestnasheed.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.vallanor.bestnasheed.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.vallanor.bestnasheed.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and the player, off the main
     * thread. activity must be set before execute; the Boolean result tells onPostExecute whether
     * any state changed and the rows need redrawing.
     */
    final class CacheStateTask extends AsyncTask {

        Audio593398 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean restart = (Boolean) result;
            // A cancelled task does not touch the rows.
            if (!isCancelled() && restart && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Syncs the cache states of the playlist's tracks with the cached files and the player
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean restart = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as storage, since only the presence of cached files is
                // checked.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean isNetworkAvailable = NetworkUtil.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // now-playing item; rows are matched by normalized address ignoring case.
                    boolean playThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingTrack = (playThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getTrack(trackIndex);
                        if (item != null) {
                            String filename = item.filename;
                            boolean playingThisTrack = false;
                            if (nowPlayingTrack != null && item.filename != null && nowPlayingTrack.filename != null) {
                                playingThisTrack = AudioItem.normalizeUri(item.filename)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingTrack.filename));
                            }
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A kept entry whose file is gone, or whose storage is unmounted,
                                // loses keep; a downloaded entry gains keep when its file exists
                                // and falls back to NONE when not.
                                if (cacheItem.keep) {
                                    if (!(hasStorage && activity.cachedFileExists(cacheItem.cachedFilename))) {
                                        activity.audioCacheService.setKeep(filename, false);
                                        restart = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (hasStorage && activity.cachedFileExists(cacheItem.cachedFilename)) {
                                        activity.audioCacheService.setKeep(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.NONE);
                                    }
                                    restart = true;
                                }
                                CacheItem.State cacheItemState = cacheItem.state;
                                // With a network, queued remote non-live entries are downloaded
                                // again; playing or streaming entries that are not the service's
                                // current track of this list become STOPPED.
                                if (isNetworkAvailable && cacheItemState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.filename);
                                    }
                                } else if ((cacheItemState == CacheItem.State.PLAYING
                                        || cacheItemState == CacheItem.State.STREAMING)
                                        && (!playThisPlaylist || !playingThisTrack)) {
                                    activity.audioCacheService.setState(filename, CacheItem.State.STOPPED);
                                    restart = true;
                                }
                            }
                            // Set playing state in case of looping playlist
                            if (playThisPlaylist && playingThisTrack) {
                                // The current track is marked STREAMING, PLAYING or PAUSED; when
                                // the service is neither playing nor paused it is left alone and
                                // no redraw is requested for it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filename, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filename, CacheItem.State.PAUSED);
                                } else {
                                    continue;
                                }
                                restart = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the keep and downloaded reconciliation runs.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getTrack(trackIndex);
                        if (item != null) {
                            String filename = item.filename;
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.keep) {
                                    if (hasStorage && activity.cachedFileExists(cacheItem.cachedFilename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasStorage && activity.cachedFileExists(cacheItem.cachedFilename)) {
                                        activity.audioCacheService.setKeep(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.State.NONE);
                                    }
                                }
                                restart = true;
                            }
                        }
                    }
                }
            }
            return restart;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
