/*
 * Opens a playlist track's info through context-menu group 6, then checks the dialog with id 2 or
 * the toast shown instead of it. Dialog 3 shows while a lookup runs, and cancelling it stops the
 * lookup. File metadata comes from Robolectric's ShadowMediaMetadataRetriever, keyed by data
 * source. Live-stream metadata comes from a local StreamServer on the stream URL's port, whose
 * status page ShoutcastInfoTask parses. A fresh screen is built before each test and the data
 * sources are reset after it, so metadata registered in one test does not carry into the next.
 */
package com.evrarex.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;

import streamserver.StreamServer;

/**
 * Track info from the track context menu, on the app's own playlist: first_light.ogg and
 * evening_bells.ogg (assets), harbour_song.ogg (remote file) and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private SystemHost host;
    /**
     * Kept so dialogSurvivesRotation can recreate the activity, after which screen points at the
     * new instance.
     */
    private ActivityController<Audio590395> controller;
    private Audio590395 screen;

    @Before
    public void openScreen() {
        host = new SystemHost();
        controller = Robolectric.buildActivity(Audio590395.class).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void resetDataSources() {
        // Clears the static data-source state, including the descriptor transform set in
        // assetFileShowsItsMetadata.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // Position 3 is the live stream. The server takes its port from that URL and plays First
        // Light with "Dawn Chorus" as the song title, at 64 kbit/s with at most 16 listeners.
        String url = file(3);
        StreamServer server = StreamServer.start(new URL(url).getPort(),
                Paths.get("src/main/assets/audio/first_light.ogg"), "Dawn Chorus", 64, 16);
        // Reading one byte waits until the server has counted this listener, which it does before
        // sending headers. The status page then reports one connected listener.
        try (InputStream listener = new URL(url).openStream()) {
            listener.read();
            showTrackInfo(3);
        } finally {
            // The info is fetched while the listener is connected. The server stops before the
            // dialog is checked, so the dialog keeps what was read then.
            server.stop();
        }
        Dialog dialog = shownDialog();
        // The playlist title, a blank line, then the song title from the status page.
        assertEquals("Night Radio\n\nDawn Chorus", text(dialog, R.id.title_text));
        // Each line comes from one status value: one listener connected, a peak of 1, a maximum of
        // 16 and a bitrate of 64.
        assertEquals(String.join("\n", screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 1, 1),
                screen.getString(R.string.metadata_peak_listeners, 1),
                screen.getString(R.string.metadata_max_listeners, 16),
                screen.getString(R.string.metadata_bitrate, 64)), text(dialog, R.id.shoutcast_text));
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void failedStreamIsRememberedAndShownAtOnce() {
        // No server runs on the stream's port, so the lookup fails. The screen records the URL in
        // lastBadHtml and still shows the dialog.
        showTrackInfo(3);
        assertEquals(file(3), screen.lastBadHtml);
        shownDialog().dismiss();

        // With the URL recorded, the second request starts no task. After settle, the dialog holds
        // only the playlist title and description, with the status text hidden.
        selectTrackInfo(3);
        assertNull("no second lookup", screen.trackInfoTask);
        host.settle();
        Dialog dialog = shownDialog();
        assertEquals("Night Radio", text(dialog, R.id.title_text));
        assertEquals("The live stream of the local radio.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetFileShowsItsMetadata() throws Exception {
        // The transform turns the asset's descriptor into the key "asset@" plus its offset.
        // Metadata can then be registered under the start offset of the same asset the screen
        // opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("audio/first_light.ogg");
        String source = "asset@" + asset.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        showTrackInfo(0);
        Dialog dialog = shownDialog();
        assertEquals("First Light", text(dialog, R.id.title_text));
        assertEquals("Dawn Choir", text(dialog, R.id.artist_text));
        // No album was registered, so its line is hidden, and a file has no status text.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteFileWithoutMetadataGivesToast() {
        // Nothing is registered for the remote URL, so a toast appears and dialog 2 is never
        // created.
        showTrackInfo(2);
        assertEquals(screen.getString(R.string.no_track_info_for_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void assetThatCannotBeOpenedGivesToastNamingIt() {
        // Points Evening Bells at an asset that does not exist. Opening it fails, and the toast
        // names the track's title.
        item(1).uri = "audio/missing.ogg";
        showTrackInfo(1);
        assertEquals(screen.getString(R.string.no_track_info_for_specific_track, "Evening Bells"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingStopsTheLookup() {
        // The album is registered so that a lookup running to its end would show dialog 2. That
        // dialog's absence shows that the cancel stopped the lookup.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file(2), new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quayside");
        selectTrackInfo(2);
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertNull(screen.trackInfoTask);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void dialogSurvivesRotation() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file(2), new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quayside");
        // new char[80] holds 80 NUL characters, and each is replaced by the line. The 80 lines are
        // enough for the scroll view to reach 120.
        item(2).description = new String(new char[80]).replace("\0", "A long line.\n");
        showTrackInfo(2);
        ScrollView scroll = (ScrollView) shownDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        // recreate destroys and rebuilds the activity, as a rotation does. The new instance must
        // bring back both the info and the scroll position.
        screen = controller.recreate().get();
        host.settle();
        // Robolectric's showDialog keeps no managed dialogs, so the system's restore of dialog 2
        // (onCreateDialog, then onPrepareDialog) is done here.
        screen.showDialog(2);
        host.settle();
        Dialog dialog = shownDialog();
        assertEquals("Harbour Song", text(dialog, R.id.title_text));
        assertEquals("Quayside", text(dialog, R.id.album_text));
        assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageIsParsed() {
        // The fields come in this order: current listeners, status, peak, maximum, unique
        // listeners, bitrate, then the song title, which keeps any commas after the sixth field.
        TrackMetadata m = ShoutcastInfoTask.parse(
                "<html><body>3,1,5,32,2,128,Artist - Song, live</body></html>");
        assertEquals("3 1 5 32 2 128 Artist - Song, live", m.currentListeners + " " + m.status + " "
                + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " "
                + m.bitrate + " " + m.getSongTitle());
        // A body without these fields, or with a field that is not a number, yields null.
        assertNull(ShoutcastInfoTask.parse("<html><body>Stream not found</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,5,32,x,128,Song</body></html>"));
    }

    /**
     * The track's file entry from resources: an asset path or, for positions 2 and 3, a URL.
     */
    private String file(int position) {
        return screen.getResources().getStringArray(R.array.Audio590395_track_files)[position];
    }

    private AudioItem item(int position) {
        // Reads the item from the adapter's playlist, the objects the screen uses, so edits made
        // here change what the screen shows.
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(position);
    }

    private void selectTrackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void showTrackInfo(int position) {
        selectTrackInfo(position);
        host.settle();
    }

    private Dialog shownDialog() {
        // Dialog 2 is the track-info dialog, and it must exist and be showing.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
