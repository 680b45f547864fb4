/*
 * Exercises the audio cache end to end under Robolectric: AudioCacheService commands,
 * FileDownloader, AudioCacheLoader, the AudioCacheMap rules and the row menu of the Audio593398
 * screen. Each test starts from setUp, which creates the service, starts a local HTTP server with
 * three resources and gathers the cache and loader broadcasts into one list. Tests send intents or
 * call service methods, call host.settle() or host.settleUntil(), and then check state, files and
 * broadcasts. received() cuts each broadcast action down to its last part and empties the list, so
 * each check sees only what arrived since the previous one. tearDown stops the server after every
 * test.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every extra key the services read, so X + "FROM_URI" names the source address
     * extra.
     */
    private static final String X = "com.vallanor.bestnasheed.extra.";
    /**
     * Prefix of the commands AudioCacheService accepts; command() appends the name, as in ACTION +
     * "DELETE".
     */
    private static final String ACTION = "com.vallanor.bestnasheed.AudioCache.action.";
    /**
     * Together with LOADER below, these are the two broadcast families. received() strips both
     * down to bare names such as "LOADED", so a cache LOADED and a loader LOADED look the same in
     * its output.
     */
    private static final String CACHE = "com.vallanor.bestnasheed.AudioCache.broadcast.";
    private static final String LOADER = "com.vallanor.bestnasheed.AudioCacheLoader.broadcast.";
    /**
     * 100,000 copies of 'a': the zero-filled char array becomes a string of NUL chars, and each
     * one is replaced. This size is later asserted as both the file length and the last progress
     * value.
     */
    private static final String BODY = new String(new char[100000]).replace('\0', 'a');

    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    private String song;
    /**
     * Broadcast intents in arrival order for the twelve actions named in setUp; received() and
     * load() drain it.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Arguments come as path, content type and body for each resource. /page.mp3 has a
        // non-audio type behind a .mp3 address, which the download test expects to end in ERROR,
        // and /other.mp3 serves a one-byte body.
        server = AppHost.serve("/song.mp3", "audio/mpeg", BODY, "/page.mp3", "text/html; charset=utf-8", "<html/>",
                "/other.mp3", "audio/mpeg", "b");
        song = AppHost.address(server) + "/song.mp3";
        broadcasts = host.listen(CACHE + "ERROR", CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "SAVED",
                CACHE + "LOADED", CACHE + "DELETED", CACHE + "CANCELLED", CACHE + "ALREADY_IN_CACHE",
                LOADER + "LOADED", LOADER + "FILE_NOT_FOUND", LOADER + "CANCELLED", LOADER + "ERROR");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The greedy pattern removes everything through "broadcast.", so
            // "com.vallanor.bestnasheed.AudioCache.broadcast.SAVED" becomes "SAVED".
            actions.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
        }
        // Clearing here means each call returns only the broadcasts since the last call, which
        // tests also use to throw away earlier steps.
        broadcasts.clear();
        return actions;
    }

    /**
     * Sends one AudioCacheService command with a single string extra and then settles, so callers
     * can check results on the next line.
     */
    private void command(String action, String extra, String value) {
        host.run(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value));
        host.settle();
    }

    private Audio593398 openScreen() {
        // setup() takes the activity through create, start and resume before host.settle() is
        // called.
        Audio593398 screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        return screen;
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStep() {
        final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> progress = new ArrayList<>();
        // On each PROGRESS broadcast, records the progress extra of the download notification at
        // that moment, so the list traces how the notification advanced.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter("com.vallanor.bestnasheed.FileDownloader.broadcast.PROGRESS") {
            {
                // An intent matches a filter only if the filter holds every category the intent
                // carries, so the default category is added for broadcasts sent with it.
                addCategory(Intent.CATEGORY_DEFAULT);
            }
        });
        // The "autoplay" action lets the test find this intent among the started actions once the
        // download completes.
        PendingIntent autoplay = PendingIntent.getService(host.app, 1,
                new Intent("autoplay", null, host.app, AudioService.class), 0);
        // Starts the download through the DOWNLOAD command with autoplay on and the intent to fire
        // afterwards.
        host.run(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.settle();
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED"), received());
        File file = new File(service.getFilePath(song));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // The stored file must hold exactly the 100,000 bytes served, so a short write fails here.
        assertEquals(BODY.length(), file.length());
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(song).state);
        // keep is set by this download even though the request only asked for a download.
        assertTrue(service.getCacheItem(song).keep);
        assertTrue(host.startedActions.contains("autoplay"));
        // The last notification progress equals the byte count, 100,000, so progress is measured
        // in bytes and reaches the full size.
        assertEquals(BODY.length(), (int) progress.get(progress.size() - 1));

        // A second request for a cached address still returns true, but the only broadcast is
        // ALREADY_IN_CACHE, with no new DOWNLOADING.
        assertTrue(service.download(song));
        host.settle();
        assertEquals(java.util.Arrays.asList("ALREADY_IN_CACHE"), received());

        String missing = AppHost.address(server) + "/missing.mp3";
        String page = AppHost.address(server) + "/page.mp3";
        service.download(missing);
        service.download(page);
        host.settle();
        // Both downloads start and fail in the order requested: /missing.mp3 has no handler on the
        // server, and /page.mp3 is served as HTML.
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), received());
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(missing).state);
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(page).state);

        // With no active network, startDownload refuses and returns false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(AppHost.address(server) + "/other.mp3", false, false, null));
    }

    @Test
    public void aCancelledDownloadIsReportedCancelled() {
        // A QUEUED state gives the cancel an entry to act on.
        service.setState(song, CacheItem.State.QUEUED);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel goes in through onStartCommand before onHandleIntent runs for the same
        // address, so the download meets a cancel already waiting for it.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", song), 0, 1);
        downloader.onHandleIntent(new Intent().putExtra(X + "FROM_URI", song).putExtra(X + "TO_PATH",
                service.getCacheDirectory() + "/song.mp3"));
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(song).state);
        // Cancelling leaves no partial file at the target path.
        assertFalse(new File(service.getCacheDirectory(), "song.mp3").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        service.download(song);
        host.settle();
        final File file = new File(service.getFilePath(song));
        // Drains the download's own broadcasts so that the DELETED check reads the first broadcast
        // after the delete.
        received();
        // The file goes while offline too.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command("DELETE", "FROM_URI", song);
        // Waits for both the file to vanish and a broadcast to arrive, since neither is done when
        // command() returns.
        host.settleUntil(() -> !file.exists() && !broadcasts.isEmpty());
        assertEquals("DELETED", received().get(0));
        // Deleting also clears keep, so the entry is no longer pinned.
        assertFalse(service.getCacheItem(song).keep);

        // A folder with a file in it cannot be deleted.
        File folder = new File(service.getCacheDirectory(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        // Points a key at a folder that still holds a file, so removing it fails and the service
        // has to report an error.
        service.cache.setPath("stuck", folder.getPath());
        service.deleteCached("stuck");
        host.settleUntil(() -> !broadcasts.isEmpty());
        // Read from the list directly, because received() would reduce the intent to its action
        // and drop the message extra.
        assertEquals("Unable to delete " + folder.getPath(), broadcasts.get(0).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() throws Exception {
        // Switches the service to saved.dat so that the later SAVE_CACHE and LOAD_CACHE refer to
        // the same file.
        service.switchTo("saved.dat", false);
        host.settle();
        // allocatePath gives the address a place in the cache, and setPath records it, so the
        // entry is saved with a file path.
        service.cache.setPath(song, service.cache.allocatePath(song));
        service.setState(song, CacheItem.State.DOWNLOADED);
        // Keeps the old map object so the test can show that loading installs a new one rather
        // than changing this one in place.
        AudioCacheMap before = service.cache;
        received();
        command("SAVE_CACHE", "FILENAME", "saved.dat");
        assertTrue(received().contains("SAVED"));
        command("LOAD_CACHE", "FILENAME", "saved.dat");
        assertTrue(received().contains("LOADED"));
        assertTrue(before != service.cache);
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(song).state);

        // A name that was never saved yields ERROR from LOAD_CACHE.
        command("LOAD_CACHE", "FILENAME", "absent.dat");
        assertTrue(received().contains("ERROR"));

        // Another cache file becomes the current one once loaded.
        AudioCacheMap second = new AudioCacheMap(10, null);
        // An entry only this map has, so finding it after the load shows which map the service is
        // using.
        second.setItemState("http://second.test/a.mp3", CacheItem.State.DOWNLOADED);
        second.save(host.app, "second.dat");
        command("LOAD_CACHE", "FILENAME", "second.dat");
        // Loading a different file also makes it the service's current filename.
        assertEquals("second.dat", service.currentFilename);
        assertTrue(service.hasEntry("http://second.test/a.mp3"));
    }

    @Test
    public void theScreenMergesAndDeletesItsOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemState("http://old.test/a.mp3", CacheItem.State.DOWNLOADED);
        // Writes a cache under the screen's old file name before the screen opens, so the screen
        // finds it on startup.
        old.save(host.app, "Audio593398_cache.dat");
        openScreen();
        // The screen settles on audio_cache.dat as current while carrying over the old file's
        // entry.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.hasEntry("http://old.test/a.mp3"));
        // The old file is removed some time after opening, so the test polls until it is gone.
        host.settleUntil(() -> !host.app.getFileStreamPath("Audio593398_cache.dat").exists());
        // Besides deleting it, the service records the old name as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio593398_cache.dat"));
        // The service's map and the one registered under audio_cache.dat are the same object.
        assertTrue(service.cache == AudioCacheService.getMap("audio_cache.dat"));
    }

    /**
     * Calls onHandleIntent directly, skipping onStartCommand. The list is cleared first, so
     * element 0 is this load's outcome.
     */
    private Intent load(AudioCacheLoader loader, String filename) {
        broadcasts.clear();
        // A null filename sends an intent with no FILENAME extra at all, unlike "", which sends an
        // empty one.
        loader.onHandleIntent(filename == null ? new Intent() : new Intent().putExtra(X + "FILENAME", filename));
        host.settle();
        return broadcasts.get(0);
    }

    @Test
    public void loaderReportsEachOutcome() throws Exception {
        new AudioCacheMap(10, null).save(host.app, "one.dat");
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        assertEquals(LOADER + "LOADED", load(loader, "one.dat").getAction());
        assertNotNull(AudioCacheService.getMap("one.dat"));
        assertEquals(LOADER + "FILE_NOT_FOUND", load(loader, "none.dat").getAction());
        // Both an empty name and a missing extra report ERROR, not FILE_NOT_FOUND.
        assertEquals(LOADER + "ERROR", load(loader, "").getAction());
        assertEquals(LOADER + "ERROR", load(loader, null).getAction());

        // The bound of 200,000 is above the 100,000 entries added, so none is evicted. The saved
        // file is then large enough that its load is still running when the cancel arrives.
        AudioCacheMap big = new AudioCacheMap(200000, null);
        for (int i = 0; i < 100000; i++) {
            big.setItemState("http://big.test/" + i, CacheItem.State.READY);
        }
        big.save(host.app, "big.dat");
        // Resetting currentTask lets the loop below detect when the new load has begun.
        ReflectionHelpers.setField(loader, "currentTask", null);
        loader.onStartCommand(new Intent().putExtra(X + "FILENAME", "big.dat"), 0, 1);
        // Polls until the loader has stored its running task, so the cancel lands during the load
        // rather than before it.
        while (ReflectionHelpers.getField(loader, "currentTask") == null) {
            Thread.sleep(1);
        }
        // The cancel names a different file, none.dat, yet the running load of big.dat still ends
        // in CANCELLED.
        loader.onStartCommand(new Intent("com.vallanor.bestnasheed.AudioCacheLoader.action.CANCEL")
                .putExtra(X + "FILENAME", "none.dat"), 0, 2);
        // The cancel stops the service while the load still runs.
        loader.onDestroy();
        // received() drains the list on every poll, so the wait ends as soon as one batch contains
        // CANCELLED.
        host.settleUntil(() -> received().contains("CANCELLED"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The target path is in the cache directory, but the record goes to other.dat, not to the
        // service's current file.
        String path = service.getCacheDirectory() + "/other.mp3";
        host.run(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", song)
                .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        // Recording in the other cache file happens through an AudioCacheUpdater SET_DOWNLOADED
        // intent.
        assertTrue(host.startedActions.contains("com.vallanor.bestnasheed.AudioCacheUpdater.action.SET_DOWNLOADED"));
        assertTrue(received().contains("DOWNLOADED"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        // A fresh map read from other.dat shows what was written to disk; the new CancelSignal is
        // never triggered.
        other.load(host.app, "other.dat", new CancelSignal());
        assertEquals(CacheItem.State.DOWNLOADED, other.getState(song));
        assertEquals(path, other.getFilePath(song));
    }

    private static RoboMenuItem item(int group, int track) {
        // Item id is the track position and group id is the action, matching the items longPress
        // collects from a real menu.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private static AudioItem track(String address) {
        AudioItem.Builder builder = new AudioItem.Builder();
        // The address goes in filename, so the row refers to the URL the server serves.
        builder.filename = address;
        builder.title = "Song";
        return builder.build();
    }

    /** The cache and player items of a row's long-press menu, by group. */
    private static Map<Integer, MenuItem> longPress(Audio593398 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu as a long press would, into a builder the loop can walk.
        AppHost.row(screen, row).createContextMenu(menu);
        Map<Integer, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only groups 11 and up are kept, keyed by group id, so the key order is the order in
            // which the groups first appear.
            if (menu.getItem(i).getGroupId() >= 11) {
                items.put(menu.getItem(i).getGroupId(), menu.getItem(i));
            }
        }
        return items;
    }

    @Test
    public void theRowMenuOffersEachActionWhereItActs() throws Exception {
        Audio593398 screen = openScreen();
        AudioService player = host.service(AudioService.class);
        String other = AppHost.address(server) + "/other.mp3";
        // Rows 1 and 2 now hold the two audio addresses the server serves; row 0 keeps its own
        // track.
        player.getPlaylist().tracks.set(1, track(other));
        player.getPlaylist().tracks.set(2, track(song));
        // Row 0 offers only group 14, while row 2, with a served address, also offers 11 and 12.
        assertEquals(Arrays.asList(14), new ArrayList<>(longPress(screen, 0).keySet()));
        Map<Integer, MenuItem> menu = longPress(screen, 2);
        assertEquals(Arrays.asList(11, 12, 14), new ArrayList<>(menu.keySet()));
        // Group 12 downloads the row's track, as the DOWNLOADED state below shows.
        screen.onContextItemSelected(menu.get(12));
        host.settle();
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(song).state);
        // Once the track is downloaded, group 19 comes first, and 11 and 12 are no longer offered.
        assertEquals(Arrays.asList(19, 14), new ArrayList<>(longPress(screen, 2).keySet()));

        // A request for a track already cached leaves the download count balanced.
        screen.onContextItemSelected(menu.get(12));
        // Repeats group 12 on the cached row 2 and then on row 1, which is not cached yet.
        screen.onContextItemSelected(longPress(screen, 1).get(12));
        host.settle();
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app, "audio_cache.dat", new CancelSignal());
        // The row 1 download was kept, as the saved audio_cache.dat shows.
        assertTrue(saved.getItem(other).keep);
        // Foreground is stopped, so the request for the already-cached row left no download
        // counted as running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // After group 14 on row 2, the row menu lists 19, 16, 17 and 18 in that order.
        screen.onContextItemSelected(longPress(screen, 2).get(14));
        host.settle();
        assertEquals(Arrays.asList(19, 16, 17, 18), new ArrayList<>(longPress(screen, 2).keySet()));
    }

    /**
     * Stops and restarts the screen, then waits until the address reaches the given state, showing
     * that a restart keeps that state.
     */
    private void reopen(Audio593398 screen, String address, CacheItem.State state) throws Exception {
        screen.onStop();
        screen.onStart();
        host.settleUntil(() -> service.getCacheItem(address).state == state);
    }

    @Test
    public void contextActionsReachTheCacheAndThePlayer() throws Exception {
        Audio593398 screen = openScreen();
        AudioService player = host.service(AudioService.class);
        player.getPlaylist().tracks.set(2, track(song));
        screen.onContextItemSelected(item(14, 2));
        host.settle();
        assertTrue(player.isStreaming());
        // A restart leaves the state at STREAMING while the player streams.
        reopen(screen, song, CacheItem.State.STREAMING);

        screen.onContextItemSelected(item(12, 2));
        host.settle();
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(song).state);
        // Group 19 removes the downloaded file.
        screen.onContextItemSelected(item(19, 2));
        host.settleUntil(() -> !new File(service.getFilePath(song)).exists());
        // Group 11 plays the row's track; the now-playing text is the builder's "Song".
        screen.onContextItemSelected(item(11, 2));
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals("Song", player.getNowPlayingText());
        // The downloaded track plays from its file.
        MediaPlayer media = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(service.getFilePath(song)), shadowOf(media).getDataSource());
        reopen(screen, song, CacheItem.State.PLAYING);
        // Groups 16, 15, 18 and 17 in turn pause, resume, bring progress back to 0 and stop, as
        // each assertion shows.
        screen.onContextItemSelected(item(16, 2));
        host.settle();
        assertTrue(player.isPaused());
        screen.onContextItemSelected(item(15, 2));
        host.settle();
        assertTrue(player.isPlaying());
        screen.onContextItemSelected(item(18, 2));
        host.settle();
        assertEquals(0, service.getCacheItem(song).progress);
        screen.onContextItemSelected(item(17, 2));
        host.settle();
        assertTrue(player.isStopped());

        // A QUEUED state makes group 13 send a cancel to the downloader.
        service.setState(song, CacheItem.State.QUEUED);
        screen.onContextItemSelected(item(13, 2));
        // Peeked before settling, while the cancel is still the next started service.
        assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();

        // Reopened, the screen brings the states in line with the files and the player.
        service.setState("track_one.wav", CacheItem.State.DOWNLOADED);
        // track_two gets a path to a file that does not exist.
        service.setState("track_two.wav", CacheItem.State.PLAYING);
        service.cache.setPath("track_two.wav", service.getCacheDirectory() + "/gone.wav");
        service.setKeep("track_two.wav", true);
        screen.onStop();
        screen.onStart();
        // track_one is marked DOWNLOADED but has no file, so the restart brings it down to NONE.
        host.settleUntil(() -> service.getCacheItem("track_one.wav").state == CacheItem.State.NONE);
        // track_two was PLAYING with the player stopped and its file missing, so it ends STOPPED
        // with keep cleared.
        assertEquals(CacheItem.State.STOPPED, service.getCacheItem("track_two.wav").state);
        assertFalse(service.getCacheItem("track_two.wav").keep);
    }

    @Test
    public void cacheMapRules() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A bound of 2, with a listener that records each removed key and whether its file removal
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // createNewFile returning true below shows that allocatePath only returned a path, so the
        // folder and file are made here.
        File file = new File(map.allocatePath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setItemState("k", CacheItem.State.DOWNLOADED);
        map.setKeep("k", true);
        map.setItemState("b", CacheItem.State.READY);
        map.setItemState("c", CacheItem.State.READY);
        // Adding b and c pushed a out of the bounded map. The listener heard only a, with true,
        // and its file is deleted, while the kept k stays.
        assertEquals(java.util.Arrays.asList("a true"), deleted);
        assertTrue(map.hasEntry("k"));
        assertFalse(map.hasEntry("a"));
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("k", "/x/k.mp3");
        other.setItemState("d", CacheItem.State.QUEUED);
        // Merging takes k's path from other and adds d, while k keeps its DOWNLOADED state and its
        // keep flag.
        map.mergeFrom(other);
        assertEquals(CacheItem.State.DOWNLOADED, map.getState("k"));
        // getFileName gives the last path component, k.mp3 from /x/k.mp3.
        assertEquals("k.mp3", map.getFileName("k"));
        assertTrue(map.hasEntry("d"));

        map.save(host.app, "rules.dat");
        AudioCacheMap back = new AudioCacheMap(10, null);
        back.load(host.app, "rules.dat", new CancelSignal());
        // A save and load round trip keeps paths, keep flags and states, including QUEUED.
        assertEquals(map.getFilePath("k"), back.getFilePath("k"));
        assertTrue(back.getItem("k").keep);
        assertEquals(CacheItem.State.QUEUED, back.getState("d"));
    }

    @Test
    public void onlyAChangedCacheIsSavedOnRequest() {
        // A separate current file, so this test's saves touch nothing else.
        service.switchTo("changes.dat", false);
        host.settle();
        // ONLY_IF_CHANGED asks the service to skip the save when nothing has changed since the
        // last one.
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        // setState changes the cache before the first save request.
        service.setState(song, CacheItem.State.READY);
        // Clearing here counts only the actions started from this point on.
        host.startedActions.clear();
        host.run(save);
        host.settle();
        // The first request, after a change, leads to two started actions.
        assertEquals(2, host.startedActions.size());
        host.run(save);
        host.settle();
        // The repeated request adds only one, so the unchanged cache is not saved a second time.
        assertEquals(3, host.startedActions.size());
    }
}
