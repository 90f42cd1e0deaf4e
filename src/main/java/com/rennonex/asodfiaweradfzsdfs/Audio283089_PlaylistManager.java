package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service class that handles loading, saving, and expanding playlists.
 * It runs as an IntentService (it shuts itself down after executing its commands).
 */
public class Audio283089_PlaylistManager extends IntentService {
	/**
	 * The current, global playlist. It's a static member rather than service-instance-level
	 * so it'll survive multiple starts of this service.
	 */
	private static Playlist currentPlaylist;
	
	/** Allows loading of a saved playlist to be cancelled. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Allows expansion of a saved playlist to be cancelled. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Set to true when a cancel command has been received. */
	private volatile boolean cancelled;
	
	/** The manager's current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Non-arg ctor, as required for programmatic creation of a new service. The "super()" ctor
	 * arg is just used as the service's thread name for debugging purposes.
	 */ 
	public Audio283089_PlaylistManager() {
		super("Audio283089_PlaylistManager");
	}
	
	/**
	 * Returns the current playlist (if any).
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist data from the file whose name/path is specified 
	 * and returns the result.
	 * 
	 * @param fileName the name/path of the file to be loaded
	 * @param maxAgeMilliseconds the maximum age (in milliseconds) of a playlist file we'll allow to be loaded. 
	 * Older files will not be loaded. Pass zero to allow files of any age to be loaded.
	 * 
	 * @return the loaded playlist if successful; otherwise null
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy, which run on the main
		// thread while this runs on the worker thread, can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load returns null and leaves the status unchanged, so it
				// stays LOADING when called from the LOAD command.
				if ((! playlistLoader.isCancelled()) && (! playlistLoader.isFailed())) {
					long age = (now - playlistLoader.timestamp);
					// Zero or less accepts any age. A timestamp later than now gives a negative
					// age, which counts as STALE. For example, now 1,000,000 and a timestamp of
					// 900,000 give an age of 100,000, which is fresh under the default 86,400,000.
					if ((maxAgeMilliseconds <= 0) || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist file was found, but was too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e2) {
				// This must stay before the IOException catch because FileNotFoundException is a
				// subclass of it; in the other order this branch would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Retrieves this service's current status from the Preferences file.
	 * (This method is static so callers can get the current status without necessarily
	 * having to "bind" to the service.)
	 * 
	 * @param ctx context in which the Preferences are being read
	 * @return the current status
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		// UNKNOWN is returned when nothing has been written yet. The preference file name must
		// match the one used in setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final String name = PlaylistStatus.UNKNOWN.name(); // default status name if not found
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, name));
			}
		}
		return status;
	}
	
	/**
	 * Sets the current, global playlist.
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Writes the specified playlist out to the specified file.
	 * 
	 * @param playlist the playlist
	 * @param fileName name of the file to write it to
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null or empty name, or no playlist, is reported as ERROR_SAVING without touching any
		// file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null /*playlistId*/);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null /*playlistId*/);
				}
			}
		}
	}
	
	/** 
	 * Updates the manager's current persistent status.
	 * 
	 * @param status is the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Both the field and the stored preference are updated. broadcastError reads the field, so
		// every error path must call this first.
		this.status = status;
		// Update the manager's current status in the Preferences:
		final SharedPreferences prefs = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so the static readers see the new status as soon
				// as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the given status and identifiers to all listeners (i.e., the list of registered
	 * BroadcastReceivers set up to listen for intent actions that have the CATEGORY_DEFAULT category).
	 * 
	 * @param fileName filename to be included in the broadcast 
	 * @param playlistId playlist ID to be included in the broadcast
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		// Extras are added only when present, so receivers see a missing extra rather than a null
		// one.
		if (fileName != null) {
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Examines the specified Context's SharedPreferences' "status" element to
	 * determine whether the Audio283089_PlaylistManager is currently or recently expanding a playlist.
	 * 
	 * @param ctx context in which the Preferences are being read
	 * @return whether the manager is currently or recently expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		boolean result = false;
		// The stored status outlives the service, so a true result can describe work that has
		// already ended.
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Examines the specified Context's SharedPreferences' "status" element to
	 * determine whether the PlaylistManager is currently or recently loading or expanding a playlist.
	 * 
	 * @param ctx context in which the Preferences are being read
	 * @return whether the manager is currently or recently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		boolean result = false;
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
	    	result = true;
		}
		return result;
	}
	
	/**
	 * Examines the specified Context's SharedPreferences' "status" element to
	 * determine whether the PlaylistManager is currently or recently saving or expanding a playlist.
	 * 
	 * @param ctx context in which the Preferences are being read
	 * @return whether the manager is currently or recently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
	    	result = true;
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is deliberately left running. Only loading and expansion are
		// cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading (if it's in progress).  If we're saving the playlist, we don't cancel it:
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expansion (if it's in progress):
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Inherited Javadocs:
	// Here's where we get notified when a new command is issued via an Intent to the service:
	@Override
	protected void onHandleIntent(final Intent commandIntent) {
		if (commandIntent != null) {
			//
			// Get command:
			//
			final String commandName = commandIntent.getAction();
			// Commands are handled one at a time, in arrival order, on the worker thread. CANCEL
			// is therefore acted on in onStartCommand instead, where it takes effect before the
			// queued work finishes.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.LOAD".equals(commandName)) {
				setStatus(PlaylistStatus.LOADING);
				// Reload playlist file, reset current one, set this service's current status:
				final String fileName = commandIntent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = commandIntent.getLongExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked before the result, because a cancelled load also
					// returns null and must not be reported as NOT_LOADED.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Tell the world we've stopped doing what we were doing (in this case, loading):
						broadcastError(fileName, null /*playlistId*/);
					} else if (loadedPlaylist != null) {
						// Works - store it as the current playlist:
						if (loadedPlaylist != null) {
							final Intent intent = new Intent();
							intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Hang on to this freshly-loaded playlist as this service's "current" one:
							currentPlaylist = loadedPlaylist;
							// Include the playlist's file-name:
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intent);
						}
					} else {
						final Intent intent = new Intent();
						intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// send along the specific error
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
						// Also including the offending filename:
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null /*playlistId*/);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.EXPAND".equals(commandName)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current (base-level) playlist and expand it (and save it to file if that was specified):
				boolean savePlaylistAfterExpanding = false;
				Playlist regularPlaylist = null;
				if (currentPlaylist != null) {
					// Expansion always starts from whatever playlist is current, so a LOAD must
					// have succeeded earlier in this process.
					regularPlaylist = currentPlaylist;
					// The caller passes us the R.array.* ID's of the resources that make up 
					// the playlist:
					final int filesArrayResID = commandIntent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResID = commandIntent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsArrayResID = commandIntent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResID = commandIntent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistIntoFileName = commandIntent.getStringExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					savePlaylistAfterExpanding = ((!"".equals(savePlaylistIntoFileName)) &&
					        commandIntent.getBooleanExtra(
					        		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Tell the world we've stopped doing what we were doing (in this case, expanding):
						broadcastError(null /*fileName*/, regularPlaylist.id);
						return;
					} else {
						if (regularPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(regularPlaylist.id, 
										regularPlaylist.name);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesArrayResID);
									final String[] titles = res.getStringArray(titlesArrayResID);
									final String[] descriptions = res.getStringArray(descsArrayResID);
									final String[] trackTypes = res.getStringArray(trackTypesArrayResID);
									// Owner, source, summary and extras are copied from the base
									// playlist so the expanded one keeps them.
									final Playlist.PlaylistExpander expander = playlistExpander;
									expander.className = regularPlaylist.className;
									expander.source = regularPlaylist.source;
									expander.description = regularPlaylist.description;
									expander.extra = regularPlaylist.extra;
									expandedPlaylist = expander
									    .expand(files, titles, descriptions, trackTypes)
									    .build();
								}
							}
						}
					}
					// The cancel check comes first, so an expansion cancelled midway is reported
					// as CANCELLED_EXPANDING rather than as a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Tell the world we've stopped doing what we were doing (in this case, expanding):
						broadcastError(null /*fileName*/, regularPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent intent = new Intent();
							intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Hang on to this expanded playlist as this service's "current" one:
							currentPlaylist = expandedPlaylist;
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(intent);
						}
						// Saving happens only after the EXPANDED broadcast, and its status
						// replaces EXPANDED.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistIntoFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Tell the world that we've failed to do what we were supposed to do:
						broadcastError(null /*fileName*/, regularPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Tell the world that we've failed to do what we were supposed to do:
					broadcastError(null /*fileName*/, null /*playlistId*/);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.SAVE".equals(commandName)) {
				// SAVING is set before the call, so onDestroy leaves the loader alone for the
				// whole save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, commandIntent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.CANCEL".equals(commandName)) {
				// "cancel" is handled in onStartCommand, so it's ignored here
			}
		}
	}
	
	/**
	 * Called with the payload of something's call to "startService(intent)". We can tell from
	 * the intent what this service is supposed to do (load the current playlist, save it, etc.)
	 */
	@Override
	public int onStartCommand (final Intent startIntent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, before it is queued for
		// onHandleIntent.
		final String commandName = startIntent == null ? null : startIntent.getAction();
		if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.CANCEL".equals(commandName)) {
			// Set this so we'll know to stop doing what we're currently doing (regardless of whether
			// it's loading or expanding):
			cancelled = true;
			// If there's a "cancellable" loader operating, tell it to "cancel":
		    if (playlistLoader != null) {
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    // If there's a "cancellable" expander operating, tell it to "cancel":
		    if (playlistExpander != null) {
		        playlistExpander.cancel();
		    }
		    // The thread that's loading or expanding the current playlist will catch the cancelled 
		    // state and abort whatever it's doing.
		    // Now, get rid of the service, because we're done here!
		    stopSelf();
		}
		// The super call queues the intent for onHandleIntent. CANCEL is queued too and then
		// ignored there.
		return super.onStartCommand(startIntent, flags, startId);
	}
	
	/**
	 * Name of the string SharedPreference for the current playlist manager status.
	 */
	private static final String STATUS_PREF = "STATUS";
}
