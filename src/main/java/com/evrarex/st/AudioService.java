/*
 * A started and bound service that owns one MediaPlayer at a time and the playlist it plays. Start
 * intents arrive in onStartCommand and go to play, pause, stop or a move in the playlist.
 * playTrack builds a fresh player for a track from assets, the cache file audio_cache.dat or the
 * network, and onPrepared, onCompletion and onError carry it on. Each state change goes to the
 * playlist, the foreground notification and a STATE_CHANGED broadcast. A PLAY for a playlist not
 * held waits in the pending fields until the playlist manager's handover reaches the static
 * instance on the main thread.
 */
package com.evrarex.st;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is driven by the PLAY, PAUSE, STOP, PREV
 * and NEXT intents and by the bound screen, and reports to the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped has no player, and Preparing lasts from playTrack to onPrepared; only Playing and
     * Paused have a prepared player, which the seek, position and duration methods rely on.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Actions, broadcasts and extras are a prefix plus a name, such as ACTION_PREFIX + "PLAY";
     * senders and receivers must use the full strings.
     */
    private static final String ACTION_PREFIX = "com.evrarex.st.audio.action.";
    private static final String BROADCAST_PREFIX = "com.evrarex.st.broadcast.";
    private static final String EXTRA_PREFIX = "com.evrarex.st.extra.";
    /**
     * On Android 8 and later, onCreate creates this channel before any startForeground uses it.
     */
    private static final String CHANNEL_ID = "audio_player";
    // The cache file the screen switches the cache service to.
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static calls; set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * Where (in milliseconds) the next track this service prepares starts; it is used once.
     */
    int resumePosition;
    /**
     * When true, STOP keeps the stopped position in resumePosition, so the next play continues
     * from there.
     */
    private boolean continuePlayback;

    /**
     * A new player for every track; the listeners compare the player they get with this field, so
     * callbacks from a replaced player are ignored.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Null until setPlaylist or a handover; PLAY, PREV and NEXT do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Kept after a stop; play compares a requested item with it to choose between resuming and
     * starting over.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only when the data source is the item's URI, neither an asset nor a cached file.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY and sent back unchanged with every STATE_CHANGED broadcast.
     */
    private int playerType;

    // A PLAY for a playlist this service does not hold waits here until the manager hands it over.
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Sent when the PLAY arrives, and once more if an expanded playlist lacks the index, then
     * cleared.
     */
    private PendingIntent pendingLoadIntent;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // A newer instance replaces an older one here, and onDestroy clears the field only while
        // it still names this service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from API 26; creating a channel with an existing id
        // again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the equals calls below, so
        // nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // PREV and NEXT move within the held playlist, then start the track anew through
            // playTrack, even at the same index.
            if (playlist != null) {
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's native resources before the service goes.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes the paused track when the index names it, and otherwise plays the track at the
     * index. A PLAYLIST_ID other than the held playlist's sends PLAYLIST_LOAD_INTENT first.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        // A negative index becomes 0.
        int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Example: playlist "a" held and a PLAY for "b" at index 3 stores "b" and 3, sends the
        // load intent and returns; the track plays only when takePlaylist later gets "b". A PLAY
        // without PLAYLIST_ID uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            sendLoadIntent();
            return;
        }
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Same item and not stopped: Paused resumes from its position, while Playing or Preparing
        // does nothing, so a second play does not restart. Stopped or another item goes to
        // playTrack.
        if (state != State.Stopped && item != null && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                // isSame compares values, so the same track at another index is accepted and the
                // index is moved to the one asked for.
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            // A canceled intent is only printed; the PLAY stays pending.
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by Audio590395_PlaylistManager on its worker thread after a load.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded, false);
    }

    /**
     * Called by Audio590395_PlaylistManager on its worker thread after an expand, with the source
     * playlist, before the expanded one is saved.
     */
    static void onPlaylistExpanded(Playlist source) {
        handOver(source, true);
    }

    /**
     * Reads instance on the caller's worker thread and posts to the main looper, so takePlaylist
     * and all player work run on the main thread; nothing is posted without a running service or a
     * playlist.
     */
    private static void handOver(final Playlist p, final boolean expanded) {
        final AudioService service = instance;
        if (service != null && p != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(p, expanded);
                }
            });
        }
    }

    /**
     * Takes the playlist a waiting PLAY asked for and plays its track. For an expanded playlist that
     * lacks the track, the load intent is sent again; the manager runs it after saving the expansion.
     */
    private void takePlaylist(Playlist p, boolean expanded) {
        // Drops playlists nobody asked for, including every handover after the pending one was
        // served, since pendingPlaylistId is cleared then.
        if (p.id == null || !p.id.equals(pendingPlaylistId)) {
            return;
        }
        // A loaded playlist is taken whatever the index; an expanded source is taken only when it
        // already holds the pending index.
        if (!expanded || p.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            playlist = p;
            playTrack(pendingIndex);
        } else {
            // Only once, so an expansion that is never saved cannot loop.
            sendLoadIntent();
            pendingLoadIntent = null;
        }
    }

    private void playTrack(int index) {
        // The old player is released first, so a failed lookup leaves no player and the state
        // Stopped.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            setState(State.Stopped);
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String path = item.uri;
                // Assets are relative to the playlist's folder: "intro.mp3" in folder "p1" opens
                // "p1/intro.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + '/' + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                afd.close();
            } else {
                // Every non-asset URI comes here: it plays from the cached file when the cache
                // service has registered audio_cache.dat and marks the URI cached, and otherwise
                // from the URI itself.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
                if (cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getPath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fail();
            return;
        }
        // The state and texts go out before prepareAsync, so the screen shows the new title while
        // the track loads.
        setState(State.Preparing);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast("TRACK_CHANGED", null, null);
        // Returns at once; onPrepared or onError follows on the main looper.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Set by stop with continuePlayback: a stop at 73000 ms makes the next prepare seek to
        // 73000. It is cleared either way, so it applies to one prepare only.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Advances by the playlist's repeat and shuffle rules, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When moveToNext reports no further track, stop runs, which also calls stopSelf.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    // Stopped goes out before ERROR, so the screen's title keeps the message.
    private void fail() {
        String title = nowPlayingText;
        releasePlayer();
        setState(State.Stopped);
        sendError(getString(R.string.playback_error, title));
    }

    private void pause() {
        // Only from Playing; a pause during Preparing is ignored, and the track starts once
        // prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Must run before releasePlayer, which drops the position; getCurrentPosition gives -1
        // unless Playing or Paused, and max turns that into 0.
        resumePosition = continuePlayback ? Math.max(getCurrentPosition(), 0) : 0;
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started state; a bound screen keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so code holding only the playlist sees the state too.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            // Each time Playing is entered the notification is posted again with the current
            // title; a resource id serves as its int id.
            startForeground(R.id.playback_notification, buildNotification());
        } else {
            // Stopped removes the notification; Paused and Preparing keep it shown while leaving
            // the foreground.
            stopForeground(newState == State.Stopped);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio590395.class);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void sendError(String message) {
        broadcast("ERROR", "ERROR_MESSAGE", message);
    }

    private void broadcast(String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(EXTRA_PREFIX + extra, value);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Ignored outside Playing and Paused, since no prepared player exists then.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 when no track is prepared or the track is a live stream.
     */
    public int getDuration() {
        if ((state == State.Playing || state == State.Paused) && !currentItem.type.isLiveStream()) {
            int duration = player.getDuration();
            // A length of 0 or less, which some sources report, also gives -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track is played from its URL rather than from the app or the cache.
     */
    public boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    public boolean hasTrack() {
        return state != State.Stopped;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference changes; the current player and any pending PLAY are left as they
        // are.
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
