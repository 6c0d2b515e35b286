/*
 * Callback contracts for track-info lookups: ResultListener takes the finished TrackMetadata, and
 * Callback gets a LoadResult along with status messages.
 */
package com.evrarex.st;

/**
 * Receives the result of a track-info lookup on the main thread: null when the lookup failed,
 * TrackMetadata.empty() when the track has no metadata.
 */
interface ResultListener {
    void onResult(TrackMetadata metadata);

    /**
     * A lookup's result with its status changes; codes -1 and -3 carry the URI that failed.
     */
    interface Callback {
        void onResult(LoadResult result);

        void onStatusChanged(String message, int code);
    }
}
