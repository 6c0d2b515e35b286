/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist, EXPAND builds a larger playlist from lastPlaylist plus string-array resources,
 * and SAVE writes lastPlaylist to a private file. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static helpers can query progress from other components
 * without a service instance. Results go out as local broadcasts. The static lastPlaylist links
 * the jobs, so a LOAD or setLastPlaylist must come before EXPAND or SAVE. CANCEL is handled in
 * onStartCommand on the main thread, where it can flag the job already running.
 */
package com.evrarex.st;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.evrarex.st.Playlist.PlaylistExpander;
import com.evrarex.st.Playlist.PlaylistExpander.ExpanderState;
import com.evrarex.st.Playlist.PlaylistStore;
import com.evrarex.st.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590395_PlaylistManager extends IntentService
{

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.evrarex.st.Audio590395.PlaylistManager.action.LOAD", null, context, Audio590395_PlaylistManager.class);
		intent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.evrarex.st.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, finds no file, hits an IOException or finds
	 * stale data, and the status set here tells these apart. The new store is kept in the field so
	 * that onStartCommand and onDestroy can mark it cancelled while it reads.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		store = new PlaylistStore();
		Playlist playlist = null;
		if (store != null)
		{
			PlaylistStatus failure;
			try
			{
				long now = System.currentTimeMillis();
				store.read(this, fileName);
				// A failed read ends in ERROR_LOADING; a cancelled one returns null without
				// changing status, and the caller reports the cancellation.
				if (store.state == StoreState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.state == StoreState.FAILED)
				{
					return playlist;
				}
				// The clock is read before the read, so the read's own duration does not count
				// toward the age. With a one-day limit (86,400,000 ms) and a timestamp two days
				// old, age is 172,800,000 and the data is STALE.
				long age = now - store.timestamp;
				// a stored playlist older than the allowed age (or dated in the future) is not used
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is notified here, but the PLAYLIST_LOADED broadcast and
				// lastPlaylist update are left to onHandleIntent.
				playlist = new Playlist(store, this, (byte)0);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// The caller sees a null playlist and sends PLAYLIST_NOT_LOADED carrying
				// NOT_FOUND.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Any other stored value must be a
	 * PlaylistStatus name, because valueOf rejects other strings.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evrarex.st.Audio590395.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.evrarex.st.Audio590395.PlaylistManager.";
	}

	/**
	 * Lets callers supply the source playlist that a later EXPAND or SAVE job reads.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast. A write
	 * failure is marked FAILED on the store, rethrown, caught by the outer handler and falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store == null)
				return;
			try
			{
				store.state = StoreState.RUNNING;
				DataOutputStream out = null;
				try
				{
					// MODE_PRIVATE replaces any existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					store.write(out);
					store.state = StoreState.DONE;
				}
				catch (IOException e)
				{
					store.state = StoreState.FAILED;
					throw e;
				}
				finally
				{
					// Flush and close run before SAVED is set, close even when flush fails; an
					// IOException from them also ends in ERROR_SAVING.
					if (out != null)
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the ERROR_SAVING lines
				// below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes the preference synchronously, so a static status check that runs after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.evrarex.st.Audio590395.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so receivers can tell cancellation from
	 * failure. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evrarex.st.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.evrarex.st.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the persisted status, so they reflect the latest setStatus from any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status starts as UNKNOWN so that a broadcast sent before any setStatus has a name to send.
	 */
	public Audio590395_PlaylistManager()
	{
		super("Audio590395_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The store is not marked cancelled while the status is SAVING. A pending or running load and
	 * a pending or running expansion are flagged before the service goes away.
	 */
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && store != null)
		{
			if (store.state == StoreState.PENDING || store.state == StoreState.RUNNING)
				store.state = StoreState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets its busy status first, so isLoadingOrExpanding and isSavingOrExpanding
	 * report the job while it runs.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.evrarex.st.Audio590395.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.evrarex.st.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.evrarex.st.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
			if (fileName != null && !"".equals(fileName))
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// A cancellation seen through the service flag, the store or the expander turns
				// the result into CANCELLED_LOADING, even though loadPlaylist left the status at
				// LOADING on a cancelled read.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the loaded playlist makes it the source for later EXPAND and
							// SAVE jobs.
							lastPlaylist = playlist;
							loadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, whichever
						// loadPlaylist recorded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			return;
		}
		if ("com.evrarex.st.Audio590395.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// With no earlier LOAD or setLastPlaylist, source is null and the job ends in
			// ERROR_EXPANDING with no ids.
			Playlist source = lastPlaylist;
			if (source != null)
			{
				String sourceId = source.id;
				// The four ids name string arrays that are read in parallel as tracks. An absent
				// extra gives 0.
				int filesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.evrarex.st.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Only an empty name suppresses the save flag. A null name still reads it, and
				// then savePlaylist reports ERROR_SAVING.
				if (!"".equals(fileName))
					saveAfterExpanding = intent.getBooleanExtra("com.evrarex.st.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else
				if (source != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander is published to the volatile field before the build, so a
						// CANCEL arriving meanwhile can reach it. Metadata is copied from the
						// source.
						expander = new PlaylistExpander(source.id, source.name);
						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.author = source.author;
							expander.image = source.image;
							expander.description = source.description;
							expander.category = source.category;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else
						{
							expanded = null;
						}
					} else
					{
						expanded = null;
					}
				} else
				{
					expanded = null;
				}
				// Cancellation is checked before the result, so a cancelled build reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
				} else
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist. lastPlaylist is then replaced by
					// the expanded one, so a following SAVE writes the expanded list.
					AudioService.onPlaylistExpanded(source);
					if (expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expanded;
						expandedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The optional save moves the status on to SAVING and then SAVED or
					// ERROR_SAVING, replacing EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(expanded, fileName);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}
		if ("com.evrarex.st.Audio590395.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever lastPlaylist holds now, and a null value ends in ERROR_SAVING.
			Playlist playlist = lastPlaylist;
			String fileName = intent.getStringExtra("com.evrarex.st.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
		} else
		if ("com.evrarex.st.Audio590395.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancel requests are handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a job still busy
	 * in onHandleIntent. The flag stays true for this instance, so later jobs handled by it are
	 * treated as cancelled. stopSelf leads to onDestroy, and the CANCEL intent itself still
	 * reaches the empty branch in onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.evrarex.st.Audio590395.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (store != null)
					store.state = StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Used when a LOAD intent has no max-age extra, which allows data up to 86,400,000 ms old.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore store;

}
