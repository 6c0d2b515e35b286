/*
 * Joins the file tags inherited from TrackInfo with the numbers a stream server reports, so one
 * type carries both kinds of result to ResultListener.
 */
package com.evrarex.st;

/**
 * A track's metadata: artist, album and year from a file, or the state a stream server reports
 * (status 1 is online, listener counts, bitrate in kbit/s and the song it plays).
 */
class TrackMetadata extends TrackInfo {
    /**
     * Its fields are not final, so writing to it would change what every caller of empty() gets.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string rather than null, so a file's metadata has a blank song title.
     */
    String songTitle = "";

    /**
     * The one instance that stands for "no metadata"; callers compare it by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
