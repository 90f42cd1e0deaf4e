/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in a static current playlist shared across the process. Each handled intent records its
 * progress as a PlaylistStatus, both in a volatile field and in shared preferences, so the static
 * helpers can query status from any context. Loading reads a saved file through a PlaylistLoader
 * and accepts it only if it is young enough. Expanding rebuilds the current playlist from four
 * string-array resources and can save it afterwards, while saving writes the current playlist.
 * Outcomes go out as broadcasts carrying a file name, playlist id or status name, and a cancel
 * intent is caught in onStartCommand, ahead of the queue.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283086_PlaylistManager extends IntentService {
	/**
	 * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Held in a field so a cancel intent or onDestroy can stop an expansion that is still running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private final static String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	private final static String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.CANCEL";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.ERROR";
	private final static String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Replaced by successful load and expand intents and readable or settable by other callers
	 * through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come only from setState as
	 * enum names, so valueOf can map them back.
	 */
	static PlaylistStatus loadState(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Reads the persisted status, which outlives the service, so it reports the last state any
	 * instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = loadState(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return loadState(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = loadState(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * In-memory copy of the last status; broadcasts read its name for the status extra.
	 */
	private volatile PlaylistStatus state;
	/**
	 * Once set by a cancel intent it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio283086_PlaylistManager() {
		super("Audio283086_PlaylistManager");
		
		state = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs queued intents one at a time, so a
		// cancel queued behind a long load would only be seen after it finished. The intent still
		// reaches super and is queued, but onHandleIntent has no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (storage != null) {
				// The loader is cancelled by writing its state field directly.
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String savedPlaylistFile = null;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setState(PlaylistStatus.LOADING);
				
				savedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				
				// A null or empty file name fails at once; the file-name extra is added only when
				// the name is not null.
				if (savedPlaylistFile == null || "".equals(savedPlaylistFile)) {
					setState(PlaylistStatus.ERROR_LOADING);
					broadcastError(savedPlaylistFile, null);
				} else {
					playlist = loadPlaylist(savedPlaylistFile, maxAgeMillis);
					
					// Cancellation is checked after the load returns and also catches an expander
					// left cancelled by an earlier expand.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setState(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(savedPlaylistFile, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, state.name());
						broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFile);
						sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The state stays FRESH, as set by loadPlaylist.
						currentPlaylist = playlist;
						
						broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFile);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setState(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a later setCurrentPlaylist call does not change the
				// playlist being expanded.
				final Playlist playlist = currentPlaylist;
				String currentPlaylistID = null;
				
				if (playlist != null) {
					currentPlaylistID = playlist.id;
				}
				
				if (playlist != null) {
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					savedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty name; a null name passes this test
					// but then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedPlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources resources = getResources();
					
					Playlist expandedPlaylist = null;
					
					// A cancel seen before expansion reports and returns without creating an
					// expander.
					if (cancelled) {
						setState(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
						return;
					} else if (playlist != null && resources != null) {
						// The metadata copied below carries over to the rebuilt playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (expander != null) {
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.type = playlist.type;
							expander.category = playlist.category;
							
							// The arrays are passed in the order files, titles, descriptions and
							// track types.
							expandedPlaylist = expander.expand(resources.getStringArray(filesResID), resources.getStringArray(titlesResID), resources.getStringArray(descriptionsResID), resources.getStringArray(trackTypesResID)).build();
						}
					}
					
					// Cancellation is tested before the result, so a cancelled expansion is
					// reported as such even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setState(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (expandedPlaylist != null) {
						setState(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, moving the state on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savedPlaylistFile);
						}
					} else {
						setState(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					// No current playlist to expand, so the error carries no playlist id.
					setState(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setState(PlaylistStatus.SAVING);
				
				savedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current when this intent runs; a null playlist ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, savedPlaylistFile);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a pending or running load is cancelled.
		if (state != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so loadState sees the new status before any broadcast that
	 * follows.
	 */
	private void setState(PlaylistStatus status) {
		state = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the current state, so callers set the state first.
	 */
	private void broadcastError(String savedPlaylistFile, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, state.name());
		
		if (savedPlaylistFile != null) {
			broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFile);
		}
		
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns null for a missing, stale, failed or cancelled load, leaving the reason in the
	 * state.
	 */
	private Playlist loadPlaylist(String savedPlaylistFile, long maxAgeMillis) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				// Taken before loading, so age is measured from when the load began.
				long currentMillis = System.currentTimeMillis();
				
				storage.load(this, savedPlaylistFile);
				
				if (!storage.isCancelled() && !storage.isFailed()) {
					// For example, with the default 86400000 ms limit, a timestamp 90000000 ms old
					// gives STALE. A timestamp in the future makes the difference negative and
					// also gives STALE unless the limit is non-positive.
					final long timeSinceFileModifiedMillis = currentMillis - storage.timestamp;
					
					// A non-positive maximum age accepts the saved playlist regardless of its age
					if (maxAgeMillis <= 0 || (timeSinceFileModifiedMillis >= 0 && timeSinceFileModifiedMillis <= maxAgeMillis)) {
						playlist = storage.getPlaylist(this);
						
						setState(PlaylistStatus.FRESH);
					} else {
						setState(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setState(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setState(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String savedPlaylistFile) {
		if (playlist == null || savedPlaylistFile == null || "".equals(savedPlaylistFile)) {
			setState(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedPlaylistFile, null);
		} else {
			// Also set when saving after an expand, so onDestroy will not cancel the loader during
			// the write.
			setState(PlaylistStatus.SAVING);
			
			// Replaces any loader left from an earlier load with one wrapping the playlist to
			// write.
			storage = new Playlist.PlaylistLoader(playlist);
			
			if (storage == null) {
				return;
			} else {
				try {
					storage.save(this, savedPlaylistFile);
					
					// Reached only if save did not throw.
					setState(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFile);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					
					setState(PlaylistStatus.ERROR_SAVING);
					broadcastError(savedPlaylistFile, null);
				}
			}
		}
	}
}
