package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step commits its status to shared preferences, so other components can query it through the
 * static helpers. CANCEL is acted on in onStartCommand instead.
 */
public class Audio283101_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance while the process lives. LOAD and
	 * EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio283101_PlaylistManager() {
		super("Audio283101_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads a playlist file into memory and parses its content.
	 *
	 * @param	filename         	the file to read and parse
	 * @param	maxAgeMillisecs		the maximum age of the playlist before it is
	 *								reloaded.  optionally set to <= 0 for no reloads.
	 * @return			        	the playlist contained in the specified file,
	 *                        		or null if it fails to load or if the playlist
	 *                          	is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field, not a local, so a CANCEL or onDestroy can mark this loader cancelled
		// mid-load.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				//remember the current time
				long timestamp = System.currentTimeMillis();
				//read the playlist
				storage.load(this, filename);
				//abort if loading failed or was cancelled
				if ((!storage.isCancelled()) && (!storage.isFailed())) {
					//or if the playlist is too old
					long age = timestamp - storage.timestamp;
					// Age is measured from the time taken before loading. A negative age (file
					// stamped in the future) counts as stale. With the default maximum of
					// 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms and is
					// rejected. A maximum of zero or less skips the check.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						//or use the loaded playlist
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// If the loader was cancelled or failed without throwing, null is returned and the status
		// stays as the caller set it.
		return playlist;
	}

	/**
	 * Returns the state of the PlaylistManager stored as a shared preference
	 * in the application context.
	 *
	 * @return the status of the PlaylistManager service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This name and the "STATUS" key must match setStatus. Enum.valueOf throws
		// IllegalArgumentException for a name that is not a PlaylistStatus constant, so renaming a
		// constant breaks values already saved.
		SharedPreferences preferences = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			status = Enum.valueOf(PlaylistStatus.class, preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Saves a Playlist to the specified file.
	 *
	 * @param playlist the Playlist to save
	 * @param filename the file to save the Playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the field, so onDestroy sees this loader and leaves it alone while the
				// status is SAVING.
				storage = new Playlist.PlaylistLoader(playlist);
				if (storage != null) try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//report save complete to the application
					Intent intent = new Intent();
					if (intent != null) {
						intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
					// Only a completed save returns here. A null playlist, a null or empty
					// filename, or an IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		//report save error to the application
		broadcastError(filename, null);
	}

	/**
	 * Sets and commits the state of the PlaylistManager service
	 *
	 * @param value the new state to assign
	 */
	private void setStatus(PlaylistStatus value) {
		//set the new status
		status = value;
		//commit the changed value
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so getStatus sees the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error report to the application
	 *
	 * @param filename   the file being loaded, expanded, or saved
     * @param playlistId the id of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		if (intent != null) {
			intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
			}
            if (playlistId != null) {
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
			sendBroadcast(intent);
		}
	}

	/**
	 * These helpers read the committed status, which stays in preferences after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled; the expander check below still runs.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && ((storage.isPending()) || (storage.isRunning())))  {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//load a playlist from the specified file
				final String filename = intent.getStringExtra(
					"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
					"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					//load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is discarded.
					if ((cancelled) || ((storage != null) && (storage.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
						//if cancelled by the user, or if the loading
						//or expanding threads were cancelled in the
						//middle of loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//broadcast the load to the application
						Intent loadBroadcast = null;
						if (playlist != null) {
							loadBroadcast = new Intent();
							if (loadBroadcast != null) {
								loadBroadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								//keep the loaded playlist
								currentPlaylist = playlist;
								loadBroadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							}
						}
						if (loadBroadcast != null) {
							sendBroadcast(loadBroadcast);
						}
					} else {
						//broadcast the load failure to the application
						Intent loadFailedBroadcast = null;
						loadFailedBroadcast = new Intent();
						if (loadFailedBroadcast != null) {
							loadFailedBroadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadFailedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							loadFailedBroadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							loadFailedBroadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						}
						if (loadFailedBroadcast != null) {
							//report to the application that the load failed
							sendBroadcast(loadFailedBroadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//expand the current playlist with info from resources
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist completePlaylist = null;

                    final String expandPlaylistId = playlist.id;

					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id.
					final int filesResourceId = intent.getIntExtra(
					    "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra(
					    "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not "", so it passes this test; savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(saveFilename)) && (intent.getBooleanExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							//expand the playlist using info read from resources
							expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								completePlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as cancelled even if it produced a
					// playlist.
					if ((expander != null) && (expander.isCancelled())) {
						//if cancelled by the user, or if the expansion
						//thread was cancelled in the middle of expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
					} else if (completePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						//broadcast the playlist expansion to the application
						Intent expandBroadcast = null;
						if (completePlaylist != null) {
							expandBroadcast = new Intent();
							if (expandBroadcast != null) {
								expandBroadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								//keep the expanded playlist
								currentPlaylist = completePlaylist;
								expandBroadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", completePlaylist.id);
							}
						}
						if (expandBroadcast != null) {
							sendBroadcast(expandBroadcast);
							// Saving only after the broadcast means PLAYLIST_EXPANDED is sent
							// before PLAYLIST_SAVED. The status moves from EXPANDED to SAVING and
							// then to SAVED.
							if (saveAfterExpanding) {
								savePlaylist(completePlaylist, saveFilename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
				} else {
					// Nothing has been loaded yet, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// currentPlaylist is null until a LOAD or EXPAND succeeds, and a null playlist
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.action.CANCEL".equals(action)) {
				//let this go fall through to onDestroy()
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283101.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
