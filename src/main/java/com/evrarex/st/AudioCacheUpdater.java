/*
 * Records a finished download in a cache file that is not the one in use, on an IntentService
 * worker running in the foreground. It uses the map registered for that file, else the file on
 * disk, else a new empty map; it sets the key's file name, cached flag and DOWNLOADED status and
 * writes the whole map back. The result broadcast copies every extra of the request, so the
 * receiver can go on with the same data.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: the registered map or the file is updated and saved. Broadcasts
 * SAVED, CANCELLED (the file was merged into another and deleted) or ERROR, with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evrarex.st.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.evrarex.st.extra.KEY");
        final String path = intent.getStringExtra("com.evrarex.st.extra.PATH");
        String result = "CANCELLED";
        if (!AudioCacheService.isNotFound(this, fileName)) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download recorded for a
                        // new cache file creates that file.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is kept, for example "song_2.mp3", since the map
                // joins names to its shared directory; a null PATH throws here and ends in ERROR.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                // Set last, so a registered map's statusCallback runs after the file name and flag
                // are in place.
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // A registered map is changed in place and saved, so its users see the download
                // without reloading.
                AudioCacheSaver.write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.evrarex.st.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
