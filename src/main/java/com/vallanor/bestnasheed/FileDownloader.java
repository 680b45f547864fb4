/*
 * Downloads an address to a file in a queued background service and reports each step by local
 * broadcast. onHandleIntent handles requests one at a time on a worker thread. onStartCommand runs
 * on the main thread before that and can record a cancel in the shared synchronized set. The
 * worker checks that set before it starts a download and after each read. Each broadcast's action
 * is the prefix plus an event name, and it carries the request's address, path and any TAGS
 * extras, so a receiver can match it to its request.
 */
package com.vallanor.bestnasheed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcasts that carry the request's tags.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.vallanor.bestnasheed.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.vallanor.bestnasheed.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.vallanor.bestnasheed.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    /**
     * These request extras are copied into every broadcast. Only String, Boolean and Parcelable
     * values are copied.
     */
    private static final String[] TAGS = {EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", EXTRA_PREFIX + "AUTOPLAY",
            EXTRA_PREFIX + "AUTOPLAY_INTENT"};

    /** Addresses whose download is to stop, or not to start. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here to reach the download that is running now
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel for an address that is not downloading stays in the set and stops that
                // address's next request before it starts.
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA_ERROR_MESSAGE, "No address or path"));
            return;
        }
        // remove both tests the set and clears the entry, so one cancel stops at most one request.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", new Intent());
            return;
        }
        File target = new File(toPath);
        // An existing file counts as done, without any network request, unless OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED", new Intent());
            return;
        }
        // Sent before connecting, so receivers see DOWNLOADING even for a request that then fails,
        // for example on a malformed address.
        broadcast(intent, "DOWNLOADING", new Intent());
        // Bytes go to a .part file. It is renamed onto the target only after the read loop ends
        // without error or cancel, so a failed download never sits under the target name.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Both timeouts are in milliseconds. A timeout raises an IOException and ends in
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the lowercased media type is compared. For example, "text/html;
                // charset=utf-8" is checked as "text/html", so the list must hold lowercase types.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                long reported = 0;
                // A mkdirs failure is not checked here. It shows up when the FileOutputStream
                // cannot be opened, which throws into the ERROR path.
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // Cancel is checked once per read, so it takes effect within one buffer of
                        // up to 16384 bytes.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            part.delete();
                            broadcast(intent, "CANCELLED", new Intent());
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Limits progress broadcasts. When every read fills the buffer, one goes
                        // out every fourth read: at 65536 bytes, at 131072 bytes and so on.
                        if (done - reported >= 65536) {
                            reported = done;
                            broadcast(intent, "PROGRESS", new Intent().putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
                // The final count is always sent, even when the last stretch was under 65536
                // bytes.
                broadcast(intent, "PROGRESS", new Intent().putExtra(EXTRA_PROGRESS_BYTES, done)
                        .putExtra(EXTRA_TOTAL_BYTES, total));
                // renameTo reports failure by returning false, so the failure is turned into an
                // IOException to reach the ERROR path.
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            } finally {
                connection.disconnect();
            }
            broadcast(intent, "DOWNLOADED", new Intent());
        } catch (IOException e) {
            part.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * Builds each broadcast from the event action, the default category, the request's address and
     * path, and the TAGS extras with their types kept.
     */
    private void broadcast(Intent request, String event, Intent broadcast) {
        broadcast.setAction(BROADCAST_PREFIX + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        for (String tag : TAGS) {
            Object value = request.getExtras() != null ? request.getExtras().get(tag) : null;
            if (value instanceof String) {
                broadcast.putExtra(tag, (String) value);
            } else if (value instanceof Boolean) {
                broadcast.putExtra(tag, (Boolean) value);
            } else if (value instanceof android.os.Parcelable) {
                broadcast.putExtra(tag, (android.os.Parcelable) value);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
