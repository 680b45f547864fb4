/*
 * Runs as a background task. It resolves the statistics page against the stream address, fetches
 * it with a browser user agent and 15-second timeouts, and parses its body. Each failure sets the
 * inherited status to one of the three negative codes before returning: no page for a reply other
 * than 200, bad page when parsing fails, and no connection for any IOException, including a
 * malformed address or a timeout. parse is static, so it also works on page text alone.
 */
package com.vallanor.bestnasheed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's statistics page, "/7.html" at the root of the stream's server. Its
 * body holds seven comma-separated values: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title. The result is a PlaybackResult, or the
 * page's text (null when there is none) when the page is missing or not in that form.
 */
final class TrackInfoFetchTask extends BackgroundTask<String> {

    static final int STATUS_BAD_PAGE = -1;
    static final int STATUS_NO_CONNECTION = -2;
    static final int STATUS_NO_PAGE = -3;

    /** Told of a fetched result or of a failure with its page text and status. */
    interface TrackListener {
        void onResult(PlaybackResult result);

        void onError(String html, int status);
    }

    TrackInfoFetchTask(BackgroundTaskCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... addresses) {
        try {
            URL page = new URL(new URL(addresses[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Such servers give their statistics page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_NO_PAGE;
                    return null;
                }
                String html;
                try (InputStream in = connection.getInputStream()) {
                    html = Playlist.readAll(in);
                }
                PlaybackResult result = parse(html);
                if (result == null) {
                    status = STATUS_BAD_PAGE;
                    return html;
                }
                return result;
            } finally {
                // Runs on every return inside the try, the failing ones included.
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_NO_CONNECTION;
            return null;
        }
    }

    /** The statistics the page's body holds, or null when it is not in that form. */
    static PlaybackResult parse(String html) {
        // (?is) makes the match case-insensitive and lets dot cross newlines; text without body
        // tags passes through unchanged, so a bare comma list parses too.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "");
        // The limit of 7 keeps commas in the song title: 3,1,10,100,5,128,Song, Live gives a last
        // field of "Song, Live", while a list of six values gives null.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        PlaybackResult result = new PlaybackResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any of the first six values that is not a whole number rejects the whole page.
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
