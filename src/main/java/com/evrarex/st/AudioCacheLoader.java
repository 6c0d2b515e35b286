/*
 * An IntentService whose worker thread loads the cache file named in the FILENAME extra, hands the
 * map to AudioCacheService.registerCache and reports the outcome with a local broadcast. The
 * broadcast action ends in the result. MERGE_AND_DELETE is copied from the request, false when
 * absent, so the receiver knows what to do with the loaded map.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a map, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
        String result;
        try {
            // read finishes before registerCache, so a failed read registers nothing.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.evrarex.st.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrarex.st.extra.FILENAME", fileName);
        broadcast.putExtra("com.evrarex.st.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evrarex.st.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * AudioCacheUpdater also uses this. The map has no delete callback; openFileInput throws
     * FileNotFoundException for a missing file, and the stream is closed even when reading fails.
     */
    static AudioCacheMap read(Service service, String fileName) throws IOException {
        final AudioCacheMap cache = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                service.openFileInput(fileName)));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return cache;
    }
}
