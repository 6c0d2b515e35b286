/*
 * Robolectric integration tests that start Audio590395, pick its context-menu groups for row 2,
 * and watch AudioCacheService and FileDownloader through their local broadcasts. A local
 * HttpServer on the host and port of track file 2 serves the test song, and each test sets its
 * status, content type and delay. The receiver turns each broadcast into a short event string, and
 * start clears the events so a test sees only its own actions. Each action ends with host.settle()
 * before the test asserts.
 */
package com.evrarex.st;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache, driven from the screen's context menu and the intents it sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the extras that are read from and put into intents.
     */
    private static final String EXTRA = "com.evrarex.st.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private SystemHost host;
    private HttpServer server;
    private String url;
    private byte[] song;
    /**
     * These are volatile because the server's handler thread reads them while the test thread sets
     * them; accept is written the other way round.
     */
    private volatile int status = 200;
    private volatile String contentType = "audio/ogg";
    private volatile String accept;
    private volatile long delayMillis;
    private ActivityController<Audio590395> controller;
    private Audio590395 screen;
    private AudioCacheService service;
    /**
     * Set by the ShadowMediaPlayer create listener to the shadow of the most recently made player.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // Registering null under every cache name the tests use clears any map an earlier test
        // left in AudioCacheService's static registry.
        for (String name : new String[]{"audio_cache.dat", "Audio590395_cache.dat", "other_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Index 2 is the remote track. Its URL must name localhost and a port, because the server
        // binds to that port and serves that path.
        url = app.getResources().getStringArray(R.array.Audio590395_track_files)[2];
        try (InputStream in = getClass().getResourceAsStream("/www/harbour_song.ogg")) {
            song = new byte[in.available()];
            new DataInputStream(in).readFully(song);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(url).getPort()), 0);
        // The handler records the Accept header and waits delayMillis, so a cancel can arrive
        // mid-download. It then sends the whole song with the chosen status and type, even for an
        // error status.
        server.createContext(new URL(url).getPath(), exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(status, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        host = new SystemHost();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        // An intent that has categories matches only a filter listing each of them, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction("com.evrarex.st." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // substring(15) strips "com.evrarex.st.", so
                // "com.evrarex.st.FileDownloader.broadcast.ERROR" with message m becomes
                // "FileDownloader.ERROR m".
                events.add(intent.getAction().substring(15).replace("broadcast.", "") + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's server.
        server.stop(0);
    }

    private void start() {
        // External storage is reported as mounted before the activity is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Audio590395.class).setup();
        screen = controller.get();
        host.settle();
        // The cache service started by the activity, looked up after settling.
        service = host.service(AudioCacheService.class);
        events.clear();
    }

    /**
     * Item id 2 is the row position that PlaylistAdapter puts into each menu item, so every action
     * targets the served track; the groupId picks the action.
     */
    private void menu(int groupId) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(groupId);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void send(String action, String fileName) {
        app.startService(new Intent("com.evrarex.st.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", fileName));
        host.settle();
    }

    /**
     * Fills a fresh map that has no callback from the app's private file, so a test can check what
     * was saved.
     */
    private AudioCacheMap read(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(app.openFileInput(fileName))) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadsTheTrackIntoTheCacheAndSavesIt() throws Exception {
        start();
        menu(12);
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "AudioCache.SAVED"), events);
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertArrayEquals(song, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(read("audio_cache.dat").isCached(url));

        // already cached: the service does not go foreground again
        menu(12);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Group 11 is Download and play: playback must start from the cached file's path, not from the
     * URL.
     */
    @Test
    public void downloadsAndThenPlaysTheCachedFile() {
        start();
        menu(11);
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertEquals(DataSource.toDataSource(service.getCachedPath(url)), player.getDataSource());
    }

    /**
     * The server waits 500 ms and the first selection is not settled, so the download is still
     * running when Cancel (group 13) is picked. The status must end as CANCELLED with no file left
     * in the cache directory.
     */
    @Test
    public void cancelsARunningDownloadAndKeepsNoFile() {
        start();
        delayMillis = 500;
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        screen.onContextItemSelected(download);
        menu(13);
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertEquals(0, new File(service.currentCache.getDirectory()).list().length);
    }

    /**
     * Group 19 deletes the download. In the second round the record is marked cached while its
     * file is already gone, and it must be cleared without a second DELETED event.
     */
    @Test
    public void deletesTheCachedFileOrOnlyTheRecordWhenTheFileIsGone() {
        start();
        menu(12);
        File file = new File(service.getCachedPath(url));
        events.clear();
        menu(19);
        assertEquals(Arrays.asList("AudioCache.DELETED"), events);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));

        service.setItemCached(url, true);
        menu(19);
        assertFalse(service.isCached(url));
        assertEquals(1, events.size());
    }

    /**
     * A save-and-load round trip: the loaded map is a new instance that becomes current and keeps
     * the path and progress 1500. A missing file reports FILE_NOT_FOUND, and a file holding other
     * bytes reports ERROR.
     */
    @Test
    public void savesAndLoadsTheCacheFileAndReportsMissingAndDamagedFiles() throws Exception {
        start();
        service.setItemCached(url, true);
        service.currentCache.setFileName(url, "harbour_song.ogg");
        service.setItemProgress(url, 1500);
        send("SAVE_CACHE", "audio_cache.dat");
        AudioCacheMap saved = service.currentCache;
        send("LOAD_CACHE", "audio_cache.dat");
        assertEquals(Arrays.asList("AudioCache.SAVED", "AudioCache.LOADED"), events);
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded != saved && loaded == service.currentCache);
        assertEquals(saved.getPath(url), loaded.getPath(url));
        assertEquals(1500, loaded.getItem(url).progress);

        events.clear();
        send("LOAD_CACHE", "missing.dat");
        try (FileOutputStream out = app.openFileOutput("damaged.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        send("LOAD_CACHE", "damaged.dat");
        assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND", "AudioCacheLoader.ERROR"), events);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAfterIt() throws Exception {
        start();
        service.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        service.saveCache("audio_cache.dat");
        // The pause lets the first save start before the second change, and that change must get
        // its own SAVED event.
        Thread.sleep(10);
        service.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        service.saveCache("audio_cache.dat");
        host.settle();
        assertEquals(Arrays.asList("AudioCache.SAVED", "AudioCache.SAVED"), events);
    }

    /**
     * The screen's own file is written before start. Startup must merge it into audio_cache.dat,
     * delete it and mark it as not found. After a restart, a rewritten copy must not be merged
     * again, so the URL stays uncached.
     */
    @Test
    public void mergesTheScreensOwnCacheFileIntoTheSharedOneOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFileName(url, "harbour_song.ogg");
        own.setCached(url, true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio590395_cache.dat", 0))) {
            own.write(out);
        }
        start();
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("Audio590395_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio590395_cache.dat"));

        service.setItemCached(url, false);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio590395_cache.dat", 0))) {
            own.write(out);
        }
        controller.stop().restart().start();
        host.settle();
        assertFalse(service.isCached(url));
    }

    /**
     * FileDownloader, started directly with AUDIO_CACHE_FILENAME set to other_cache.dat, must
     * record the download in that file and leave the current cache without the URL.
     */
    @Test
    public void recordsADownloadForAnotherCacheFileThere() throws Exception {
        start();
        new File(service.currentCache.getDirectory()).mkdirs();
        String path = new File(service.currentCache.getDirectory(), "harbour_song.ogg").getPath();
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();
        assertTrue(events.contains("AudioCacheUpdater.SAVED"));
        assertEquals(path, read("other_cache.dat").getPath(url));
        assertTrue(read("other_cache.dat").isCached(url));
        assertFalse(service.hasItem(url));
    }

    /**
     * Restart (group 18) resets progress to 0. After that, a record pointing at the missing
     * gone.ogg is cleared on the next start, and the track started with the play button is marked
     * PLAYING.
     */
    @Test
    public void restartResetsProgressAndSyncFixesRecordsAndMarksThePlayingTrack() {
        start();
        service.setItemProgress(url, 4000);
        menu(18);
        assertEquals(0, service.getItem(url).progress);

        service.setItemCached(url, true);
        service.currentCache.setFileName(url, "gone.ogg");
        String first = app.getResources().getStringArray(R.array.Audio590395_track_files)[0];
        screen.findViewById(R.id.play).performClick();
        host.settle();
        controller.stop().restart().start();
        host.settle();
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.PLAYING, service.getItem(first).status);
    }

    /**
     * Both a 404 and a 200 with an HTML type must end as ERROR, with the download_failed message
     * carrying "HTTP 404 Not Found" or "text/html", and must leave no file behind.
     */
    @Test
    public void anHttpErrorOrAWebPageEndsInErrorAndNothingIsCached() {
        start();
        status = 404;
        menu(12);
        status = 200;
        contentType = "text/html; charset=utf-8";
        menu(12);
        assertTrue(events.contains("FileDownloader.ERROR " + app.getString(R.string.download_failed, "HTTP 404 Not Found")));
        assertTrue(events.contains("FileDownloader.ERROR " + app.getString(R.string.download_failed, "text/html")));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertEquals(0, new File(service.currentCache.getDirectory()).list().length);
    }

    /**
     * With no active network, Download queues nothing: no status, no broadcast and no foreground
     * notification.
     */
    @Test
    public void nothingIsQueuedWithoutAConnection() {
        start();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12);
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem(url).status);
        assertTrue(events.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
