/*
 * Lets code change and query the audio cache by URL key without knowing what stores it. The
 * setters change one record, the queries read it, and download and deleteCachedFile ask for file
 * work and report it as a boolean.
 */
package com.evrarex.st;

/**
 * The audio cache as its users see it: one record per URL, with its status, progress and cached
 * file, and the requests to download or delete that file.
 */
public interface AudioCacheListener {

    void setItemCached(String key, boolean cached);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    boolean download(String url);

    boolean deleteCachedFile(String key);

    /**
     * Told of every status set on an item of a cache map.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
