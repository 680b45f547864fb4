/*
 * Runs as a background task: opens the path with MediaMetadataRetriever, copies three tags into a
 * TrackInfo and always releases the retriever.
 */
package com.vallanor.bestnasheed;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a local audio file; the result is a TrackInfo, or null when the file has
 * none that can be read.
 */
final class TrackInfoLoadTask extends BackgroundTask<String> {

    TrackInfoLoadTask(BackgroundTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Null comes only from a thrown error, such as a path that cannot be opened; a
            // readable file with no tags still gives a TrackInfo whose fields are null.
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Errors on release are swallowed, so they cannot replace the result or an exception
            // already in flight.
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
