/*
 * Robolectric tests that drive the Audio590395 screen and check that the AudioService it starts
 * plays the chosen track and that the screen's controls follow. Before each test, a create
 * listener keeps the shadow of the newest MediaPlayer in player, and a local receiver turns each
 * service broadcast into a "NAME:value" entry in events. Tests call start first, which builds the
 * screen, settles the host, fetches the service and clears events. Then play, click or timed
 * advances act on the screen or the service, and the assertions compare events, the controls text
 * and the service state.
 */
package com.evrarex.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays the screen's playlist, and the controls follow it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SystemHost host = new SystemHost();
    /**
     * Each entry is the broadcast action with its 25-character "com.evrarex.st.broadcast." prefix
     * removed, plus ":" and one extra value when extras exist.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced by the create listener each time a MediaPlayer is made, so after a play it refers
     * to the player of the latest track.
     */
    private ShadowMediaPlayer player;
    private Audio590395 screen;
    private AudioService service;

    @Before
    public void listen() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.evrarex.st.broadcast." + name);
        }
        // Added so that broadcasts carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Entries without extras stay bare, as with "TRACK_CHANGED". Otherwise the STATE
                // extra wins, giving "STATE_CHANGED:Playing". Failing that, the first key's value
                // is used, so "POSITION_CHANGED" seeking to 1200 records "POSITION_CHANGED:1200".
                String value = intent.getExtras() == null ? "" : ":" + intent.getExtras().get(
                        intent.getExtras().keySet().contains("com.evrarex.st.extra.STATE") ? "com.evrarex.st.extra.STATE"
                                : intent.getExtras().keySet().iterator().next());
                events.add(intent.getAction().substring(25) + value);
            }
        }, filter);
    }

    private void start(Intent launch) {
        // setup() carries the screen through create, start and resume. Settling before
        // host.service lets the work the screen started run before the service is looked up.
        screen = Robolectric.buildActivity(Audio590395.class, launch).setup().get();
        host.settle();
        service = host.service(AudioService.class);
        // Cleared so each test sees only the broadcasts its own actions cause.
        events.clear();
    }

    private void play(int row) {
        screen.onTrackClick(row);
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String controls() {
        String shown = StartExample.describe(screen);
        // Drops everything describe puts before the title line; if "Title: " were absent, indexOf
        // returns -1 and substring throws.
        return shown.substring(shown.indexOf("Title: "));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        start(null);
        play(0);

        // A play broadcasts Preparing, the title, a bare TRACK_CHANGED and then Playing, in that
        // order.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:First Light", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
        assertEquals("Title: First Light\nTime: 0:00 / 0:02\nButton: pause", controls());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar spans the track length in milliseconds, the same length the time text
        // renders as 0:02.
        assertEquals(SystemHost.TRACK_MILLIS, seekBar.getMax());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("First Light", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachKindOfTrackPlaysFromItsSource() throws IOException {
        // Descriptor sources become "asset at <offset>", so the descriptor the test opens and the
        // one the service opens compare equal when their offsets match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        start(null);
        // URIs are read before row 1 is edited; rows 2 and 3 are the remote file and the live
        // stream.
        String remote = service.getPlaylist().getItemUri(2);
        String live = service.getPlaylist().getItemUri(3);
        AssetFileDescriptor bells = app.getAssets().openFd("audio/evening_bells.ogg");

        // Points row 1 at an asset inside the "audio" folder, so the service must open it through
        // the asset manager.
        service.getPlaylist().folder = "audio";
        service.getPlaylist().getItem(1).uri = "evening_bells.ogg";
        play(1);
        assertEquals(DataSource.toDataSource(bells.getFileDescriptor(), bells.getStartOffset(), bells.getLength()), player.getDataSource());
        bells.close();
        assertFalse(service.isStreaming());

        play(2);
        assertEquals(DataSource.toDataSource(remote), player.getDataSource());
        assertTrue(service.isStreaming());

        play(3);
        assertEquals(DataSource.toDataSource(live), player.getDataSource());
        assertTrue(service.isStreaming());
        // A live stream reports a duration of -1.
        assertEquals(-1, service.getDuration());

        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Marks the remote track as cached under a local name, so the next play reads
        // cache.getPath(remote) instead of the network.
        cache.setFileName(remote, "harbour_song.ogg");
        cache.setCached(remote, true);
        play(2);
        // Reset only after the play, because the data source is already chosen by then; later code
        // sees the track as uncached again.
        cache.setCached(remote, false);
        assertEquals(DataSource.toDataSource(cache.getPath(remote)), player.getDataSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausePlayAgainAndStop() {
        start(null);
        play(0);
        host.advance(500);
        events.clear();
        click(R.id.pause);
        // While paused, advancing 500 ms must leave the position where the pause put it.
        int paused = service.getCurrentPosition();
        host.advance(500);
        assertEquals(paused, service.getCurrentPosition());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("Title: First Light\nTime: 0:00 / 0:02\nButton: play", controls());

        click(R.id.play);
        // Resuming continues from the paused position and never moves back before it.
        assertTrue(service.getCurrentPosition() >= paused);
        assertEquals("Title: First Light\nTime: 0:00 / 0:02\nButton: pause", controls());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"), events);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // After a stop, the title line is empty while the duration text keeps the last track's
        // 0:02.
        assertEquals("Title: \nTime: 0:00 / 0:02\nButton: play", controls());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void prevAndNextMoveThroughTheServicesPlaylist() {
        start(null);
        play(1);
        // Next from row 1 lands on row 2, and two prevs then return to row 0.
        click(R.id.next);
        assertEquals("Title: Harbour Song\nTime: 0:00 / 0:02\nButton: pause", controls());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Title: First Light\nTime: 0:00 / 0:02\nButton: pause", controls());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void movingTheSeekBarSeeksTheService() {
        start(null);
        play(0);
        events.clear();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; 1200 ms is then shown as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.settle();
        assertEquals(Arrays.asList("POSITION_CHANGED:1200"), events);
        assertEquals(1200, service.getCurrentPosition());
        assertEquals("Title: First Light\nTime: 0:01 / 0:02\nButton: pause", controls());
    }

    /** At the end of a track: the next in play order, the same one, a wrap, or a stop after the last. */
    @Test
    public void theRepeatAndShuffleModesDecideWhatPlaysAtTheEndOfATrack() {
        start(null);
        play(2);
        // With no repeat, the end of row 2 moves on to row 3; the end of row 3, the last row,
        // stops playback and leaves the index at 3.
        host.advance(SystemHost.TRACK_MILLIS);
        assertEquals("Night Radio", service.getNowPlayingText());
        host.advance(SystemHost.TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // One tap turns the repeat mode to ONE_TRACK, so the end of row 1 restarts row 1 and
        // broadcasts the full play sequence again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(1);
        events.clear();
        host.advance(SystemHost.TRACK_MILLIS);
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Evening Bells", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);

        // A second tap gives ALL_TRACKS, so the end of the last row wraps to row 0.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(3);
        host.advance(SystemHost.TRACK_MILLIS);
        assertEquals("First Light", service.getNowPlayingText());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaybackMode());
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Plays the row at position 3 of the shuffle order. Its end wraps to order[0], and the
        // following end moves on to order[1].
        play(order.get(3));
        host.advance(SystemHost.TRACK_MILLIS);
        assertEquals(order.get(0).intValue(), service.getPlaylist().getCurrentIndex());
        host.advance(SystemHost.TRACK_MILLIS);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnStart() {
        // The AutoPlayTrack extra 1 makes the screen play row 1 as soon as it starts.
        start(new Intent(app, Audio590395.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Title: Evening Bells\nTime: 0:00 / 0:02\nButton: pause", controls());
    }

    private Intent playIntent(String playlistId, int index) {
        Intent intent = new Intent("com.evrarex.st.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra("com.evrarex.st.extra.TRACK_INDEX", index);
        intent.putExtra("com.evrarex.st.extra.PLAYLIST_ID", playlistId);
        // The request code is the track index, so PLAY intents for different tracks carry distinct
        // PendingIntents that wrap the manager's load intent.
        intent.putExtra("com.evrarex.st.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, index,
                Audio590395_PlaylistManager.createLoadIntent(app, "Audio590395_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /** The PLAY intent sent after a download, while the service holds another playlist. */
    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItAndThenPlays() {
        start(null);
        String id = service.getPlaylist().id;
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        // The service now holds a different playlist, so a PLAY for the saved id must first run
        // the load intent and only then play track 2.
        service.setPlaylist(other);
        app.startService(playIntent(id, 2));
        host.settle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Harbour Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Without the saved file, the screen expands the playlist, and the service loads the expansion.
        service.setPlaylist(other);
        app.deleteFile("Audio590395_playlist.json");
        app.startService(playIntent(id, 1));
        host.settle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Evening Bells", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedAsAnError() {
        start(null);
        // setDataSource on row 2's URI now throws, and the service reports this as a stop followed
        // by an error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getItemUri(2)), new IOException("refused"));
        play(2);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Harbour Song"), events);
        // The track was never prepared, so the duration reads 0:00.
        assertEquals("Title: Unable to play Harbour Song\nTime: 0:00 / 0:00\nButton: play", controls());

        play(1);
        events.clear();
        // Simulates a player error on a track that did prepare, so the time text keeps its 0:02
        // duration.
        player.invokeErrorListener(1, 0);
        host.settle();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Evening Bells"), events);
        assertEquals("Title: Unable to play Evening Bells\nTime: 0:00 / 0:02\nButton: play", controls());
    }
}
