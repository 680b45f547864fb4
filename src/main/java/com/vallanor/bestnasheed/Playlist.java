/*
 * Holds a list of tracks with a cursor. next and previous move the cursor through either list
 * order or a shuffle order, and wrap only in ALL_TRACKS mode. PlaylistLoader saves a playlist as
 * JSON in the app's private files and restores it, and the copying constructor takes its fields
 * from a loader after load. PlaylistExpander builds a playlist from parallel arrays of track data;
 * each remote .pls or .m3u file is fetched over HTTP and replaced by the streams it lists. Another
 * thread can cancel the loader and the expander by writing their volatile state.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor, walked in list order or in a shuffled order, and repeated by its
 * repeat mode.
 */
public class Playlist {

    /**
     * Only TRACK_ENDED lets ONE_TRACK mode keep the same track; MANUAL always moves on.
     */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    public enum Origin {
        AUTOMATIC
    }

    /**
     * OFF and ONE_TRACK stop at either end of the walk order; only ALL_TRACKS wraps around.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public String id;
    public String title;
    public String name;
    public String url;
    public String details;
    public String folder;
    public Origin origin = Origin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * -1 means no track is current. next then starts at the first position of the walk order, and
     * previous at the last.
     */
    public int currentIndex = -1;
    public List<AudioItem> tracks;
    /**
     * A permutation of the track indices. It is rebuilt when its size no longer matches the track
     * count.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    Playlist() {
    }

    /**
     * Copies the loader's playlist field by field. The track and shuffle lists are shared rather
     * than copied, and playerState keeps its default.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        name = loaded.name;
        url = loaded.url;
        details = loaded.details;
        folder = loaded.folder;
        origin = loaded.origin;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        timestamp = loaded.timestamp;
        currentIndex = loaded.currentIndex;
        tracks = loaded.tracks;
        shuffleOrder = loaded.shuffleOrder;
    }

    public int size() {
        // A null track list counts as empty, so the index checks never touch null.
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The address of a track, or null for an invalid index. */
    public String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.filename : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /** The current index, or -1 when no track is current. */
    public int getCurrentTrackIndex() {
        // Guards against a stale cursor, for example 5 after the list shrank to 3 tracks.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentTrack(int index) {
        // An invalid index leaves the cursor where it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentTrack(int index) {
        // The -1 check keeps isCurrentTrack(-1) false when no track is current, where both sides
        // would be -1.
        return index != -1 && index == getCurrentTrackIndex();
    }

    /** Puts all track indices in a new random order. */
    public void shuffle() {
        // Builds a fresh list, so the old shuffleOrder is replaced rather than reordered in place.
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The order tracks are walked in: the shuffle order in SHUFFLE mode, else the list order. */
    private List<Integer> walkOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left from a different track count, is rebuilt. An order of
            // the right size is kept as it is.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In list order, a track's position equals its index.
        return listOrder();
    }

    /** The track indices in list order. */
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track and returns its index, or -1 past the end when not repeating all.
     * A track that ended stays current in ONE_TRACK mode.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        int current = getCurrentTrackIndex();
        // Example: in ONE_TRACK mode with track 2 current, a TRACK_ENDED advance returns 2 again,
        // while MANUAL moves to the next position.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current;
        }
        return step(1);
    }

    /** Moves to the previous track and returns its index, or -1 before the start when not repeating all. */
    public int previous() {
        return size() == 0 ? -1 : step(-1);
    }

    /**
     * Finds the current track's position in the walk order and moves one place in the given
     * direction. With order [2,0,1] and track 0 current, step(1) makes track 1 current. Past
     * either end, the result is -1 and currentIndex is unchanged, except in ALL_TRACKS mode, where
     * position 3 of 3 wraps to 0 and -1 wraps to 2.
     */
    private int step(int direction) {
        List<Integer> order = walkOrder();
        int position = order.indexOf(getCurrentTrackIndex());
        // With no current track, the walk starts at the first position going forward or the last
        // going back.
        if (position == -1) {
            position = direction > 0 ? 0 : order.size() - 1;
        } else {
            position += direction;
            if (position < 0 || position >= order.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                // Adding the size before the modulo keeps the result non-negative for position -1.
                position = (position + order.size()) % order.size();
            }
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** An equivalent list: the same id, even when its tracks have changed. */
    public boolean isSameAs(Playlist other) {
        // Two null ids also count as the same list.
        return other != null && ObjectsCompat.equals(id, other.id);
    }

    /**
     * Makes the playlist fields written on other threads visible to the calling thread.
     */
    public static void prepareSync() {
        // Entering and leaving the class lock orders memory only against threads that also
        // synchronize on Playlist.class after writing.
        synchronized (Playlist.class) {
            // the lock itself is the memory barrier
        }
    }

    /**
     * True when the screen's track files hold the address of a remote playlist file, which the
     * manager expands in the background.
     */
    public static boolean isExpandable(Context context) {
        // One remote playlist address among the entries of R.array.Audio593398_track_files is
        // enough.
        for (String file : context.getResources().getStringArray(R.array.Audio593398_track_files)) {
            if (isRemotePlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylistFile(String address) {
        if (address == null) {
            return false;
        }
        Uri uri = Uri.parse(address);
        String path = uri.getPath();
        String scheme = uri.getScheme();
        // Only http and https count. The check is on the path, case-insensitively, so a query
        // string after .m3u does not stop a match.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && path != null
                && (path.toLowerCase().endsWith(".pls") || path.toLowerCase().endsWith(".m3u"));
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            ERROR
        }

        /**
         * Volatile, so a CANCELLED written on another thread is seen by load between tracks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the loaded playlist was made, read from its file. */
        public long timestamp;
        /**
         * Filled in by load, or written out by save. It is the same object passed to the
         * constructor, not a copy.
         */
        final Playlist playlist;

        public PlaylistLoader() {
            playlist = new Playlist();
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a cancel stops reading the tracks.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // The whole file is read as UTF-8 text before parsing.
            try (InputStream in = context.openFileInput(filename)) {
                text = readAll(in);
            }
            try {
                JSONObject json = new JSONObject(text);
                // optString with a null fallback keeps absent text fields null. origin, the modes,
                // timestamp, currentIndex and tracks use getters that throw when the key is
                // missing.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.name = json.optString("name", null);
                playlist.url = json.optString("url", null);
                playlist.details = json.optString("details", null);
                playlist.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // reports it like a JSON error.
                playlist.origin = Origin.valueOf(json.getString("origin"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.timestamp = json.getLong("timestamp");
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("tracks");
                playlist.tracks = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    // A cancel returns at once, leaving playlist.tracks partly filled and the
                    // loader's timestamp unset.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.filename = item.optString("filename", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.artist = item.optString("artist", null);
                    builder.album = item.optString("album", null);
                    builder.year = item.optString("year", null);
                    builder.type = AudioItem.TrackType.valueOf(item.getString("type"));
                    playlist.tracks.add(builder.build());
                }
                // Optional. For a new loader, shuffleOrder stays null when the key is absent.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    playlist.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        playlist.shuffleOrder.add(order.getInt(i));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Parse failures set ERROR and become an IOException that keeps the cause, so
                // callers only need to catch IOException.
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            timestamp = playlist.timestamp;
            // A cancel that arrives after the track loop leaves the state CANCELLED rather than
            // DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** Writes the playlist, with the time it was made. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                // put with a null value leaves the key out, and load's optString fallback turns
                // the missing key back into null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("url", playlist.url);
                json.put("details", playlist.details);
                json.put("folder", playlist.folder);
                json.put("origin", playlist.origin.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem track = playlist.tracks.get(i);
                    JSONObject item = new JSONObject();
                    item.put("filename", track.filename);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    item.put("type", track.type.name());
                    items.put(item);
                }
                json.put("tracks", items);
                if (playlist.shuffleOrder != null) {
                    // The order is saved only when set, matching load's optional read.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unable to write playlist " + filename, e);
            }
            // MODE_PRIVATE replaces any existing file of that name. The JSON is fully built first,
            // so a JSON error never truncates the old file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // save records whatever time the playlist already holds; it does not stamp a new one.
            timestamp = playlist.timestamp;
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist from the four track arrays, replacing each remote playlist file by the
     * streams it lists.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        public String id;
        public String name;
        public String title;
        public String url;
        public String details;
        public Origin origin = Origin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> tracks;
        /**
         * Volatile, so a cancel called from another thread is seen by expand between tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes a new Playlist that shares the tracks list. shuffleOrder stays null and
         * currentIndex stays -1, so playback starts with no current track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.url = url;
            playlist.details = details;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            playlist.tracks = tracks;
            return playlist;
        }

        public Playlist toPlaylist() {
            return build();
        }

        /**
         * Arrays of unequal length give no tracks. A cancelled expansion is neither time-stamped
         * nor marked done.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // Reset first, so null or mismatched arrays leave it null and the built playlist has
            // size 0.
            tracks = null;
            // The four arrays are read in parallel by index, so they must have equal lengths.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                tracks = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.filename = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // not caught here.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[index]);
                    // Remote playlist files are fetched on the calling thread, so expand must run
                    // off the main thread. A failed or empty fetch keeps the playlist address
                    // itself as a single track.
                    List<String> streams = isRemotePlaylistFile(files[index]) ? fetchStreams(files[index]) : null;
                    if (streams == null || streams.isEmpty()) {
                        tracks.add(builder.build());
                    } else {
                        // The same builder is used with only the filename changed, so a .pls file
                        // listing three streams adds three tracks that carry this entry's title,
                        // description and type.
                        for (String stream : streams) {
                            builder.filename = stream;
                            tracks.add(builder.build());
                        }
                    }
                }
            }
            // A cancel inside the loop returned early. A cancel that arrives after the last track
            // still blocks the timestamp and DONE.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** The stream addresses a .pls or .m3u file lists, or null when it cannot be fetched. */
        static List<String> fetchStreams(String address) {
            try {
                URL base = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Any status other than 200 gives null, and the caller then keeps the playlist
                    // address as a track.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    List<String> streams = new ArrayList<>();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    // The format is chosen by the path's extension: .pls is read as key=value
                    // lines, anything else as m3u.
                    boolean pls = base.getPath().toLowerCase().endsWith(".pls");
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        String entry = null;
                        if (pls) {
                            int equals = line.indexOf('=');
                            // Keys are matched by prefix, so File1= and file2= both count;
                            // "File1=a.mp3" gives "a.mp3".
                            if (equals > 0 && line.substring(0, equals).trim().toLowerCase().startsWith("file")) {
                                entry = line.substring(equals + 1).trim();
                            }
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            entry = line;
                        }
                        if (entry != null && entry.length() > 0) {
                            // Relative entries are resolved against the playlist file's own
                            // address. A malformed entry throws into the catch, and the whole
                            // fetch returns null.
                            streams.add(new URL(base, entry).toString());
                        }
                    }
                    return streams;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 in 4096-character chunks. The caller owns the stream
     * and closes it.
     */
    static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        for (int count; (count = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
