/*
 * Tests the track-information dialog the screen opens for context menu group 6. A ProgressDialog
 * spinner shows while a background task gathers details; it is then replaced by a dialog whose
 * text views are visible only for the fields that were found. Asset tracks show title and
 * description, local files add artist, album and year from MediaMetadataRetriever, and live
 * streams add statistics fetched from the server's /7.html page and parsed by
 * TrackInfoFetchTask.parse. Tests point playlist tracks in the AudioService at local files or a
 * local HTTP server, and they also cover recreation, cancellation and not refetching a stream
 * whose statistics page failed.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private AppHost host;
    /**
     * Kept so tests can save state and destroy the activity in order to check recreation.
     */
    private ActivityController<Audio593398> controller;
    private Audio593398 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio593398.class).setup();
        screen = controller.get();
        host.settle();
    }

    /** Asks for the info of a track and waits for its dialog. */
    private Dialog trackInfo(int track) throws Exception {
        // Group 6 selects track info and the item id is the track index. The spinner must be the
        // latest dialog straight away, and waiting on showingTrackInfo gives the task time to
        // replace it.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the text only while the view is VISIBLE and null otherwise, so null means the field
     * was hidden, not merely empty.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Points the live stream track at a server of the test's. */
    private String liveStreamAt(HttpServer server, String path) {
        // Replaces track 3 of the player's playlist, the live-stream slot, so the fetch goes to
        // the test server; the filename is returned so a test can compare it later.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.filename = AppHost.address(server) + path;
        builder.title = "Live Radio";
        builder.type = AudioItem.TrackType.LIVE_STREAM;
        host.service(AudioService.class).getPlaylist().tracks.set(3, builder.build());
        return builder.filename;
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() throws Exception {
        // Track 0 from assets shows only its title and description; the tag fields and the stream
        // statistics, heading included, stay hidden.
        Dialog dialog = trackInfo(0);
        assertEquals("Track One", shown(dialog, R.id.title_text));
        assertEquals("A bundled placeholder track.", shown(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(shown(dialog, id));
        }
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

        // The open dialog comes back after a recreation.
        Bundle state = new Bundle();
        // setup(state) restores from this bundle, and showingTrackInfo is already true right after
        // setup, before any settling.
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio593398.class).setup(state).get();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Track One", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theSpinnerComesBackWhileTheListStillLoads() throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        // Track info is requested and the activity destroyed before the task finishes, and the
        // manager's stored STATUS is set to LOADING so the new screen sees the list as still
        // loading.
        host.app.getSharedPreferences("com.vallanor.bestnasheed.Audio593398.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = Robolectric.buildActivity(Audio593398.class).setup(state).get();
        // The system shows the saved spinner again, as it does with an activity's managed dialogs.
        screen.showDialog(3);
        // Even so, the info dialog must finally appear with track 0's title.
        host.settleUntil(() -> screen.showingTrackInfo);
        assertEquals("Track One", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void fileTrackShowsItsTags() throws Exception {
        // Track 2 becomes a path in the app's files directory; the shadow retriever returns its
        // artist, album and year for that exact path.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.filename = host.app.getFilesDir() + "/tagged.mp3";
        builder.title = "Tagged";
        builder.description = "A tagged file.";
        host.service(AudioService.class).getPlaylist().tracks.set(2, builder.build());
        ShadowMediaMetadataRetriever.addMetadata(builder.filename, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(builder.filename, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(builder.filename, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = trackInfo(2);
        assertEquals("Tagged", shown(dialog, R.id.title_text));
        assertEquals("Artist", shown(dialog, R.id.artist_text));
        assertEquals("Album", shown(dialog, R.id.album_text));
        assertEquals("2020", shown(dialog, R.id.year_text));
        assertEquals("A tagged file.", shown(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        // The stream path is /;stream.mp3, yet the statistics come from /7.html on the same
        // server. Traced through the expected text: 12 is listeners, 40 peak, 100 maximum, 9
        // unique, 128 the bitrate, and 1 shows as online. Everything after the sixth comma is the
        // song title, so its own comma survives, and it is appended to the track title after a
        // blank line.
        HttpServer server = AppHost.serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
        try {
            liveStreamAt(server, "/;stream.mp3");
            Dialog dialog = trackInfo(3);
            assertEquals("Live Radio\n\nSong, with comma", shown(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        // Counts the hits on /7.html, which answers 404 with no body (length -1).
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = AppHost.serve();
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            String address = liveStreamAt(server, "/");
            Dialog dialog = trackInfo(3);
            assertEquals("Live Radio", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            // The failed address is kept in lastBadHtml. After the dialog is closed and
            // showingTrackInfo reset, asking again must not reach the server, so the count stays
            // at 1.
            assertEquals(address, screen.lastBadHtml);
            dialog.dismiss();
            screen.showingTrackInfo = false;
            trackInfo(3);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheSpinnerCancelsTheFetch() throws Exception {
        HttpServer server = AppHost.serve();
        // The handler waits 500 ms before answering, so the fetch is still running when the
        // spinner is cancelled.
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // cancelled
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            liveStreamAt(server, "/");
            RoboMenuItem item = new RoboMenuItem(3);
            item.setGroupId(6);
            screen.onContextItemSelected(item);
            BackgroundTask<?> task = screen.trackInfoTask;
            // Cancelling the spinner must cancel the task and clear pendingTrackItem. The 700 ms
            // sleep lets the delayed response arrive, and the cancelled task must still not open
            // the info dialog.
            ShadowDialog.getLatestDialog().cancel();
            host.settle();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTrackItem);
            Thread.sleep(700);
            host.settle();
            assertFalse(screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statisticsPageRules() {
        // parse returns null for too few fields (four here) and for a non-numeric first field. For
        // 0,0,5,50,0,64 with an empty title, status is 0, bitrate 64 and the title empty. The html
        // wrapper is optional, and commas inside the title, as in A, B, C, are kept.
        assertNull(TrackInfoFetchTask.parse("<body>1,1,2,3</body>"));
        assertNull(TrackInfoFetchTask.parse("<body>x,1,2,3,4,5,title</body>"));
        PlaybackResult offline = TrackInfoFetchTask.parse("<html><body>0,0,5,50,0,64,</body></html>");
        assertEquals(0, offline.status);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        assertEquals("A, B, C", TrackInfoFetchTask.parse("3,1,4,5,2,96,A, B, C").getSongTitle());
    }
}
