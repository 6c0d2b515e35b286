/*
 * Drives a playlist screen that shows audio tracks in a RecyclerView and controls playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies. onCreate either
 * builds the playlist from four resource arrays or asks the Audio590395_PlaylistManager service to
 * load or expand a saved one, and the result comes back as a local broadcast. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. When the
 * audio service connects, the activity's playlist and the service's playlist are reconciled so
 * that both refer to the same object when they describe the same list. Shuffle and repeat modes
 * live in a named SharedPreferences file and are pushed to both playlists. Track information
 * appears in two numbered dialogs: dialog 3 is a progress spinner shown while metadata is fetched,
 * and dialog 2 shows the result.
 */
package com.evrarex.st;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from its own transport buttons, and track clicks and context-menu requests from
 * the PlaylistAdapter; updateList passes this activity three times to the adapter constructor,
 * together with the playlist.
 */
public class Audio590395 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate. It
     * stays -1 when the class is not listed, and ActivityTitles.get receives it to name the screen
     * in share text.
     */
    int activityIndex = -1;

    /**
     * Set only by onCreateOptionsMenu, and only when needRefreshAction is true. While it is null,
     * startRefreshAnimation cannot swap in the spinner and records the request in
     * progressWhenReady instead.
     */
    private MenuItem refreshMenuItem = null;

    /**
     * Ringtone request code waiting on a permission step: 1 for ringtone, 2 for notification
     * sound, 3 for alarm. It survives the round trip through the write-settings screen and the
     * storage permission dialog, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending ringtone request applies to; it is set and cleared
     * together with pendingRequestCode, and -1 means none.
     */
    private int pendingItemId = -1;
    /**
     * The list shown on screen. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's object so that the current index and
     * shuffle order match what is playing.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so that quick mode changes replace the
     * text of one toast instead of queuing several.
     */
    private Toast toast = null;
    private int controlsBackgroundColor;
    /**
     * activeColor and inactiveColor start at the same fixed value until applyThemeColors computes
     * them from the theme or from a caller's color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView elapsedText;
    private TextView totalTimeText;
    private TextView titleText;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack reads it to
     * decide whether it must bind first.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and cleared only in onStop. It
     * keeps onStart from binding twice and lets onStop unbind a connection that never completed.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the next service connection or updateList call starts track 0. onCreate resets
     * it, and it is cleared once it has been acted on.
     */
    private boolean refreshPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, where -1 means none. It
     * is played and reset by whichever runs first with a connected service: onServiceConnected or
     * updateList.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. shareActionEnabled pins the share action to the action bar or
     * removes it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Obtained at the start of onCreate; onStart and onStop use it to register and unregister the
     * three receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set through the binder in cacheServiceConnection. Many context actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingLoader;
    private boolean cacheServiceBound;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop. Cancelling
     * stops the loops in doInBackground after the current item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Non-null while registered. onStop nulls it, so the next onStart registers a fresh instance.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Comes from Playlist.isExpandable or from saved state. When true, the playlist is loaded,
     * expanded and saved through the playlist manager service instead of being built directly from
     * resources.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Visibility state used by the blink runnable. Each run shows or hides the elapsed time
     * according to this flag and then flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread; the track-info callbacks post their dialog
     * work to it.
     */
    private final Handler handler = new Handler();
    /**
     * startBlinking posts this runnable through the helper's own handler after the helper's
     * interval. It does nothing until the elapsed-time view has been looked up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (elapsedText != null) {
                elapsedText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Keeps the seek bar and elapsed time in step with playback. updateControls starts it one
     * second after playback is seen.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends on its own when the service stops playing, or when onStop has nulled
            // seekBar, because it re-posts only inside both checks.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 in the elapsed text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // It re-posts itself every 1000 ms only while the service reports playing, so
                    // a paused track freezes the bar at its last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Handles the audio service binding. It takes the service from the binder, reconciles
     * playlists, then starts any auto-play or refresh playback that was waiting on the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons as soon as the service is known, before
            // the playlists are reconciled below.
            updateControls();
            if (audioService != null) {
                // A connection made while this playlist is paused resumes the blinking elapsed
                // time that the Paused broadcast would otherwise have started.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            // Three cases. If the service holds a non-empty copy of the same playlist, the
            // activity adopts that copy. If the service holds nothing or an empty list, the
            // activity's playlist is handed over. If the service holds a different non-empty
            // playlist, both are left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object lets later index changes made here, for
                        // example by prev or next, act on the list that is actually playing.
                        playlist = servicePlaylist;
                        // Resets resumePosition and turns off continue-playback, the same pair of
                        // calls that playTrack makes before it starts a track.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            // The adapter was built with the old object, so it must be pointed at
                            // the adopted one or its rows would stop showing the service's current
                            // track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Only reached when the service's playlist is null or empty, so a different
                    // playlist the service is playing is never replaced here.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit auto-play track takes precedence over a pending refresh. Both
                // requests are cleared so that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators show the modes stored in preferences, not those of either playlist
            // object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // bindRequested is left set, so onStart will not bind again, while onStop still sees
            // it and unbinds the connection.
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service binding. It points the service at the shared cache file, merges
     * this activity's own cache file into it, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Set before the flag below so that other code seeing cacheServiceBound true finds the
            // service field filled.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switch the service over to the shared cache file
            if ("audio_cache.dat".length() > 0) {
                // With no cache open, the service switches to the shared file with false. With a
                // named file open, that file is saved first and then the switch is made with
                // false. With an open cache that has no name, the switch is made with true.
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCurrentCache("audio_cache.dat", true);
                        } else {
                            // Saving before switching keeps entries recorded in the previously
                            // open file.
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCurrentCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCurrentCache("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one
            // The per-activity file is handed to AudioCacheLoader with MERGE_AND_DELETE, but only
            // when it has not been merged before and is not the file the service currently has
            // open.
            if ("Audio590395_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio590395_cache.dat")
                    && !"Audio590395_cache.dat".equals(audioCacheService.currentFileName)) {
                // The loader runs as its own service, started from the cache service's context
                // with the file name and the merge-and-delete flag.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evrarex.st.extra.FILENAME", "Audio590395_cache.dat");
                intent.putExtra("com.evrarex.st.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The activity reference must be set before execute, because doInBackground reads the
            // activity's playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio590395.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;

    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen with an expandable playlist, the manager's recorded status
        // decides the next step: EXPANDED expands again from resources, SAVED reloads the saved
        // file, and any other status does nothing.
        super.onRestart();
        if (playlistIsExpandable) {
            PlaylistStatus status;
            // Content ads are resumed before the status check, so this happens on every restart of
            // an expandable playlist.
            ContentAds.resume();
            status = Audio590395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The saved playlist may be at most one day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance alive.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            // An item whose info was still being fetched is stored as a parcelable. In onCreate it
            // counts as showing track info, which changes the age limit passed to loadPlaylist.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key must match the one read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is up.
        // Otherwise the last recorded trackInfoScrollY is dropped and restored as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra below always sends player type 0, whatever this value is.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is in flight; onStop clears both flags after
        // unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evrarex.st.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrarex.st.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no in-flight flag; cacheServiceBound is set only in the callback,
        // so this relies on onStop pairing each bind with an unbind.
        if (!cacheServiceBound) {
            bindService(new Intent("com.evrarex.st.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five playback broadcasts; AudioServiceReceiver ignores them unless the
        // service is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evrarex.st.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evrarex.st.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evrarex.st.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evrarex.st.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evrarex.st.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        // Registers for the ringtone service's success and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evrarex.st.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evrarex.st.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Receives the results of load, save and expand requests sent to the playlist manager
        // service.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // audioService keeps its previous reference until onDestroy, so the controls can show the
        // last known state before the new binding completes.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            // Skipping the save while the manager is saving or expanding avoids handing it a
            // second playlist mid-operation.
            if (!Audio590395_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // Passing true interrupts the worker; the loops also check isCancelled for each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress, or one whose service disconnected, is unbound too. Unbinding
        // also clears bindRequested, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop, and titleText is looked up again on
        // the next use.
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so no result arrives after the activity is gone, then
        // drops the service reference that onStop keeps.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sm = m.getSubMenu();
            if (sm != null) {
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sm = m.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If expansion began before the menu existed, progressWhenReady holds the request and the
        // spinner starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the superclass's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and current track are saved before expanding, because the
                // expanded playlist replaces the current one when PLAYLIST_EXPANDED arrives.
                savePlayerState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio590395_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // Share text from the service comes first. A title that is not the no_track
                // placeholder becomes listening_to with that title, and a shareable item uri is
                // appended after a space. With no usable title or uri the text stays empty.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                String title = text.length() == 0 ?
                        getString(R.string.listening_to,
                        ActivityTitles.get(this, activityIndex))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so super.onOptionsItemSelected decides the
            // return value for them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // The stop request goes to the service class as a started-service intent; the
                // binding is left as it is.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected final void setControlColors(int controlsBackgroundColor,
            int controlsColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout mc =
                    this.findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(controlsColor);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        final LinearLayout ll =
                this.findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ll);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio590395_activity_title);
        }

        // Inflates the music controls into the stub, and hides the stub if nothing was inflated.
        // View.NO_ID lets the inflated root keep the id from its own layout.
        final ViewStub vs =
                findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            final View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, and each transport button routes to
        // onClick.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several methods, so audio_main
        // must contain it.
        trackList = this.findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Finds this class in the class list by its full name. For example, an entry "Audio590395"
        // matches the class name "com.evrarex.st.Audio590395". activityIndex stays -1 when the
        // class is not listed.
        if (activityIndex == -1)
        {
            final String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
            final String thisName = this.getClass().getName();
            final String expectedPrefix = this.getPackageName() + ".";
            int size = activityClasses.length;
            int currentIndex = -1;
            for (int i = 0; i < size; i++)
            {
                if (thisName.equals(expectedPrefix + activityClasses[i]))
                {
                    currentIndex = i;
                    break;
                }
            }
            activityIndex = currentIndex;
        }

        // The local flag becomes true when the dialog was showing or a fetch was pending. In that
        // case loadPlaylist gets an age limit of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo |= pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.progressWhenReady =
                    savedInstanceState.getBoolean(
                        "StartProgressWhenActionReady");
            this.needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read once per creation; the fromNotification value is read and not
        // kept.
        final Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A refresh never carries over from saved state.
        this.refreshPending = false;
        // If the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so only the flags and the spinner are restored. Otherwise an expandable
        // playlist is requested from the saved file, and a fixed one is built here from the four
        // parallel resource arrays.
        if (!Audio590395_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Example: after rotation with the info dialog open the limit is 0; on a plain
                // start it is DateUtils.DAY_IN_MILLIS, one day.
                loadPlaylist(
                        this.showingTrackInfo || showingTrackInfo ?
                        0L
                        : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistId = "Audio590395/playlist_1029542_800077_590395";
                pe.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                final Resources resources = this.getResources();
                pe.setTracks(
                    resources.getStringArray(R.array.Audio590395_track_files),
                    resources.getStringArray(R.array.Audio590395_track_titles),
                    resources.getStringArray(R.array.Audio590395_track_descriptions),
                    resources.getStringArray(R.array.Audio590395_track_types));
                // The modes come from preferences, so the built playlist starts in the shuffle and
                // repeat modes the user last chose.
                pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
                pe.playbackMode = this.getShuffleMode();
                pe.repeatMode = this.getRepeatMode();
                pe.ownerClassName = this.getClass().getName();
                playlist = pe.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start recomputes expandability; after rotation the saved values are
                // kept.
                this.playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio590395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Media Ads
        final LinearLayout ll =
                this.findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ll);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
        // The argument -1 means the control color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * needRefreshAction decides whether the refresh menu item exists, and progressWhenReady defers
     * starting its spinner until that item exists. Both are saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * True while dialog 2 is meant to be visible. The OK button or cancelling the dialog clears
     * it, and it is saved across rotation.
     */
    boolean showingTrackInfo;
    /**
     * The metadata fetch in flight. Callbacks and cancel paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information dialog 3 must fetch. onPrepareDialog reads it, and it is parcelled
     * into saved state while a fetch is pending.
     */
    AudioItem pendingTrackInfoItem;
    private static boolean enabledFlag = true;
    /**
     * Computed once per process by shouldShowAds and then reused by every instance.
     */
    private static AndromoActivity.LazyFlag showAds = new AndromoActivity.LazyFlag();
    /**
     * The six strings shown by dialog 2, filled by fillTrackInfo and saved across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once by prepareTrackInfoDialog and reused by every later dialog 2.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose metadata lookup returned null. Written from the lookup
     * callback, it lets isNewHtml skip a repeat lookup of the same stream.
     */
    volatile String lastBadHtml;

    /**
     * Asks the playlist manager service to load the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loader = new Intent(
                "com.evrarex.st.Audio590395.PlaylistManager.action.LOAD", null, this,
                Audio590395_PlaylistManager.class);
        loader.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME",
                "Audio590395_playlist.json");
        loader.putExtra(
                "com.evrarex.st.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loader);
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expander = new Intent(
                "com.evrarex.st.Audio590395.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590395_PlaylistManager.class);

        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio590395/playlist_1029542_800077_590395";
        pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
        pe.playbackMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        pe.ownerClassName = this.getClass().getName();

        // The expander sets no tracks, so this hands the manager a playlist carrying only id,
        // modes and owner. The expanded playlist returned later comes back through
        // getLastPlaylist.
        Audio590395_PlaylistManager.setLastPlaylist(pe.build());

        // Resource ids are sent instead of the strings, so the service reads the arrays itself.
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590395_track_files);
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590395_track_titles);
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590395_track_descriptions);
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590395_track_types);
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.FILENAME",
                "Audio590395_playlist.json");
        expander.putExtra(
                "com.evrarex.st.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expander);
        startRefreshAnimation();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playback is
     * active and the service holds this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause =
                (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests only that the service holds the same playlist, not that it is playing. A paused or
     * stopped service on this playlist also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. Without a seek bar in the
     * layout it does nothing at all.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is on this playlist, the bar is enabled and its maximum is the
            // track duration. When it is not, everything is reset to 0:00 and no_track and the
            // list is redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view has not been looked up yet, no
                    // title was ever set, or the placeholder is showing. A custom title such as an
                    // error message is left in place.
                    if (titleText == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionString;
                    // Example: a position of 65000 ms is shown through TimeFormatter.format, while
                    // -1 sets the bar to 0 and shows 0:00. The total time follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setElapsedTime(positionString);
                    int totalTime = audioService.getDuration();
                    positionString =
                            totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(positionString);

                    // The progress loop starts only while playing; a paused track keeps the bar at
                    // its current position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is on this playlist,
                        // but the elapsed text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                this.setElapsedTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));

                // Makes sure no blinking leaves the elapsed time hidden after a reset.
                this.stopProgressTimer();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so saved state keeps it even when the layout
        // has no title view.
        this.statusText = title;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setElapsedTime(String time) {
        // The view is looked up lazily on first use; the same pattern is used for the total time
        // below.
        if (elapsedText == null) {
            elapsedText = findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Asynchronously syncs the cache with the playlist and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio590395 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // canWrite is true for both mounted and read-only mounted storage; it only gates
                // the file-existence checks below.
                boolean canWrite = false;
                String extState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(extState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                        extState)) {
                    canWrite = true;
                }
                boolean canDownload = ConnectivityChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no item here counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0;
                         i < size && !this.isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = false;
                        // Items are compared with the current item by uri, after
                        // AudioItem.stripExtension and ignoring case.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.stripExtension(item.uri).equalsIgnoreCase(
                                    AudioItem.stripExtension(currentItem.uri));
                        }
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry with its own custom file is marked not cached when that
                            // file is missing or storage cannot be checked.
                            if (cacheItem.hasCustomFile) {
                                boolean customFileOK = false;
                                if (canWrite && activity.audioCacheService != null
                                        && cacheItem.customFileName != null
                                        && cacheItem.customFileName.length() > 0) {
                                    File customFile = new File(activity.audioCacheService.currentCache.getFilePath(
                                            cacheItem.customFileName));
                                    if (customFile.exists()) {
                                        customFileOK = true;
                                    }
                                }
                                if (!customFileOK) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean customFileOK = false;
                                if (canWrite && activity.audioCacheService != null
                                        && cacheItem.customFileName != null
                                        && cacheItem.customFileName.length() > 0) {
                                    File customFile = new File(activity.audioCacheService.currentCache.getFilePath(
                                            cacheItem.customFileName));
                                    if (customFile.exists()) {
                                        customFileOK = true;
                                    }
                                }
                                if (customFileOK) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote items that are not live streams start downloading, but
                            // only when ConnectivityChecker allows downloads.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark left on any item other than the
                                // service's current one is turned into STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the file checks run; no playback
                    // status is touched.
                    int size = activity.playlist.size();
                    for (int i = 0;
                         i < size && !this.isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.hasCustomFile) {
                                boolean customFileOK = false;
                                if (canWrite && activity.audioCacheService != null
                                        && cacheItem.customFileName != null
                                        && cacheItem.customFileName.length() > 0) {
                                    File customFile = new File(activity.audioCacheService.currentCache.getFilePath(
                                            cacheItem.customFileName));
                                    if (customFile.exists()) {
                                        customFileOK = true;
                                    }
                                }
                                if (!customFileOK) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean customFileOK = false;
                                if (canWrite && activity.audioCacheService != null
                                        && cacheItem.customFileName != null
                                        && cacheItem.customFileName.length() > 0) {
                                    File customFile = new File(activity.audioCacheService.currentCache.getFilePath(
                                            cacheItem.customFileName));
                                    if (customFile.exists()) {
                                        customFileOK = true;
                                    }
                                }
                                if (customFileOK) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Called when the user clicks one of the controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    playIntent.putExtra("com.evrarex.st.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evrarex.st.extra.PLAYER_TYPE",
                            0);
                    this.startService(playIntent);
                    buildEventName();
                    this.getString(R.string.Audio590395_activity_title);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast that names the
                // new state.
                Playlist.PlaybackMode mode = getShuffleMode();
                if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * A color of -1 takes the control color from the toolbar theme; any other value is used
     * directly as the color. Without a toolbar_theme attribute, the inactive color equals the
     * active one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color defaults to the active one; with a toolbar theme, ThemeUtils derives
        // it from that theme and the active color.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next, the title and both times get the active color. The shuffle and
        // repeat icons get the inactive color until their update methods choose per mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and dims it, while SHUFFLE keeps the current icon
     * and tints it active. Any other mode is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable
                            (this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable
                            (this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable
                            (this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable
                            (this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The color filter applied after the switch is the one left in place for this
                    // case.
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable
                            (this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startBlinking() {
        // Blink the elapsed time while paused
        if (blinkHelper != null) {
            // The running flag keeps repeated Paused broadcasts from queuing more than one blink
            // runnable.
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    private void stopProgressTimer() {
        // Stop blinking the indicator
        if (blinkHelper != null) {
            // Removing the callbacks and forcing the view visible leave the elapsed time shown
            // whatever phase the blink was in. Nothing happens before the view has been looked up.
            if (elapsedText != null) {
                blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
                blinkHelper.running = false;
                elapsedText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves every intent it receives unhandled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; onReceive
     * compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evrarex.st.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evrarex.st.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this playlist;
     * all others return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evrarex.st.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.evrarex.st.extra.STATE");
                intent.getIntExtra("com.evrarex.st.extra.PLAYER_TYPE", 0);
                // stateName must be the name of an AudioService.State constant, because valueOf
                // throws for any other value.
                final AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Playing:
                        // updateControls resets the seek maximum and restarts the one-second
                        // progress loop for the new playback.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");

                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        // A stopped track blanks the title, unless the no_track placeholder is
                        // already showing.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title is taken from the service, the pause button
                    // shows, and the position restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evrarex.st.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra(
                            "com.evrarex.st.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setElapsedTime(TimeFormatter.format(progress));
                }
            } else if ("com.evrarex.st.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.evrarex.st.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and a real title is showing blanks the title
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evrarex.st.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evrarex.st.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                        "com.evrarex.st.extra.ERROR_MESSAGE");
                // Errors replace the title with the service's message, and that message is then
                // protected from the refresh condition in updateControls.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Applies results from the playlist manager service. Loaded and expanded playlists replace the
     * current one, a missing saved file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    // Captured before the swap: true when the service has no playlist or holds the
                    // one being replaced.
                    isPlayingThisPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes are read from preferences before the swap and written onto the new
                // playlist, so the loaded or expanded copy does not change the user's choice.
                Playlist.RepeatMode oldMode =
                        getRepeatMode();
                Playlist.PlaybackMode oldShuffleMode =
                        getShuffleMode();

                Playlist lastPlaylist = Audio590395_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.playbackMode = oldShuffleMode;

                    // Lets the service's playlist and current track carry over into the new object
                    // before the list is redrawn.
                    mergePlaylistFromService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist, with its modes, is written back through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the age limit, so it is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode oldMode =
                        getRepeatMode();
                Playlist.PlaybackMode oldShuffleMode =
                        getShuffleMode();

                Playlist lastPlaylist = Audio590395_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.playbackMode = oldShuffleMode;

                    mergePlaylistFromService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evrarex.st.Audio590395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, and it stops the spinner.
                final String statusName =
                        intent.getStringExtra(
                            "com.evrarex.st.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        this.getString(R.string.Audio590395_activity_title);
    }

    /**
     * Selects the position and starts it on the service. It needs both an item at that position in
     * the adapter's playlist and a service reference; otherwise only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            if (playlistAdapter.playlist != null) {
                item = playlistAdapter.playlist.getItem(position);
            }
        }
        if (item != null && audioService != null) {
            // The activity's whole playlist is handed over, so the service plays from this list at
            // the requested index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, Audio590395.this,
                    audioService.getClass());
            playIntent.putExtra("com.evrarex.st.extra.TRACK_INDEX",
                    position);
            startService(playIntent);

            // Clearing the cached title view makes the next updateControls rewrite the title with
            // the new track's text.
            titleText = null;

            // Without a binding, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls later; with one, they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Returns the display name of a ringtone type as used by the Ringtone Manager.
     *
     * @param type ringtone type.
     * @return display name of the type.
     */
    private String ringtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                // Callers pass only the three RingtoneManager constants; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(stringId);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is added only when the item exists; a missing item gets the
                    // generic header and no info entry.
                    menu.add(
                            6,
                            itemId,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is offered only on devices that report telephony.
                    if (this.hasTelephony()) {
                        menu.add(
                                1,
                                itemId,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            itemId,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            itemId,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            itemId,
                            0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Show the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // With write-settings already granted, the flow moves on to the storage permission;
            // otherwise the user is asked about write-settings first. Either way the menu event is
            // consumed.
            case 1:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text is built from the item's title, album, artist, track
                            // number and shareable uri through buildNowPlayingText.
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ?
                                    getString(R.string.listening_to,
                                            ActivityTitles.get(this, activityIndex))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads a remote, non-live track and then plays it. The play intent carries the
            // playlist id, the manager's action prefix and a PendingIntent that reloads the saved
            // playlist, so the service can rebuild the playlist when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes from
                        // NotificationId.next, so neither replaces the other.
                        final int requestCode = NotificationId.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;
                        final Intent intent =
                                new Intent(
                                    "com.evrarex.st.audio.action.PLAY", null,
                                    this, AudioService.class);
                        intent.putExtra("com.evrarex.st.extra.TRACK_INDEX", position);
                        intent.putExtra("com.evrarex.st.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.evrarex.st.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        intent.putExtra(
                                "com.evrarex.st.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.evrarex.st.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                                Audio590395_PlaylistManager.createLoadIntent(this,
                                "Audio590395_playlist.json");
                        intent.putExtra(
                                "com.evrarex.st.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationId.next(), loadIntent, 0));
                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestCode, intent, 0);
                        // The bound cache service starts the download directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same play intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Download the file, then play it
                                final Intent downloadIntent = new Intent("com.evrarex.st.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.evrarex.st.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.evrarex.st.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.evrarex.st.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio590395_activity_title);
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queue the download
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // Queue the download
                            final Intent downloadIntent = new Intent("com.evrarex.st.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evrarex.st.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.evrarex.st.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(uri);
                            // Only a QUEUED or DOWNLOADING entry is cancelled, through the
                            // FileDownloader service with the uri, a timestamp and the current
                            // cache file name.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                // Cancel the running or queued download
                                final Intent cancelIntent = new Intent("com.evrarex.st.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evrarex.st.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.evrarex.st.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.evrarex.st.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getString(R.string.Audio590395_activity_title);
                return true;

            case 16:
                // Pause, and stop below, act only when the service holds this playlist and the
                // chosen row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent pauseIntent =
                            new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent stopIntent =
                            new Intent(audioService
                                    .getStopAction(), null,
                                    Audio590395.this, audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restarts the current track at 0 and resets its stored progress. For any
                    // other row only the stored progress is reset, and that needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or sends a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.evrarex.st.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evrarex.st.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True when uri is not null and differs from the last URI whose stream lookup failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Records the pending ringtone request, then asks the user to allow the system write-settings
     * permission. OK opens this app's page of the settings screen with request code 50; cancel and
     * back clear the pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog installs this listener on both buttons, so the switch on
                    // which tells OK from Cancel.
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Request permission to write settings
                            final Intent permissionIntent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI must name this app, so the settings screen opens on
                            // its own entry.
                            permissionIntent.setData(Uri.parse("package:com.evrarex.st"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    @Override protected void onActivityResult(
            int requestCode, int resultCode, Intent returnIntent) {
        // Code 50 returns from the write-settings screen. If the permission is now granted and a
        // request is pending, the flow continues to the storage permission; otherwise the pending
        // pair is cleared.
        switch (requestCode) {
            case 50:
                    if (canWriteSettings()) {
                        if (pendingRequestCode != -1 && pendingItemId != -1) {
                            ensureStoragePermission(
                                    pendingRequestCode,
                                    pendingItemId);
                        }
                    }
                    else {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M the permission is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Make sure the user has granted this permission
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Devices without a TelephonyManager are treated as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Sets the sound once storage permission is held. Otherwise it requests that permission, after
     * an explanation dialog when the platform asks for one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog path passes pendingRequestCode as the request
                                        // code, so it must still hold 1, 2 or 3 when OK is
                                        // pressed.
                                        ActivityCompat.requestPermissions(
                                                Audio590395.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (pendingRequestCode) {
                case 1:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;

        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout. Without it,
     * progressWhenReady records the request so that onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred request, so a later menu creation does not start a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by button id. Back or an
        // outside tap goes to cancelListener.
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener);
        // Cancel button
        dialogBuilder.setNegativeButton(android.R.string.cancel, okClickListener);
        dialogBuilder
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            updateTrackInfoViews();
        } else if (dialogId == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream that failed last time is not fetched again; it is shown
                    // straight away with empty metadata.
                    if (this.isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final AudioItem aItem = item;
                        final ResultListener listener = new ResultListener() {
                            @Override
                            public final void onResult(TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // A null result records the stream in lastBadHtml and shows empty
                                // metadata; a real result clears the record.
                                if (metadata == null) {
                                    metadata = TrackMetadata.empty();
                                    lastBadHtml = aItem.uri;
                                } else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(aItem, metadata);
                            }
                        };
                        // Get the stream metadata
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final AudioItem aItem = item;
                    final ResultListener listener = new ResultListener() {
                        @Override
                        public final void onResult(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The result is handled on the activity's handler: the spinner is
                            // removed, then the info dialog or a no-info toast is shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio590395.this.removeDialog(3);
                                        if (metadata != null) {
                                            // The result is compared by reference with
                                            // TrackMetadata.empty() to tell an empty result from
                                            // real data.
                                            if (metadata != TrackMetadata.empty()) {
                                                new TrackInfoDialogListener(Audio590395.this, aItem)
                                                        .onTrackInfo(metadata);
                                            } else {
                                                Toast.makeText(Audio590395.this,
                                                    R.string.no_track_info_for_track,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Audio590395.this,
                                                R.string.no_track_info_for_track,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // Pass the asset descriptor
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist's folder when it has one.
                            // Example: folder music and uri a.mp3 give music/a.mp3.
                            String path = item.uri;
                            if (playlist.folder != null &&
                                    !"".equals(playlist.folder))
                            {
                                path = playlist.folder + '/' + path;
                            }
                            AssetFileDescriptor afd =
                                    this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the spinner closes and a toast
                            // names the track when it has a title.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio590395.this.removeDialog(3);
                                        if (aItem != null &&
                                                aItem.title != null &&
                                                !aItem.title.isEmpty())
                                        {
                                            String message =
                                                    Audio590395.this.getString(
                                                        R.string.no_track_info_for_specific_track,
                                                        aItem.title);
                                            Toast.makeText(
                                                Audio590395.this,
                                                message,
                                                Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(Audio590395.this,
                                                R.string.no_track_info_for_track,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Pass the URL string
                        final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        // Non-asset, non-live items are fetched from their uri by
                        // UrlTrackInfoTask.
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio590395.this.removeDialog(3);
                            Toast.makeText(
                                    Audio590395.this,
                                    R.string.no_track_info_for_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields while it is showing.
     */
    void updateTrackInfoViews() {
        // Works only while dialog 2 is meant to show and its view exists. Artist, album, year,
        // stream info and description each show their heading, divider line and text when
        // non-empty, and hide all three otherwise.
        if (this.showingTrackInfo && trackInfoView != null) {
            TextView tv;
            final TextView titleText =
                    trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        this.getString(R.string.track_has_no_title));
            }
            // If there is no track info, leave out the heading and line
            final View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            final View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            // If there is no track info, leave out the heading and line
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            final View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            // If there is no track info, leave out the heading and line
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            // If there is no shoutcast info, leave out the heading and line
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            // If there is no description, leave out the heading and line
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until the description has been laid out, so
                        // the restored offset is applied to the full height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Blanks the six fields dialog 2 shows, and its scroll position.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = "";
        trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * With real metadata, the title becomes the item title, two line separators and the song
     * title; the stream block lists status, listeners, peak, maximum and bitrate on separate
     * lines. Without it, only the item title is used. Artist, album and year are always blank.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title Station and song title Tune give Station, a blank line, then
                // Tune; an empty song title leaves just Station.
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status is shown as online and 0 as offline.
            int id = metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            shoutcastInfo = getString(id);
            shoutcastInfo += property;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            shoutcastInfo += property;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcastInfo += property;
            shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcastInfo += property;
            shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state now, then on the handler closes the spinner, fills the fields,
        // resets the scroll and opens dialog 2.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio590395.this.removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // isNewHtml is called here and its result is not kept.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates dialog 2's view once per activity, so the views filled are the dialog's own.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            final LayoutInflater factory =
                    LayoutInflater.from(this);
            trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                prepareTrackInfoDialog();
                final android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                // Dialog title
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface d,
                                    final int buttonId) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                DialogInterface d) {
                            showingTrackInfo = false;
                        }})
                    .create();
                break;
            }

            case 3: {
                final ProgressDialog pdialog =
                        new ProgressDialog(this);
                pdialog.setMessage(
                        getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Removing the dialog instead of dismissing it makes the next
                        // showDialog(3) build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position with an item, a
     * non-live item, and telephony for ringtones. It then starts SetRingtoneService with the item,
     * folder and type, and each failed check shows a toast naming the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio590395.this, SetRingtoneService.class);
                        intent.putExtra("com.evrarex.st.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evrarex.st.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evrarex.st.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String message) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // Make sure the random order works to match the Activity's playlist
                boolean merged = false;
                if (playlist != null) {
                    if (playlist != null &&
                            playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                             servicePlaylist.items.size() == 0 ||
                             playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        merged = true;
                    }
                }
                if (!merged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat needs no reordering: it is set on the service, the playlist and the indicator,
        // then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current index, in this activity's own preferences, which updateList reads
     * back.
     */
    private void savePlayerState() {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file, separate from the getPreferences store, that holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                        "com.evrarex.st.AudioActivity",
                        MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to OFF, must be a RepeatMode constant, because valueOf throws
     * otherwise. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            }
            else {
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the saved row. With a connected service it runs any waiting auto-play or refresh.
     */
    private void updateList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean resume = false;
                // An auto-play track starts only when the service is stopped, or paused on another
                // playlist, so current playback is not interrupted. The request is consumed either
                // way.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        resume = true;
                    } else if (audioService.isPaused() && !isPlayingThisPlaylist) {
                        resume = true;
                    }
                    if (resume) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!refreshPending) {
                    // With neither request waiting there is nothing to start.
                    return;
                } else {
                     boolean isPlayingThisPlaylist =
                             playlist.isSamePlaylist(
                                     audioService.getPlaylist());
                     if (audioService.isStopped()) {
                         resume = true;
                     } else if (audioService.isPaused() && !isPlayingThisPlaylist) {
                         resume = true;
                     }
                    if (resume) {
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through setLastPlaylist, not in the intent, so it must be
     * set before the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent saver = new Intent(
                "com.evrarex.st.Audio590395.PlaylistManager.action.SAVE", null,
                this, Audio590395_PlaylistManager.class);
        saver.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME",
                "Audio590395_playlist.json");

        Audio590395_PlaylistManager.setLastPlaylist(playlist);
        startService(saver);
    }

    /**
     * Gives the service the new playlist. When the service is on the same playlist with different
     * contents, the new copy first takes over the service's current track and player state. A
     * service playing a different playlist is left untouched.
     */
    private void mergePlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                boolean equal = true;

                // Two distinct objects are equal only when every listed field matches through
                // EqualsUtil, including items and shuffle order.
                if (servicePlaylist != playlist) {
                    if (playlist instanceof Playlist) {
                        equal = EqualsUtil.areEqual(servicePlaylist.title, playlist.title) &&
                                EqualsUtil.areEqual(servicePlaylist.id, playlist.id) &&
                                EqualsUtil.areEqual(servicePlaylist.ownerClassName, playlist.ownerClassName) &&
                                EqualsUtil.areEqual(servicePlaylist.folder, playlist.folder) &&
                                EqualsUtil.areEqual(servicePlaylist.playbackMode, playlist.playbackMode) &&
                                EqualsUtil.areEqual(servicePlaylist.source, playlist.source) &&
                                EqualsUtil.areEqual(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                EqualsUtil.areEqual(servicePlaylist.timestamp, playlist.timestamp) &&
                                EqualsUtil.areEqual(servicePlaylist.items, playlist.items) &&
                                EqualsUtil.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                    } else {
                        equal = false;
                    }
                }

                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int itemId = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by equals
                    // and then by uri ignoring case.
                    if (itemId == -1 || !AudioItem.isSame(servicePlaylist.getItem(itemId), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        itemId = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        itemId = i;
                                        break;
                                    }
                                }
                            }
                            if (itemId == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        // Example: a current uri Song.MP3 matches a new item with
                                        // uri song.mp3 at that position.
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            itemId = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(itemId)) {
                        newPlaylist.setCurrentIndex(itemId);
                    }
                }
                // The new playlist records the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Builds the listening_to text for an item. The title gets the non-empty album, artist and
     * track number in parentheses, a shareable uri is appended after a space, and an untitled item
     * uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String trackNumber = audioItem.trackNumber;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasTrackNumber = trackNumber != null && trackNumber.length() > 0;
                // Example: title T, album A, artist B and track 3 give T (A, B, 3); no album with
                // artist B only gives T (B).
                if (hasAlbum || hasArtist || hasTrackNumber) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasTrackNumber) {
                            details += ", " + trackNumber;
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasTrackNumber) {
                                details += ", " + trackNumber;
                            }
                        } else if (hasTrackNumber) {
                            details += trackNumber;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Build the string
        text = getString(
                R.string.listening_to,
                text);
        return text;
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio590395_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        if (!showAds.initialized) {
            // Computed once per process; the value depends on whether AdSupport.getProvider
            // returns a provider.
            showAds.value = !"none".equals("none") || AdSupport.getProvider(this) != null;
            showAds.initialized = true;
        }
        return showAds.value;
    }

    @Override
    protected final void setContentLayout() {
        // Uses the audio_main layout, which must contain the recycler, the music_controls stub and
        // the content ad layout.
        setContentView(R.layout.audio_main);
    }

}
