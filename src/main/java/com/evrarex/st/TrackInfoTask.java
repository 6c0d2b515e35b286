/*
 * Base of the metadata lookups. Subclasses do the work in doInBackground and return a
 * TrackMetadata, null or empty(). onPostExecute forwards that value unchanged to the one
 * ResultListener given at construction. read is shared by subclasses that load a
 * MediaMetadataRetriever.
 */
package com.evrarex.st;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and hands it to the listener on the main
 * thread. A cancelled task hands nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final ResultListener listener;

    TrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Null is passed through as it is, so the listener can tell a failure (null) from a track
        // with no metadata (empty()).
        listener.onResult(metadata);
    }

    /**
     * Artist, album and year of the retriever's data source; TrackMetadata.empty() when it has none.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The shared empty instance is returned only when all three values are missing; if any one
        // is present, a new instance is returned and the others stay null.
        if (metadata.artist == null && metadata.album == null && metadata.year == null) {
            return TrackMetadata.empty();
        }
        return metadata;
    }
}
