/*
 * Robolectric tests of Audio590395_PlaylistManager, the service that saves, loads, expands and
 * cancels the screen's playlist. Tests hand it a playlist through the static setLastPlaylist,
 * start it with an action intent and settle the host. They then read the outcome from three
 * places: local broadcasts recorded in heard, getLastPlaylist, and the status that readStatus
 * returns. Later tests run the Audio590395 screen itself, to check that it loads the playlist
 * through the manager, re-expands it from its refresh item, and builds context menus that match
 * each row's track.
 */
package com.evrarex.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist is saved, loaded and expanded through Audio590395_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's actions; the extras prefix below lacks the "Audio590395." segment,
     * so the two differ.
     */
    private static final String ACTION = "com.evrarex.st.Audio590395.PlaylistManager.action.";
    private static final String EXTRA = "com.evrarex.st.PlaylistManager.extra.";
    private static final String FILE = "Audio590395_playlist.json";
    private static final String ID = "Audio590395/playlist_1029542_800077_590395";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private SystemHost host;
    /** Broadcast names of the manager, with the STATUS of ERROR and PLAYLIST_NOT_LOADED. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // A fresh host for each test, so no queued work carries over between tests.
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Unregistering stops a finished test's receiver from staying registered with the shared
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the part after the last dot; ".broadcast.PLAYLIST_NOT_LOADED" with status
            // NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            heard.add(status == null ? name : name + " " + status);
        }
    };

    @Test
    public void saveWritesTheLastPlaylistToTheFile() {
        Audio590395_PlaylistManager.setLastPlaylist(playlist());
        send(ACTION + "SAVE", FILE);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        assertStatus(PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(FILE).length() > 0);

        heard.clear();
        // With no last playlist to write, SAVE reports an ERROR with status ERROR_SAVING.
        Audio590395_PlaylistManager.setLastPlaylist(null);
        send(ACTION + "SAVE", FILE);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void loadReadsBackAnEqualPlaylistOrReportsWhyNot() throws Exception {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND.
        send(ACTION + "LOAD", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        Playlist saved = playlist();
        Audio590395_PlaylistManager.setLastPlaylist(saved);
        send(ACTION + "SAVE", FILE);
        // Cleared so the LOAD below has to rebuild the playlist from the file.
        Audio590395_PlaylistManager.setLastPlaylist(null);
        heard.clear();
        send(ACTION + "LOAD", FILE);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        assertStatus(PlaylistStatus.FRESH);
        // describe lists every stored field, the timestamp included, so the file must restore each
        // one unchanged.
        assertEquals(describe(saved), describe(Audio590395_PlaylistManager.getLastPlaylist()));

        heard.clear();
        FileOutputStream out = app.openFileOutput(FILE, 0);
        // A cut-off JSON document, so parsing fails and LOAD reports ERROR_LOADING.
        out.write("{\"id\":\"Audio590395/playl".getBytes("UTF-8"));
        out.close();
        send(ACTION + "LOAD", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void aPlaylistWrittenMoreThanMaxAgeAgoIsStale() throws Exception {
        Audio590395_PlaylistManager.setLastPlaylist(playlist());
        send(ACTION + "SAVE", FILE);
        // dates the file back to 90,000,000 ms ago, as if it had been written then
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // 90,000,000 ms is one hour past the one-day limit of 86,400,000 ms that send passes as
        // MAX_AGE_MILLISECS.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
        heard.clear();
        send(ACTION + "LOAD", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard);
        // createLoadIntent (max age 0) loads it however old it is
        app.startService(Audio590395_PlaylistManager.createLoadIntent(app, FILE));
        host.settle();
        // The FRESH status confirms the old file was accepted.
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void expandBuildsTheAppsTracksKeepsTheSourceAndSaves() {
        // The source holds only an id and metadata, with no tracks. The expansion must keep those
        // fields, fill in the tracks from resources and start at index 0.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.playlistId = ID;
        Playlist source = shell.build();
        source.author = "Ann";
        source.image = "cover.png";
        source.description = "Evening tunes";
        source.category = "Music";
        Audio590395_PlaylistManager.setLastPlaylist(source);
        app.startService(expandIntent());
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audio590395_PlaylistManager.getLastPlaylist();
        assertEquals(ID + " Ann cover.png Evening tunes Music 0",
                expanded.id + " " + expanded.author + " " + expanded.image + " " + expanded.description
                        + " " + expanded.category + " " + expanded.getCurrentIndex());
        String[] titles = app.getResources().getStringArray(R.array.Audio590395_track_titles);
        StringBuilder expected = new StringBuilder();
        StringBuilder actual = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            // Row 3 of the resources is the live stream; every other row is a file.
            expected.append(titles[i]).append(i == 3 ? " STREAM\n" : " FILE\n");
            actual.append(expanded.getItem(i).title).append(' ').append(expanded.getItem(i).type).append('\n');
        }
        assertEquals(expected.toString(), actual.toString());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        Audio590395_PlaylistManager.setLastPlaylist(playlist());
        send(ACTION + "SAVE", FILE);
        heard.clear();
        // A CANCEL queued ahead of a LOAD, and another ahead of an EXPAND, makes each of those
        // jobs report a cancelled error instead of a result.
        app.startService(new Intent(ACTION + "CANCEL", null, app, Audio590395_PlaylistManager.class));
        app.startService(new Intent(ACTION + "LOAD", null, app, Audio590395_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        app.startService(new Intent(ACTION + "CANCEL", null, app, Audio590395_PlaylistManager.class));
        app.startService(expandIntent());
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);

        // the rules the manager's onStartCommand and onDestroy rely on
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
        expander.cancel();
        // A cancelled expander builds null, even after tracks have been added.
        assertNull(expander.addTracks(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""}, new String[] {"file"}).build());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        // A read on a store already in the CANCELLED state leaves that state unchanged.
        store.read(app, FILE);
        assertEquals(Playlist.PlaylistStore.StoreState.CANCELLED, store.state);
    }

    @Test
    public void theScreenLoadsThroughTheManagerAndItsRefreshItemReExpands() {
        // The screen expands only when the app's playlist is expandable, which the next steps
        // depend on.
        assertTrue(Playlist.isExpandable(app));
        ActivityController<Audio590395> controller = Robolectric.buildActivity(Audio590395.class).setup();
        host.settle();
        Audio590395 screen = controller.get();
        // no file yet: the screen expands on PLAYLIST_NOT_LOADED, and the manager saves the result
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The expanded playlist fills the list with the app's four tracks.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while the expansion runs, and settling removes it.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

        // after a restart with the playlist SAVED, the screen reloads it from the file
        controller.pause().stop();
        host.settle();
        heard.clear();
        controller.restart().resume();
        host.settle();
        // Only the first broadcast is checked, as the reload may be followed by others.
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.settle();
    }

    @Test
    public void aLongPressedRowOffersTheGroupsThatFitItsTrack() {
        ActivityController<Audio590395> controller = Robolectric.buildActivity(Audio590395.class).setup();
        host.settle();
        // Plays row 0 first, so that row's menu shows the groups for a playing track.
        controller.get().onTrackClick(0);
        host.settle();
        // the playing track: pause, stop, restart; the remote file: play and the download groups
        assertEquals("[16, 17, 18] [14] [14, 11, 12, 13, 19] [14]", groups(controller.get()));
        controller.pause().stop().destroy();
        host.settle();
    }

    /** The context-menu groups 11-19 of each row, as a long press builds them. */
    private static String groups(Audio590395 screen) {
        // Measuring and laying out at 480 × 1600 attaches the rows as children, so long presses
        // can be simulated on them.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < list.getChildCount(); row++) {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            list.getChildAt(row).createContextMenu(menu);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                // Only groups from 11 upward are counted, and only items whose id equals the row
                // index, because the screen uses the item id to carry the row.
                if (menu.getItem(i).getGroupId() >= 11 && menu.getItem(i).getItemId() == row) {
                    groups.add(menu.getItem(i).getGroupId());
                }
            }
            // Rows are joined by spaces, for example "[16, 17, 18] [14]".
            rows.append(rows.length() > 0 ? " " : "").append(groups);
        }
        return rows.toString();
    }

    /** The app's tracks with every field the store keeps set. */
    private Playlist playlist() {
        // Every stored field gets a value other than its default, so a field the store drops shows
        // up as a difference in describe.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.playlistId = ID;
        pe.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        pe.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pe.ownerClassName = Audio590395.class.getName();
        pe.author = "Ann";
        pe.setTracks(app.getResources().getStringArray(R.array.Audio590395_track_files),
                app.getResources().getStringArray(R.array.Audio590395_track_titles),
                app.getResources().getStringArray(R.array.Audio590395_track_descriptions),
                app.getResources().getStringArray(R.array.Audio590395_track_types));
        Playlist p = pe.build();
        p.name = "Evening";
        p.title = "Evening Audio";
        p.source = "resources";
        p.folder = "music";
        p.items.get(2).album = "Harbour";
        p.items.get(2).artist = "Crew";
        p.items.get(2).trackNumber = "3";
        // Index 2 rather than 0, so a load that resets the current index fails the comparison.
        p.setCurrentIndex(2);
        return p;
    }

    private static String describe(Playlist p) {
        // The fields go into a list whose toString gives one comparable line, and each item adds a
        // line of its own fields.
        StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.name, p.title, p.author, p.image, p.description,
                p.category, p.ownerClassName, p.source, p.folder, p.timestamp, p.getCurrentIndex(), p.playbackMode,
                p.repeatMode, p.shuffleOrder).toString());
        for (AudioItem i : p.items) {
            s.append('\n').append(Arrays.asList(i.uri, i.title, i.description, i.album, i.artist, i.trackNumber, i.type));
        }
        return s.toString();
    }

    private Intent expandIntent() {
        // Names the resource arrays to expand from and asks the manager to save the result to FILE
        // afterwards, which produces the PLAYLIST_SAVED broadcast.
        return new Intent(ACTION + "EXPAND", null, app, Audio590395_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio590395_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio590395_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio590395_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio590395_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** An intent as the screen sends it: LOAD with a maximum age of one day. */
    private void send(String action, String fileName) {
        // The max age of one day is attached to every action this helper sends.
        app.startService(new Intent(action, null, app, Audio590395_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        host.settle();
    }

    private void assertStatus(PlaylistStatus status) {
        // Reads the status the manager stored, which outlasts the broadcasts.
        assertEquals(status, Audio590395_PlaylistManager.readStatus(app));
    }
}
