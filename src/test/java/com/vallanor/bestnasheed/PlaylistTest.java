/*
 * Exercises the playlist manager service, the screen's handling of the playlist, and the Playlist
 * model, all under Robolectric. Each test gets a new AppHost and a manager service built through
 * Robolectric, and every manager broadcast is collected into one list so a test can read the
 * newest report. Manager requests go straight into onHandleIntent, and the main looper is then
 * idled so the broadcasts arrive before they are checked; the screen tests instead let the host
 * settle. The model tests build playlists with the playlist helper and check next and previous,
 * identity, save and load, and the expansion of remote playlist files.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;
import com.vallanor.bestnasheed.Playlist.AdvanceReason;
import com.vallanor.bestnasheed.Playlist.RepeatMode;
import com.vallanor.bestnasheed.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Common prefix of the manager's action and broadcast names; a suffix such as action.LOAD or
     * broadcast.ERROR is appended to it throughout.
     */
    private static final String M = "com.vallanor.bestnasheed.Audio593398.PlaylistManager.";
    /**
     * Name of the saved-copy file the screen is expected to leave in app-private storage after its
     * first expansion.
     */
    private static final String FILE = "Audio593398_playlist.json";

    private AppHost host;
    /**
     * Built through Robolectric so that onHandleIntent and onStartCommand can be called directly
     * and run synchronously.
     */
    private Audio593398_PlaylistManager manager;
    /**
     * Filled by host.listen in arrival order; tests read its last element, or clear it first and
     * then index from the start.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AppHost();
        manager = Robolectric.buildService(Audio593398_PlaylistManager.class).create().get();
        // All five manager outcomes are registered, so any report, success or error, lands in
        // broadcasts.
        broadcasts = host.listen(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
                M + "broadcast.PLAYLIST_SAVED", M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.ERROR");
    }

    /**
     * Builds a playlist with the given id and size tracks through PlaylistExpander without calling
     * expand; with size 2 the tracks are track0.mp3 titled Track 0 and track1.mp3 titled Track 1.
     * The timestamp is set to now, so a saved copy counts as fresh when loaded back.
     */
    static Playlist playlist(String id, int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, new ArrayList<AudioItem>());
        for (int i = 0; i < size; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.filename = "http://example.com/track" + i + ".mp3";
            builder.title = "Track " + i;
            expander.tracks.add(builder.build());
        }
        expander.timestamp = System.currentTimeMillis();
        return expander.build();
    }

    /**
     * The adapter's item count is how the tests read the number of tracks the screen shows.
     */
    private RecyclerView.Adapter<?> list(Audio593398 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void screenExpandsTheShippedListOnceThenLoadsItsSavedCopy() {
        ActivityController<Audio593398> first = Robolectric.buildActivity(Audio593398.class).setup();
        host.settle();
        // indexOf gives -1 for a missing action, so this check alone would pass with LOAD absent;
        // the next assertion pins LOAD at position 0.
        assertTrue(host.startedActions.indexOf(M + "action.LOAD") < host.startedActions.indexOf(M + "action.EXPAND"));
        assertEquals(0, host.startedActions.indexOf(M + "action.LOAD"));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(4, list(first.get()).getItemCount());
        // The first screen is destroyed and the host settled, so nothing it started is counted
        // against the second launch.
        first.pause().stop().destroy();
        host.settle();

        // Cleared so the checks below see only what the second screen starts.
        host.startedActions.clear();
        Audio593398 second = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        assertTrue(host.startedActions.contains(M + "action.LOAD"));
        assertFalse(host.startedActions.contains(M + "action.EXPAND"));
        assertEquals(4, list(second).getItemCount());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() {
        Audio593398 screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        // The refresh item's action view serves as the progress indicator: it is set while an
        // expansion runs and is null again once the expansion ends.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        host.settle();
        // A refresh must end with a new EXPAND request, which is the last started action.
        assertEquals(M + "action.EXPAND", host.startedActions.get(host.startedActions.size() - 1));
        assertNull(refresh.getActionView());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // An ERROR broadcast with ERROR_EXPANDING status must also clear the progress view, not
        // only a successful expansion; idling the main looper delivers it.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(M + "broadcast.ERROR")
                .putExtra(Audio593398_PlaylistManager.EXTRA_STATUS, "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    /**
     * Runs one manager request synchronously with EXTRA_FILENAME set, then idles the main looper
     * so the posted broadcast arrives, and returns the newest broadcast. If nothing has been
     * broadcast yet, the get on an empty list throws.
     */
    private Intent handle(String action, String filename) {
        Intent intent = new Intent(M + "action." + action).putExtra(Audio593398_PlaylistManager.EXTRA_FILENAME, filename);
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Checks both the broadcast action and the status the manager keeps, which is read through
     * readStatus. Only the failure broadcasts, PLAYLIST_NOT_LOADED and ERROR, are checked for the
     * status name in EXTRA_STATUS.
     */
    private void assertReport(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(M + "broadcast." + action, broadcast.getAction());
        assertEquals(status, Audio593398_PlaylistManager.readStatus(manager));
        if (!action.equals("PLAYLIST_LOADED") && !action.equals("PLAYLIST_SAVED") && !action.equals("PLAYLIST_EXPANDED")) {
            assertEquals(status.name(), broadcast.getStringExtra(Audio593398_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    public void managerLoadsOnlyAFreshReadableFile() throws Exception {
        Playlist saved = playlist("saved", 2);
        // The playlist is saved through PlaylistLoader with a current timestamp, so LOAD reports
        // FRESH and the loaded playlist becomes current.
        new Playlist.PlaylistLoader(saved).save(host.app, "fresh.json");
        assertReport("PLAYLIST_LOADED", PlaylistStatus.FRESH, handle("LOAD", "fresh.json"));
        assertTrue(saved.isSameAs(Audio593398_PlaylistManager.getPlaylist()));

        // Moving the timestamp back by 25 * 3600 * 1000 = 90,000,000 ms, which is 25 hours, makes
        // the same content count as STALE, and it is not loaded.
        saved.timestamp -= 25 * 3600 * 1000L;
        new Playlist.PlaylistLoader(saved).save(host.app, "stale.json");
        assertReport("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle("LOAD", "stale.json"));
        // A file that does not exist gives NOT_FOUND rather than a loading error.
        assertReport("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle("LOAD", "missing.json"));
        // Mode 0 is Context.MODE_PRIVATE; the cut-off text cannot be parsed, which gives
        // ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        assertReport("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, handle("LOAD", "bad.json"));

        // A CANCEL sent through onStartCommand before the request makes the next LOAD, even of the
        // fresh file, end as CANCELLED_LOADING with an ERROR broadcast.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
        assertReport("ERROR", PlaylistStatus.CANCELLED_LOADING, handle("LOAD", "fresh.json"));
    }

    @Test
    public void managerExpandsAndSavesTheCurrentPlaylist() {
        // At this point an EXPAND without resource extras and a SAVE both fail, and each reports
        // through ERROR.
        assertReport("ERROR", PlaylistStatus.ERROR_EXPANDING, handle("EXPAND", "expanded.json"));
        assertReport("ERROR", PlaylistStatus.ERROR_SAVING, handle("SAVE", "none.json"));

        // An empty playlist with id shell is made current, so the PLAY below can refer to it by
        // id.
        Audio593398_PlaylistManager.setPlaylist(playlist("shell", 0));
        // A PLAY that waits for this playlist gets the expanded one, the one made current.
        AudioService player = host.service(AudioService.class);
        // Track index 1 is asked for while shell has no tracks; the checks below expect the player
        // to end up at index 1 of the expanded list.
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "shell"), 0, 1);
        // Cleared so the expansion's two broadcasts sit at indexes 0 and 1.
        broadcasts.clear();
        // The four resource arrays supply files, titles, descriptions and types.
        // EXTRA_SAVE_AFTER_EXPANDING makes one request both expand and write expanded.json, which
        // is why PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
        Intent expand = new Intent(M + "action.EXPAND")
                .putExtra(Audio593398_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio593398_track_files)
                .putExtra(Audio593398_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio593398_track_titles)
                .putExtra(Audio593398_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio593398_track_descriptions)
                .putExtra(Audio593398_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio593398_track_types)
                .putExtra(Audio593398_PlaylistManager.EXTRA_FILENAME, "expanded.json")
                .putExtra(Audio593398_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertReport("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(1));
        // The shipped arrays hold four tracks, the same count the screen tests see.
        assertEquals(4, Audio593398_PlaylistManager.getPlaylist().size());
        // assertSame requires the player to hold the very instance the manager made current, not
        // an equal copy.
        assertSame(Audio593398_PlaylistManager.getPlaylist(), player.getPlaylist());
        assertEquals(1, player.getPlaylist().getCurrentTrackIndex());
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        // Once a playlist is current, saving again under a new name succeeds, while an empty
        // filename is reported as ERROR_SAVING.
        assertReport("PLAYLIST_SAVED", PlaylistStatus.SAVED, handle("SAVE", "again.json"));
        assertReport("ERROR", PlaylistStatus.ERROR_SAVING, handle("SAVE", ""));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist("p", 3);
        p.setCurrentTrack(2);
        // At the last of three tracks with repeat off, a track ending gives -1, meaning there is
        // no next track.
        assertEquals(-1, p.next(AdvanceReason.TRACK_ENDED));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when a track ends, but a MANUAL skip is not repeated and still
        // gives -1 at the end.
        assertEquals(2, p.next(AdvanceReason.TRACK_ENDED));
        assertEquals(-1, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index to 0, and next moves the current track there, so
        // previous from 0 wraps back to 2.
        assertEquals(0, p.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.previous());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentTrack(0);
        // With repeat off, previous at index 0 gives -1 instead of wrapping.
        assertEquals(-1, p.previous());

        p.shuffleMode = ShuffleMode.SHUFFLE;
        // With shuffle on, moves follow shuffleOrder rather than track indexes. From track 2, the
        // first entry of 2, 0, 1, MANUAL next gives 0, then 1, then -1 at the end of the order,
        // and previous steps back to 0.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentTrack(2);
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.next(AdvanceReason.MANUAL));
        assertEquals(-1, p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.previous());
        // shuffle must produce a permutation: sorted, it is exactly 0, 1, 2, with no track lost or
        // repeated.
        p.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), sorted(p.shuffleOrder));
    }

    /**
     * Sorts a copy, so the playlist's own shuffleOrder keeps its shuffled order.
     */
    private static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void sameListMeansSameId() {
        // isSameAs compares ids only: the same id with a different size matches, a different id
        // does not, and null gives false.
        Playlist p = playlist("p", 2);
        assertTrue(p.isSameAs(playlist("p", 3)));
        assertFalse(p.isSameAs(playlist("q", 2)));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        // Shuffle, repeat and current track are all set before saving, so that each can be checked
        // after the playlist is rebuilt from a PlaylistLoader and the context.
        Playlist p = playlist("p", 3);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffle();
        p.setCurrentTrack(1);
        new Playlist.PlaylistLoader(p).save(host.app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "p.json");
        Playlist back = new Playlist(loader, host.app);
        assertTrue(p.isSameAs(back));
        // The timestamp is compared on the loader, which holds the value read back from the file.
        assertEquals(p.timestamp, loader.timestamp);
        assertEquals(p.shuffleOrder, back.shuffleOrder);
        assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentTrackIndex());
    }

    @Test
    public void unequalArraysGiveNoTracks() {
        // The arrays have unequal lengths, three files against two titles, so the result has no
        // tracks, yet the expander still ends in state DONE; a null track list is passed to the
        // constructor here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", null)
                .expand(new String[] {"a", "b", "c"}, new String[] {"A", "B"}, new String[3], new String[3]);
        assertEquals(0, expander.build().size());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.DONE, expander.state);
    }

    @Test
    public void remotePlaylistFilesExpandToTheirStreams() throws Exception {
        // Serves a PLS file and an M3U file from a local HTTP server, each with its content type.
        // The expected list shows each remote playlist file replaced by its entries, with every
        // entry keeping the title from the titles array rather than the file's own. A relative
        // entry is resolved against the server address, and gone.pls, which cannot be fetched, is
        // kept as the original URL.
        HttpServer server = AppHost.serve(
                "/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://a.test/one\nTitle1=One\nFile2=http://b.test/two\n",
                "/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Two\nhttp://c.test/three\nrelative.mp3\n");
        try {
            String base = AppHost.address(server);
            Playlist p = new Playlist.PlaylistExpander("x", null).expand(
                    new String[] {base + "/radio.pls", base + "/list.m3u", base + "/gone.pls"},
                    new String[] {"Radio", "List", "Gone"}, new String[] {"", "", ""},
                    new String[] {"LIVE_STREAM", "LIVE_STREAM", "LIVE_STREAM"}).build();
            List<String> files = new ArrayList<>();
            for (AudioItem item : p.tracks) {
                files.add(item.title + " " + item.filename);
            }
            assertEquals(Arrays.asList("Radio http://a.test/one", "Radio http://b.test/two", "List http://c.test/three",
                    "List " + base + "/relative.mp3", "Gone " + base + "/gone.pls"), files);
        } finally {
            // Stopped in finally, so a failed assertion still releases the server.
            server.stop(0);
        }
    }
}
