/*
 * Drives the Audio590395 screen under Robolectric through its track context menu and its options
 * menu, then checks what results: the bytes stored as the default ringtone, notification or alarm
 * sound in the media store, the toasts for refused requests, the text of share intents and the
 * state of AudioService. Context-menu items come from item(group, position). As the assertions
 * show, group 1 is ringtone, 2 notification, 3 alarm and 4 share. The item id is the playlist
 * position: 0 First Light, 1 Evening Bells, 2 Harbour Song, 3 the live stream. Most tests begin
 * with start(), and host.settle() follows each action whose effect is checked afterwards.
 */
package com.evrarex.st;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/** Ringtone, notification and alarm sounds, sharing, go to current track and stop. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission the screen requests before writing a sound file to external storage. The
     * arrays passed to grantPermissions and compared with the requested permissions must match it
     * exactly.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with each test instance, so it exists before any activity is built. Its settle()
     * runs after steps whose results are checked, and service() hands back the running
     * AudioService in stopStopsService.
     */
    private final SystemHost host = new SystemHost();

    /**
     * Storage is mounted before the activity is built, so every request starts with storage
     * available; refusesLiveStreamMissingStorageAndRingtoneWithoutTelephony unmounts it later to
     * get a refusal. setup() creates, starts and resumes the activity, and settle runs the
     * start-up work before the screen is returned.
     */
    private Audio590395 start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio590395 screen = Robolectric.buildActivity(Audio590395.class).setup().get();
        host.settle();
        return screen;
    }

    /**
     * Builds a context-menu item the way the screen receives one: the group id picks the action
     * and the item id is the playlist position. For example, item(2, 1) asks for Evening Bells as
     * the notification sound.
     */
    private static RoboMenuItem item(int groupId, int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId);
        item.setGroupId(groupId);
        return item;
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. With false, a sound request
     * first shows the dialog that leads to the system's write-settings screen, as the next two
     * tests show.
     */
    private void setCanWriteSettings(boolean canWrite) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of a type from the media store: flagged, in the type's folder. */
    private byte[] defaultSound(int type, String flag, String directory) throws Exception {
        // Reads back the default the screen set for this type. The two projected columns come back
        // as index 0, the type flag, which must be 1, and index 1, the file path.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[]{flag, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            File file = new File(row.getString(1));
            // The file must lie directly in the type's standard folder at the root of external
            // storage, for example Ringtones for TYPE_RINGTONE.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            return Files.readAllBytes(file.toPath());
        }
    }

    /**
     * Reads a bundled asset whole so it can be compared byte for byte with the copied sound.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void setsTrackAsNotificationSound() throws Exception {
        // Storage is already granted, so the request for Evening Bells needs no permission prompt.
        // Settle lets the copy finish before the media store is read.
        shadowOf(app).grantPermissions(STORAGE);
        start().onContextItemSelected(item(2, 1));
        host.settle();
        assertArrayEquals(asset("audio/evening_bells.ogg"), defaultSound(RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
    }

    /** The settings grant, then the storage permission, continue the request for the alarm. */
    @Test
    public void grantsComeFirstAndContinueTheRequest() throws Exception {
        // Settings are not writable, so the alarm request for First Light must first show the
        // dialog whose positive button leads to the write-settings screen.
        setCanWriteSettings(false);
        Audio590395 screen = start();
        screen.onContextItemSelected(item(3, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button starts the system write-settings screen for a result with request
        // code 50. The screen later matches that code in onActivityResult.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Settings become writable before the result comes back. The result code passed is 0,
        // which is RESULT_CANCELED, and the pending alarm request still continues, on to the
        // storage permission prompt.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // The permission is granted in the shadow as well as reported as PERMISSION_GRANTED, so
        // later permission checks agree with the callback. After settle, the alarm default holds
        // First Light's bytes.
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertArrayEquals(asset("audio/first_light.ogg"), defaultSound(RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS));
    }

    @Test
    public void refusalsLeaveNothingPending() {
        // Refusing the settings dialog must drop the pending notification request. A later
        // settings result with code 50 then starts nothing, even though settings are now writable.
        setCanWriteSettings(false);
        Audio590395 screen = start();
        screen.onContextItemSelected(item(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        setCanWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Settings are now writable, so the same choice goes straight to the storage prompt.
        // Denying it must drop the request too, even when storage is granted afterwards and a
        // RESULT_OK with code 50 arrives.
        screen.onContextItemSelected(item(2, 0));
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        // Neither refusal left work behind: no service was started and no notification default was
        // set.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutTelephony() {
        shadowOf(app).grantPermissions(STORAGE);
        Audio590395 screen = start();
        // An alarm on the live stream at position 3 is refused even with storage granted. The
        // toast names the type as the string's argument.
        screen.onContextItemSelected(item(3, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "alarm sound"),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, a ringtone cannot be set, and the toast says so.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(item(1, 0));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        // Storage is unmounted after start, so the notification request is refused when the item
        // is selected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(item(2, 0));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** A remote track comes from the audio cache when it holds it, else from its URL. */
    @Test
    public void copiesRemoteTrackFromCacheElseFromItsUrl() throws Exception {
        // Position 2 is the remote track. The local server listens on that URL's own port, so the
        // screen's download reaches it.
        String url = app.getResources().getStringArray(R.array.Audio590395_track_files)[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", new URL(url).getPort()), 0);
        server.createContext("/", exchange -> {
            // The declared length of 6 equals the bytes of "served" written below. Closing the
            // exchange completes the response.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("served".getBytes());
            exchange.close();
        });
        server.start();
        try {
            shadowOf(app).grantPermissions(STORAGE);
            Audio590395 screen = start();
            // This first ringtone request finds no cache entry, so the file is fetched from the
            // server.
            screen.onContextItemSelected(item(1, 2));
            host.settle();
            assertEquals("served", new String(defaultSound(RingtoneManager.TYPE_RINGTONE,
                    MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES)));

            // Marks the same URL as cached under cached.ogg and writes different bytes at the
            // cache path. While the server is still up, the second copy can then only read
            // "cached" if the cache is preferred.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            cache.setCached(url, true);
            cache.setFileName(url, "cached.ogg");
            // The cache folder may not exist yet, and without it the FileOutputStream below would
            // fail.
            new File(cache.getDirectory()).mkdirs();
            try (OutputStream out = new FileOutputStream(cache.getPath(url))) {
                out.write("cached".getBytes());
            }
            screen.onContextItemSelected(item(1, 2));
            host.settle();
            assertEquals("cached", new String(defaultSound(RingtoneManager.TYPE_RINGTONE,
                    MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES)));
        } finally {
            // Frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** Title (album, artist, track number), each only when set; a remote track adds its URI. */
    @Test
    public void sharesTrackFromContextMenu() {
        // The test edits AudioItem fields in place. It relies on the screen reading the same
        // playlist objects that getLastPlaylist returns.
        Audio590395 screen = start();
        Playlist playlist = Audio590395_PlaylistManager.getLastPlaylist();
        AudioItem bells = playlist.getItem(1);
        bells.album = "LP";
        bells.artist = "Band";
        bells.trackNumber = "3";
        screen.onContextItemSelected(item(4, 1));
        // The parts that are set go in the order album, artist, track number, joined by commas
        // inside parentheses after the title.
        assertEquals("Listening to Evening Bells (LP, Band, 3)", sent(screen));
        // An empty album is left out, just as the null artist is further down.
        bells.album = "";
        screen.onContextItemSelected(item(4, 1));
        assertEquals("Listening to Evening Bells (Band, 3)", sent(screen));
        bells.artist = null;
        screen.onContextItemSelected(item(4, 1));
        assertEquals("Listening to Evening Bells (3)", sent(screen));

        AudioItem harbour = playlist.getItem(2);
        harbour.album = "LP";
        harbour.trackNumber = "7";
        screen.onContextItemSelected(item(4, 2));
        // A remote track adds its URL after the parenthesis, separated by a space.
        assertEquals("Listening to Harbour Song (LP, 7) http://localhost:8081/harbour_song.ogg",
                sent(screen));
        // With an empty title, only the URL follows "Listening to". The album and track number are
        // left out too, though both are still set.
        harbour.title = "";
        screen.onContextItemSelected(item(4, 2));
        assertEquals("Listening to http://localhost:8081/harbour_song.ogg", sent(screen));
    }

    /** The service's track, else the screen's current track, else the activity title. */
    @Test
    public void sharesFromOptionsMenu() {
        // Built without start(), so the first share runs before any settle and falls back to the
        // activity title.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio590395 screen = Robolectric.buildActivity(Audio590395.class).setup().get();
        assertEquals("Listening to Evening Audio", share(screen));
        host.settle();
        // After settle, the screen's current track, First Light, is what gets shared.
        assertEquals("Listening to First Light", share(screen));
        // Clicking Harbour Song puts it in the service, whose track comes first. Because the track
        // is remote, its URL is added.
        screen.onTrackClick(2);
        host.settle();
        assertEquals("Listening to Harbour Song http://localhost:8081/harbour_song.ogg", share(screen));
    }

    /**
     * Selects Share in the options menu and returns the text it sent.
     */
    private static String share(Audio590395 screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        return sent(screen);
    }

    private static String sent(Audio590395 screen) {
        // Takes the next started activity off Robolectric's queue, so each call reads the intent
        // of the latest share. The call fails if the share started nothing.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        // No track has been clicked in this test, so the screen reports that there is no current
        // track.
        start().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopStopsService() {
        Audio590395 screen = start();
        // Clicking position 0 and settling leaves the AudioService playing. The same instance must
        // then report stopped after Stop.
        screen.onTrackClick(0);
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
    }
}
