/*
 * Holds per-URL cache state (a status, a saved position and an optional own file), with one shared
 * instance standing for URLs without a record.
 */
package com.evrarex.st;

/**
 * The cache record of one URL.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller of empty(), so a change to its fields would show for all URLs without
     * a record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    //saved playback position
    int progress;
    //true while the item's own file, customFileName, is in the cache directory
    boolean hasCustomFile;
    String customFileName;

    /**
     * The shared record returned for URLs that have none.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
