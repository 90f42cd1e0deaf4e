/*
 * An IntentService that loads a saved playlist from a file, expands the in-memory playlist with
 * track data from string-array resources, and saves it back, reporting each outcome by broadcast.
 * Load, expand and save intents run one at a time on the IntentService worker thread through
 * onHandleIntent. Cancel intents are acted on in onStartCommand on the main thread, which is why
 * loader, expander, status and cancelled are volatile. The current playlist lives in a static
 * field that load and expand replace and getPlaylist and setPlaylist expose. Each setStatus call
 * also writes the status to shared preferences, so readStatus and the isX helpers can query it
 * without an instance.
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

public class Audio283014_PlaylistManager extends IntentService {

	/*
	 * Broadcast intent actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading was not cancelled but gave no playlist; EXTRA_STATUS tells why, such as
	 * STALE or NOT_FOUND, or LOADING if the loader reported failure.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS and, where known, the filename or playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.broadcast.ERROR";

	/*
	 * Intent actions
	 */
	public static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand, before the intent reaches the worker queue.
	 */
	public static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager.action.CANCEL";

	/*
	 * Intent extras
	 */
	public static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A long; if absent, one day is used, and a non-positive value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Skipped only when the filename extra is exactly the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Response extras
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist playlist;

	/**
	 * UNKNOWN until the first setStatus call; broadcasts report this in-memory copy.
	 */
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and never reset on this instance, so load and expand intents handled
	 * after it also report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio283014_PlaylistManager() {
		super("Audio283014_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the save is
	 * young enough; otherwise null. Cancelled or failed loads leave the status at LOADING. Example
	 * with the one-day default of 86400000: saved two hours ago, diff 7200000, gives FRESH; saved
	 * 25 hours ago gives STALE; a timestamp in the future makes diff negative and gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxDiffMillis) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load runs, so the age is measured from the start of loading.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long diffMillis = nowMillis - loader.timestamp;
						// a non-positive maximum age means the saved playlist never expires
						if (maxDiffMillis <= 0
								|| (diffMillis >= 0 && diffMillis <= maxDiffMillis)) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status from any context. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not one of the constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service
				.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		Audio283014_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast; the return after a successful broadcast keeps that tail from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while status is SAVING, which onDestroy checks before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					/*------------------------- PLAYLIST_SAVED broadcast ------------------------*/
					setStatus(PlaylistStatus.SAVED);
					Intent intnt = new Intent();
					intnt.setAction(BROADCAST_PLAYLIST_SAVED);
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
					intnt.putExtra(
							Audio283014_PlaylistManager.EXTRA_FILENAME,
							filename);     
					sendBroadcast(intnt);
					/*------------------------------------------------------*/

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the persisted status is current as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283014.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Uses the status field for EXTRA_STATUS, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		    /*------------------------- ERROR broadcast ------------------------*/
			Intent intnt = new Intent();
			intnt.setAction(BROADCAST_ERROR);
			intnt.addCategory(Intent.CATEGORY_DEFAULT);
			intnt.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intnt.putExtra(
						Audio283014_PlaylistManager.EXTRA_FILENAME,
						filename);                  
			}
			if (playlistId != null) {
				intnt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(intnt);
			/*---------------------------------------------------------------------*/
	}

	/**
	 * These queries read the persisted value, so they return the last status even after the
	 * service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return (readStatus(service) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the save can finish; the expander is cancelled
		// whatever the status.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxTimeDiffMillis = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename,
							maxTimeDiffMillis);
					// Cancellation is checked after loading, so a cancel flag or a cancelled
					// loader or expander discards even a loaded playlist and reports
					// CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								/*------------------------------ PLAYLIST_LOADED ------------------------------*/
								Intent intnt = new Intent();
								intnt
										.setAction(Audio283014_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								intnt
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on this success path.
								playlist = result;							        
								intnt
										.putExtra(
												EXTRA_FILENAME,
												filename);                  
								sendBroadcast(intnt);
								/*---------------------------------------------------------------------------*/
							}
						} else {
							/*------------------------------ PLAYLIST_NOT_LOADED ------------------------------*/
							Intent intnt = new Intent();  
							intnt.setAction(Audio283014_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							intnt.putExtra(
									Audio283014_PlaylistManager.EXTRA_STATUS,
									status.name());                  
							intnt.putExtra(
									Audio283014_PlaylistManager.EXTRA_FILENAME,
									filename);                  
							sendBroadcast(intnt);
							/*------------------------------------------------------------------------*/
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Copied to a local so a concurrent setPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist unexpandedPlaylist = playlist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// All four ids must name string-array resources, since getStringArray is
					// called on each with no check.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Unlike loading, a prior cancel is checked before any work and returns
					// without building an expander.
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(
												descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(typesResId);
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								// The expander keeps the source playlist's id, title, description,
								// category, author and artwork, and only the tracks come from the
								// resource arrays.
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over a built result, which is then discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							/*------------------------------ PLAYLIST_EXPANDED ------------------------------*/
							Intent intnt = new Intent();
							intnt
									.setAction(Audio283014_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intnt
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = result;							        
							intnt
									.putExtra(
											Audio283014_PlaylistManager.EXTRA_PLAYLIST_ID,
											result.id);      
							sendBroadcast(intnt);
							/*---------------------------------------------------------------------------*/
						}
						// The save follows the broadcast, so listeners get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and saves the shared static playlist,
				// which may be null.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
