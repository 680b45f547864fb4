/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from the extras, copies the audio into the public folder for that type, registers it
 * in the media store and sets it as the system default for the type. On Android Q and later, the
 * media store creates the file and the audio is streamed into the new row's URI. Earlier versions
 * write the file directly and then insert a row that points at its path. The outcome is always one
 * local broadcast: RINGTONE_SET on success or ERROR otherwise.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, adds it to the media store and
 * makes it the default ringtone (1), notification sound (2) or alarm sound (4).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.vallanor.bestnasheed.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless every step succeeds, so a missing item, a false return, an
        // IOException or any RuntimeException from the media store or settings calls all end in
        // BROADCAST_ERROR.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Any type other than notification (2) or alarm (4) picks the ringtone folder below,
            // but the value itself goes unchanged into the flags and into
            // setActualDefaultRingtoneUri.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                done = setSound(item, folder, type);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT, because a filter matches only when it
        // holds every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Example: type 4 gives DIRECTORY_ALARMS and sets only IS_ALARM below; type 1 gives
        // DIRECTORY_RINGTONES and only IS_RINGTONE.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the source's last path segment as its name, e.g. a filename ending in
        // /tracks/song.mp3 gives song.mp3; that name also supplies the guessed MIME type and the
        // fallback title.
        String name = Uri.parse(item.filename).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // The track is opened first, so one that can't be read leaves no row or file behind
        try (InputStream source = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the shared folder itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    // No row was created, so returning here leaves nothing behind.
                    return false;
                }
                // copy closes the row's output stream when it is done; the source is closed by the
                // enclosing try.
                copy(source, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the folder is missing, and if the folder still cannot
                // be made, the method ends with false before any file is written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File target = new File(dir, name);
                // copy has closed the file by the time it returns, so the length read below is the
                // full size of the copy.
                copy(source, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, target.length());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
        }
        // Runs only after the source is closed and a row exists; uri is that row in either branch.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Reads until read returns -1 and always closes target, even when a read or write throws; in
     * is left for the caller to close. An empty source gives an empty file.
     */
    private void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** The track's audio: an asset under the folder, a local file, or a web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.filename).openConnection();
            // Only 200 is accepted; any other final code becomes an IOException and therefore an
            // error broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.filename);
            }
            return connection.getInputStream();
        }
        // A track that is neither an asset nor remote is read as a path on the device.
        return new FileInputStream(item.filePath());
    }
}
