/*
 * Drives the Audio593398 player screen and AudioService together under Robolectric. setUp binds
 * the service through AppHost, builds the screen with an ActivityController kept for later
 * lifecycle steps, and settles. Tests then click views, tap rows or pick menu items, and check
 * both the service state and the text on screen. elapse() advances the main looper's clock, so
 * timed playback, progress updates and track ends happen without real waiting. Every action is
 * followed by host.settle() before anything is checked.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallanor.bestnasheed.Playlist.RepeatMode;
import com.vallanor.bestnasheed.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AppHost host;
    private AudioService service;
    /**
     * Kept so a test can later pause, stop, destroy or save the state of the same screen.
     */
    private ActivityController<Audio593398> controller;
    private Audio593398 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio593398.class).setup();
        screen = controller.get();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        AppHost.row(screen, position).performClick();
        host.settle();
    }

    private void elapse(long millis) {
        // Idles the main looper for the given virtual time, running the delayed tasks due within
        // it, with no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static RoboMenuItem contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void screenBindsThePlayerAndShowsNoTrack() {
        // Before anything plays, the player and the list view both hold the same four tracks.
        assertEquals(4, service.getPlaylist().size());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        // The failure message carries the player state, the title and the started actions, to show
        // why playback did not start.
        assertTrue(service.getPlayerState() + " " + text(R.id.track_title) + host.startedActions, service.isPlaying());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        elapse(2500);
        // 2,500 ms shows as 0:02, so seconds are truncated, not rounded.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        elapse(500);
        // While paused, the current time blinks: 500 ms later it is INVISIBLE, so it still takes
        // up its space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would, moving to 60,000 ms, which shows
        // as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentTrackIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentTrackIndex());

        click(R.id.indicator_shuffle);
        // Replaces the shuffle order so the next step is known: in 0, 3, 1, 2 the track after 0 is
        // 3.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 3, 1, 2));
        click(R.id.next);
        assertEquals(3, service.getPlaylist().getCurrentTrackIndex());
        assertEquals("Live Radio", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());

        // With the player on another list, the buttons move the screen's own cursor.
        Playlist screenList = service.getPlaylist();
        // The player now holds a two-track list that the screen does not show.
        service.setPlaylist(PlaylistTest.playlist("other", 2));
        host.startedActions.clear();
        click(R.id.next);
        // screenList was at 3, and with the order 0, 3, 1, 2 still set, next moves it to 1.
        assertEquals(1, screenList.getCurrentTrackIndex());
        // No next command went to the player, which is now on another list.
        assertFalse(host.startedActions.contains(service.getNextAction()));
    }

    @Test
    public void theEndOfTheLastTrackStopsWrapsOrRepeats() {
        tapRow(3);
        // One second past the track length, with repeat off, the last track ends and the player
        // stops.
        elapse(AppHost.TRACK_MS + 1000);
        assertTrue(service.isStopped());

        // One click repeats the current track, so row 3 plays again and the index stays 3.
        click(R.id.indicator_repeat);
        tapRow(3);
        elapse(AppHost.TRACK_MS + 1000);
        assertTrue(service.isPlaying());
        assertEquals(3, service.getPlaylist().getCurrentTrackIndex());

        // A second click switches to repeating all tracks, so the end of the last track wraps to
        // index 0.
        click(R.id.indicator_repeat);
        elapse(AppHost.TRACK_MS);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentTrackIndex());
    }

    private int repeatIcon() {
        // Reads which drawable resource the repeat indicator was created from.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles through current track, all tracks and off, each with a toast, and the
        // first two each have their own icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Runs onPrepareOptionsMenu so the check marks reflect the modes set through the menu
        // items.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // The screen is torn down fully and the player's list cleared, yet the new screen below
        // shows both modes as they were set.
        controller.pause().stop().destroy();
        host.settle();
        service.setPlaylist(null);
        screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
    }

    private String sharedText() {
        // The share item starts a SEND activity, and its text is what the checks compare.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Nasheeds", sharedText());
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track One", sharedText());
        screen.onContextItemSelected(contextItem(4, 2));
        // Group 4 on row 2 shares that row's track with its address appended, even though another
        // track is playing.
        assertEquals("Listening to Track Three http://example.com/audio/track_three.mp3", sharedText());
    }

    /** Hands the screen a refreshed list of the same id, as the playlist manager does. */
    private void refreshTo(List<AudioItem> tracks) {
        // The rebuilt list keeps the player's list id, so it counts as a refresh of the same list.
        Audio593398_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(service.getPlaylist().id, tracks).build());
        // Announces the expanded list to the screen with the default category, which the receiving
        // filter must hold for the intent to match.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                Audio593398_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    @Test
    public void aRefreshKeepsThePlayingTrackCurrent() {
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        // A refresh in the same order leaves the playing track at index 1.
        assertEquals(1, service.getPlaylist().getCurrentTrackIndex());

        List<AudioItem> reversed = new ArrayList<>(service.getPlaylist().tracks);
        Collections.reverse(reversed);
        refreshTo(reversed);
        // Reversing four tracks moves index 1 to 4 − 1 − 1 = 2, and the current index follows the
        // track while it keeps playing.
        assertEquals(2, service.getPlaylist().getCurrentTrackIndex());
        assertTrue(service.isPlaying());
        click(R.id.next);
        // In the reversed list the track after index 2 is at index 3, which was index 0 before,
        // Track One.
        assertEquals("Track One", service.getNowPlayingText());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Forty tracks make the list longer than the screen, so row 33 starts out of view.
        refreshTo(PlaylistTest.playlist("long", 40).tracks);
        screen.onContextItemSelected(contextItem(14, 33));
        host.settle();
        assertEquals("Track 33", service.getNowPlayingText());
        int toasts = ShadowToast.shownToastCount();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After the jump, row 33 is present and row 0 is null, so the list scrolled.
        assertTrue(AppHost.row(screen, 33) != null && AppHost.row(screen, 0) == null);
        // With a track playing, no toast is shown.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void listPositionAndInstanceStateAreKept() {
        tapRow(2);
        controller.pause();
        // Pausing writes the list index 0 and the current track 2 into the activity's preferences.
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
        assertEquals(2, screen.getPreferences(0).getInt("currentTrack", -1));
        controller.resume();

        screen.trackInfoTitle = "Kept title";
        screen.trackInfoScrollY = 0;
        screen.lastBadHtml = "http://bad.test/";
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The new screen is only created from the bundle, not started, yet it gets back the saved
        // fields.
        Audio593398 again = Robolectric.buildActivity(Audio593398.class).create(state).get();
        assertEquals("Kept title", again.trackInfoTitle);
        assertEquals("http://bad.test/", again.lastBadHtml);
        // The title comes from the player, which is still playing Track Three.
        assertEquals("Track Three", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playForAListThePlayerLacksLoadsItFirst() throws Exception {
        Playlist saved = PlaylistTest.playlist("saved", 3);
        new Playlist.PlaylistLoader(saved).save(host.app, "saved.json");
        // The play intent names a list id the player lacks and carries a PendingIntent that loads
        // saved.json.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.vallanor.bestnasheed.extra.TRACK_INDEX", 1)
                .putExtra("com.vallanor.bestnasheed.extra.PLAYLIST_ID", "saved")
                .putExtra("com.vallanor.bestnasheed.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                        Audio593398_PlaylistManager.createLoadIntent(host.app, "saved.json"), 0));
        host.run(play);
        // Right after the intent nothing plays; playback begins only after the load has run during
        // settle.
        assertFalse(service.isPlaying());
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void aPlayerErrorReachesTheTitle() {
        // Registers an exception for this data source with Robolectric's media player, so playing
        // Track Three fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/track_three.mp3"),
                new IOException("unreachable"));
        tapRow(2);
        assertTrue(service.isStopped());
        // The failure stops the player and replaces the title with an error that names the track.
        assertEquals("Unable to play Track Three", text(R.id.track_title));
    }

    @Test
    public void timesShowHoursFromOneHourOn() {
        // Negative times show as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61000));
        // 3,599,999 ms is 59 min 59.999 s, shown truncated as 59:59; 3,600,000 ms is the first
        // value shown with an hour field.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }
}
