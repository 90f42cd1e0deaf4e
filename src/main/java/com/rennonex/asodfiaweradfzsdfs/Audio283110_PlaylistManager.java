/*
 * An IntentService that loads, expands, saves and cancels a playlist, choosing the work by intent
 * action. onHandleIntent runs LOAD, EXPAND and SAVE one intent at a time on a worker thread, while
 * onStartCommand catches CANCEL on the main thread before the intent is queued, so it can flag the
 * task already running. Each status change is kept in a volatile field and written to
 * SharedPreferences, so the static isExpanding-style helpers can read it from other components.
 * The loaded or expanded playlist sits in a static field that EXPAND and SAVE both work on, and
 * every outcome is announced by broadcast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283110_PlaylistManager extends IntentService {
	
	/**
	 * Action strings pick the branch in onHandleIntent, extra keys carry arguments in and results
	 * out, and the broadcast actions report outcomes; every broadcast sent here adds
	 * Intent.CATEGORY_DEFAULT.
	 */
	public static final String
		PLAYLIST_MANAGER_ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.LOAD",
		PLAYLIST_MANAGER_ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.SAVE",
		PLAYLIST_MANAGER_ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.EXPAND",
		PLAYLIST_MANAGER_ACTION_CANCEL ="com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.CANCEL",
		
		EXTRA_RESID_FILES ="com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_RESID_TITLES ="com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_RESID_DESCRIPTIONS ="com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_RESID_TRACK_TYPES ="com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
		
		BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it is the default max age for
	 * LOAD when no age extra is given.
	 */
	public static final int MAX_AGE_MS_DAY = 1000 * 60 * 60 * 24;
	
	public static final String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onDestroy and onStartCommand read or write these on the main thread while
	 * the worker thread also uses them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storageTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio283110_PlaylistManager() {
		super(Audio283110_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the stored
	 * timestamp is recent enough; otherwise it returns null. If the loader stops without throwing,
	 * it also returns null and leaves the status untouched. A maxAgeMillis of zero or less turns
	 * off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storageTask = new Playlist.PlaylistLoader();
		if (storageTask != null) {
			try {
				// The time is read before load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				storageTask.load(this, filename);
				if (!storageTask.isCancelled() && !storageTask.isFailed()) {
					long age = now - storageTask.timestamp;
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives
					// an age over the limit, so STALE. A timestamp in the future (negative age)
					// counts as stale too.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storageTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; an IOException from save ends up at the same place.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storageTask = new Playlist.PlaylistLoader(playlist);
			if (storageTask == null) {
				return;
			}
			try {
				storageTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error path below from running after a successful save.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then commit() writes synchronously, so a getStoredStatus call right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name so receivers can tell which stage failed;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These read the stored status, not the field, so any component with a ContextWrapper can ask
	 * without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A storage task is only marked cancelled when no save is under way, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && storageTask != null) {
			if (storageTask.isPending() || storageTask.isRunning()) {
				storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the max age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MS_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist storedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so even a playlist that loaded is
					// dropped once a cancel has arrived.
					if (cancelled || (storageTask != null && storageTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (storedPlaylist != null) {
						if (storedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = storedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader stopped without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				// Expansion builds on the current playlist, so it has to be present.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String expandedPlaylistId = currentPlaylist.id;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids have to be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_RESID_FILES, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_RESID_TITLES, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_RESID_DESCRIPTIONS, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_RESID_TRACK_TYPES, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						( (!"".equals(filename) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
						);
					
					Playlist expandedPlaylist = null;
					// A cancel that came earlier stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null){
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current id and name, and the lines below copy
							// title, description, author and artwork so the built playlist keeps
							// them.
							expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expandTask != null) {
								final String [] files = resources.getStringArray(filesResId);
								final String [] titles = resources.getStringArray(titlesResId);
								final String [] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.title = currentPlaylist.title;
								expandTask.description = currentPlaylist.description;
								expandTask.author = currentPlaylist.author;
								expandTask.artwork = currentPlaylist.artwork;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expandTask can be cancelled from onStartCommand or onDestroy while expand
					// runs on this thread.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast that announces
							// the expanded id.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When its arguments are valid, savePlaylist sets SAVING again itself; otherwise
				// the status goes from SAVING to ERROR_SAVING.
				savePlaylist(Audio283110_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storageTask != null) {
					storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
