/*
 * Keeps, for each address, its state, keep flag, progress and file name in an insertion-ordered
 * map guarded by the map's own lock, and stores it as a JSON array. Each call that can add entries
 * (setItemState, setPath, mergeFrom) trims afterwards; trim deletes the files of dropped entries
 * and reports each deletion to deleteListener. State changes go to statusListener after the lock
 * is released. Only file names are stored, and full paths are rebuilt from the audio_cache folder.
 */
package com.vallanor.bestnasheed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache states of audio addresses and the files they were downloaded to, oldest first. Past
 * maxEntries the oldest items that are not kept are dropped and their files deleted.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, any entry added to this map is dropped by the next trim unless it is
     * kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from trim while this map's lock is held.
     */
    public CacheMapListener deleteListener;
    /**
     * Called by setItemState after the lock is released, and only when the state really changed.
     */
    public CacheStatusSource.StatusListener statusListener;

    private final int maxEntries;
    /**
     * Insertion order is the age order trim relies on; obtain only puts new keys, so updating an
     * entry does not make it younger.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, CacheMapListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * True for any recorded address, even one without a file, unlike containsKey.
     */
    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** True when the address has a cached file. */
    public synchronized boolean containsKey(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cachedFilename != null;
    }

    /** The address's item, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * Callers must hold the lock; the entry it creates may be dropped at once by the caller's
     * trim.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before assigning, so setting the same state twice sends no notification.
            changed = item.state != state;
            item.state = state;
            trim();
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Does nothing for an unknown address, so the entry must first be created, as setPath does in
     * AudioCacheUpdater.
     */
    public synchronized void setKeep(String key, boolean keep) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.keep = keep;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Creates the entry so the progress is kept, then goes through setItemState so the listener is
     * told and the map is trimmed.
     */
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setItemState(key, state);
    }

    /** Records the file an address is downloaded to; the file lies in the cache folder. */
    public synchronized void setPath(String key, String path) {
        // Only the last path segment is stored: /x/y/a.mp3 is saved as a.mp3 and read back as the
        // cache folder's a.mp3.
        obtain(key).cachedFilename = new File(path).getName();
        trim();
    }

    /**
     * The path of the file cached for an address, or of a file of that name in the cache folder;
     * "" for an address without a file.
     */
    public synchronized String getFilePath(String keyOrName) {
        // A recorded address supplies its file name, and gives "" if it has none; a string that is
        // not recorded is taken as the file name itself.
        CacheItem item = keyOrName != null ? items.get(keyOrName) : null;
        String name = item != null ? item.cachedFilename : keyOrName;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cachedFilename != null ? item.cachedFilename : "";
    }

    /** A new path in the cache folder for an address, named after the address. */
    public String allocatePath(String key) {
        // If fileNameOf gives My Song.mp3, the leaf becomes My_Song.mp3, because every character
        // outside letters, digits, dot, underscore and dash becomes _. The name is then the key's
        // hash in hex, _ and the leaf; the hash prefix keeps apart addresses whose last segments
        // match.
        String leaf = AudioCacheService.fileNameOf(android.net.Uri.parse(key).getPath());
        leaf = leaf.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = Integer.toHexString(key.hashCode()) + "_" + (leaf.length() > 0 ? leaf : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /** The cache folder, under the app's files folder. */
    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** Adds the other map's items that this one lacks, and the files of those it has without. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and merged under this one, so the two locks
        // are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), entry.getValue());
                } else if (mine.cachedFilename == null && entry.getValue().cachedFilename != null) {
                    mine.cachedFilename = entry.getValue().cachedFilename;
                    mine.keep |= entry.getValue().keep;
                }
            }
            trim();
        }
    }

    /** Drops the oldest items that are not kept until at most maxEntries are left. */
    private void trim() {
        List<String[]> deleted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops once the size is within maxEntries or every entry has been seen. Example:
        // maxEntries 2 with A (kept), B, C, D removes B, then C, and leaves A and D; with too many
        // kept entries the map stays over the limit.
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep) {
                iterator.remove();
                if (entry.getValue().cachedFilename != null) {
                    deleted.add(new String[] {entry.getKey(), new File(getDirectory(), entry.getValue().cachedFilename).getPath()});
                }
            }
        }
        // Deletions run after the walk; a failed delete is reported with success false, and its
        // entry stays dropped.
        for (String[] file : deleted) {
            boolean success = new File(file[1]).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(file[0], file[1], success);
            }
        }
    }

    /**
     * Reads the map from a file in the app's files folder, stopping early when the task is
     * cancelled. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        String text;
        try (InputStream in = context.openFileInput(filename)) {
            text = Playlist.readAll(in);
        }
        try {
            JSONArray array = new JSONArray(text);
            // On cancel the map keeps the entries read so far. Loading never trims, so a loaded
            // map can hold more than maxEntries until the next change.
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown state name throws IllegalArgumentException, and a missing key, keep
                // or progress field throws JSONException; both are rethrown as IOException.
                item.state = CacheItem.State.valueOf(json.getString("state"));
                item.keep = json.getBoolean("keep");
                // JSONObject.put with a null value removes the key, so save leaves out file when
                // there is no cached file, and optString returns null for it here.
                item.cachedFilename = json.optString("file", null);
                item.progress = json.getInt("progress");
                synchronized (this) {
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    /** Writes the map to a file in the app's files folder. */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                            .put("keep", item.keep).put("file", item.cachedFilename).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + filename, e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
