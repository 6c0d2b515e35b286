/*
 * An IntentService that saves a registered cache map to the app's private storage on its worker
 * thread and reports the result with a local broadcast carrying FILENAME. It runs in the
 * foreground from onCreate, and its static startForeground and write are shared with
 * AudioCacheUpdater.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and broadcasts SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * These services are started with startForegroundService; the notification uses the channel
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Each call takes an id from NotificationId.next and uses the "audio_cache" channel, with
        // a download icon.
        service.startForeground(NotificationId.next(),
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the service enters the foreground
        // soon after startForegroundService started it.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evrarex.st.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays CANCELLED when no map is registered under this name; nothing is written then.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                // write holds the map's lock while writing, so main-thread changes wait and the
                // file gets one consistent set of records.
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.evrarex.st.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrarex.st.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * MODE_PRIVATE replaces the file's contents; closing in finally flushes the buffered bytes and
     * frees the file even when cache.write throws.
     */
    static void write(Service service, String fileName, AudioCacheMap cache) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                service.openFileOutput(fileName, MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }
}
