/*
 * Runs as an IntentService, so intents are handled one after another on a single worker thread.
 * onHandleIntent reads the item, its folder and the ringtone type from extras. It then inserts a
 * media store row whose flags and RELATIVE_PATH follow the type, streams the audio into that row
 * through open and copy, and makes the row the default sound. Every intent ends with exactly one
 * local broadcast, for success or for error, so listeners always hear back.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the shared folder for its ringtone type, registers it with the media store
 * and makes it the default sound of that type. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra name and broadcast action this service reads or sends.
     */
    private static final String PREFIX = "com.evrarex.st.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory = directoryFor(type);
            // The copy keeps the track's last path segment as its name; for example
            // "tones/bell.ogg" gives "bell.ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The flag for the requested type is set and music is cleared, so the copy is filed as
            // a sound rather than a song.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The media store makes the file in the shared folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The inserted row's content URI is both where the bytes are written and what becomes
            // the default sound.
            Uri uri = resolver.insert(table, values);
            copy(open(item, folder), resolver.openOutputStream(uri));
            // Reached only after the copy has finished, so a failed copy leaves the previous
            // default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is never null.
            result.putExtra("com.evrarex.st.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a RingtoneManager type to the matching public Environment folder; any other type goes
     * to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset is read from the playlist's folder when it has one; a remote file from the audio
     * cache when it holds it, else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (!item.isRemote()) {
            // For example, folder "tones" and uri "bell.ogg" read the asset "tones/bell.ogg"; a
            // null or empty folder reads "bell.ogg" from the asset root.
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // getCache can return null when no map is held under that name; then, as with an uncached
        // URL, the file is fetched over HTTP.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any status other than 200 fails, with a message made of the item's URI followed by ":
        // HTTP 404" or the other code.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /**
     * Streams in 8 KB chunks until read returns -1. Try-with-resources closes both streams even
     * when a read or write fails, closing the output first.
     */
    private static void copy(InputStream in, OutputStream to) throws IOException {
        try (InputStream input = in; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
