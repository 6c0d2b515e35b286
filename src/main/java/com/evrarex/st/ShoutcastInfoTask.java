/*
 * Fetches a SHOUTcast server's 7.html page on a background thread and turns it into TrackMetadata
 * for the listener. doInBackground derives the page URL from the stream URL, reads the whole body
 * and passes it to parse. parse is static, so it can run without a task.
 */
package com.evrarex.st;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, /7.html on the stream's host and port, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The result is null when the page cannot be fetched or read.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // getPort is -1 when the stream URL names no port, and the URL constructor then uses
            // the protocol's default port. The stream's own path and query are dropped.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer a browser's user agent with the page, others with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered first, since parse needs all of it at once.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return parse(out.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, failures included, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    /**
     * The metadata of a 7.html page; null when its body does not hold the seven values.
     */
    static TrackMetadata parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas inside the title. For example,
        // "<body>3,1,10,100,5,128,Song, Artist</body>" gives bitrate 128 and title "Song, Artist".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            // The title is not trimmed apart from the trim of the whole body.
            metadata.songTitle = values[6];
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
