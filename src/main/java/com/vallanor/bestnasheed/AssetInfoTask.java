/*
 * Runs in the background, pointing a MediaMetadataRetriever at only the byte range the asset
 * descriptor covers inside the APK, and hands it to TrackInfoLoadTask.readTags.
 */
package com.vallanor.bestnasheed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets; the result is a TrackInfo, or null when
 * the file has none that can be read.
 */
final class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {

    AssetInfoTask(BackgroundTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = files[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed even
            // after a failure.
            TrackInfoLoadTask.release(retriever);
            try {
                files[0].close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
