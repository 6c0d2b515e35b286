/*
 * Runs MediaMetadataRetriever against a URL on the background thread and returns what read gives.
 */
package com.evrarex.st;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file from its URL; null when it cannot be read.
 */
class UrlTrackInfoTask extends TrackInfoTask<String> {

    UrlTrackInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The headers map is empty, so the request carries no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
