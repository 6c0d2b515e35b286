package com.evrarex.st;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evrarex.st.Playlist.PlaylistExpander;
import com.evrarex.st.Playlist.PlaylistExpander.ExpanderState;
import com.evrarex.st.Playlist.PlaylistStore;
import com.evrarex.st.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread, keeping progress in
 * status and in shared preferences so readStatus can report it.
 */
public class Audio590395_PlaylistManager extends IntentService
{

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.evrarex.st.Audio590395.PlaylistManager.action.LOAD", null, context, Audio590395_PlaylistManager.class);
		intent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
		// stored playlist however old it is.
		intent.putExtra("com.evrarex.st.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		loader = new com.evrarex.st.Playlist.PlaylistStore();
		Playlist playlist = null;
		if (loader != null)
		{
			PlaylistStatus failure;
			try
			{
				// Taken before reading, so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				// A failed read ends in ERROR_LOADING; a cancelled one returns null without
				// changing status, and the caller reports the cancellation.
				if (loader.state == StoreState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.state == StoreState.FAILED)
				{
					return playlist;
				}
				// For example, with a max age of 86,400,000 ms and a playlist written 90,000,000
				// ms ago, the age exceeds the limit and the result is STALE.
				long age = now - loader.timestamp;
				// a stored playlist older than the allowed age (or dated in the future) is not used
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new com.evrarex.st.Playlist(loader, this, (byte)0);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException filenotfoundexception)
			{
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.evrarex.st.Audio590395.PlaylistManager", 0);
		// Without a stored value the result is UNKNOWN; a stored name must match a PlaylistStatus
		// constant for valueOf.
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	public static String getActionPrefix()
	{
		return "com.evrarex.st.Audio590395.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new com.evrarex.st.Playlist.PlaylistStore(playlist);
			if (loader == null)
				return;
			try
			{
				loader.state = StoreState.RUNNING;
				DataOutputStream dataoutputstream = null;
				try
				{
					// Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
					dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, 0)));
					loader.write(dataoutputstream);
					loader.state = StoreState.DONE;
				}
				catch (IOException ioexception)
				{
					loader.state = StoreState.FAILED;
					// Rethrown so the outer catch turns it into ERROR_SAVING and an error
					// broadcast.
					throw ioexception;
				}
				finally
				{
					// Flush and close run before SAVED is set, close even when flush fails; an
					// IOException from them also ends in ERROR_SAVING.
					if (dataoutputstream != null)
					{
						try
						{
							dataoutputstream.flush();
						}
						finally
						{
							dataoutputstream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.evrarex.st.Audio590395.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must be called first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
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

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	public Audio590395_PlaylistManager()
	{
		super("Audio590395_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store is left alone while status is SAVING; otherwise only a PENDING or RUNNING store or
	 * expander is cancelled.
	 */
	public void onDestroy()
	{
		boolean alwaysTrue = true;
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			boolean pending;
			if (loader.state == StoreState.PENDING)
				pending = true;
			else
				pending = false;
			if (pending || loader.state == StoreState.RUNNING)
				loader.state = StoreState.CANCELLED;
		}
		if (expander != null)
		{
			boolean active;
			boolean pending;
			if (expander.state == ExpanderState.PENDING)
				pending = true;
			else
				pending = false;
			if (pending || expander.state == ExpanderState.RUNNING)
				active = alwaysTrue;
			else
				active = false;
			if (active)
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, after any earlier queued intents.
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
			// The default applies only when the extra is absent; createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra("com.evrarex.st.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
			if (fileName != null && !"".equals(fileName))
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// A cancel that arrives during the load turns even a loaded playlist into
				// CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// Kept for later EXPAND and SAVE intents, which work on lastPlaylist.
							lastPlaylist = playlist;
							loadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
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
			Playlist source = lastPlaylist;
			if (source != null)
			{
				// Kept for error broadcasts, since lastPlaylist is replaced when expansion
				// succeeds.
				String sourceId = source.id;
				int filesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evrarex.st.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.evrarex.st.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null file name still reads the flag; savePlaylist then rejects it with
				// ERROR_SAVING.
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
						expander = new com.evrarex.st.Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							PlaylistExpander playlistExpander = expander;
							// Metadata is copied from the source so the expanded playlist keeps
							// it.
							playlistExpander.author = source.author;
							playlistExpander.image = source.image;
							playlistExpander.description = source.description;
							playlistExpander.category = source.category;
							expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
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
				// Cancellation is checked first, so a cancel during expansion wins even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
				} else
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the source playlist, before lastPlaylist switches to the
					// expanded one.
					AudioService.onPlaylistExpanded(source);
					if (expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.evrarex.st.Audio590395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						lastPlaylist = expanded;
						expandedIntent.putExtra("com.evrarex.st.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving happens only after the EXPANDED status and broadcast.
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
			// Writes whatever lastPlaylist holds now, such as the result of an earlier EXPAND.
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
	 * CANCEL is acted on here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, while onHandleIntent would reach it only after queued work.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.evrarex.st.Audio590395.PlaylistManager.action.CANCEL".equals(action))
			{
				// Only ever set here, so once cancelled this instance reports cancellation for
				// every later LOAD and EXPAND it handles.
				cancelled = true;
				if (loader != null)
					loader.state = StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Passed on, so the CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 0x5265c00 is 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;
	/**
	 * Static, so it outlives a service instance and is shared with setLastPlaylist and
	 * getLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore loader;

}
