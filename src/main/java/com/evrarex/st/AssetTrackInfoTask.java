/*
 * A TrackInfoTask that opens an asset's bytes in a MediaMetadataRetriever on its background thread
 * and turns them into TrackMetadata through the base class's read.
 */
package com.evrarex.st;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file in the app's assets; null when it cannot be read. The
 * descriptor is closed when done.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; try-with-resources closes the retriever and the
        // descriptor even when reading fails.
        try (AssetFileDescriptor afd = files[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length select the asset's bytes inside the file the descriptor opens.
            retriever.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
