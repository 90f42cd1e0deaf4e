/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled in turn on one worker thread, while CANCEL is acted on at once in
 * onStartCommand on the main thread. Progress is kept as a PlaylistStatus that is both held in a
 * field and written to private SharedPreferences, which lets other components poll it through the
 * static helpers without binding to the service. Results pass through the static current playlist
 * and through broadcasts: loaded, not loaded, expanded, saved or error, keyed by filename or
 * playlist id. EXPAND and SAVE both work on the current playlist, so a LOAD or an earlier
 * expansion must have set it first.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283099_PlaylistManager extends IntentService {

	/**
	 * The loader for the running load or save; it is replaced on each call to loadPlaylist or
	 * savePlaylist. It is volatile because the main thread marks it cancelled while the worker
	 * thread uses it.
	 */
	private volatile PlaylistLoader storage;

	private volatile PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker. Nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus. onDestroy and broadcastError read
	 * this copy, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by the service and its callers. EXPAND and SAVE read it, and a successful load or
	 * expansion replaces it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component's context. It returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Updates the field first and then commits synchronously. This means a status read from
	 * another component straight after this call already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each of these predicates reads the persisted status once and compares it with a fixed set of
	 * states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Audio283099_PlaylistManager() {
		super("Audio283099_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the queued intent reaches onHandleIntent, so a CANCEL takes
	 * effect while a LOAD or EXPAND is still in progress. It marks the live loader and expander as
	 * cancelled and then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is cancelled. The
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// maximum age defaults to one day
				long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist returns null when the stored playlist is stale, missing or
					// failed. In that case the status it set, such as STALE, is sent with
					// PLAYLIST_NOT_LOADED.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. Any cancel flag wins over a
					// playlist that was actually loaded, so that playlist is then dropped.
					if (cancelled
							|| (storage != null && storage.isCancelled() || (expander != null && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast is sent, so
								// receivers can read it with getCurrentPlaylist.
								currentPlaylist = playlist;
								bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bintent);
							}
						} else {
							Intent bintent = new Intent();
							bintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bintent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist preExpandPlaylist = currentPlaylist;
				if (preExpandPlaylist != null) {
					Playlist playlist = null;
					// The original id is kept so that error broadcasts name the playlist the
					// caller asked to expand.
					String preExpandPlaylistId = preExpandPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource. If an extra
					// is missing, getStringArray throws Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist rejects it later and
					// reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent
							.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandPlaylist.id);
						return;
					} else {
						if (preExpandPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(
										preExpandPlaylist.id,
										preExpandPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descResId);
									String[] trackTypes = res
											.getStringArray(typesResId);
									// Metadata is copied from the current playlist so that the
									// expanded playlist keeps its title, author, description and
									// artwork.
									expander.title = preExpandPlaylist.title;
									expander.author = preExpandPlaylist.author;
									expander.description = preExpandPlaylist.description;
									expander.artwork = preExpandPlaylist.artwork;
									playlist = expander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during expand() is seen here, after the build, and the
					// built playlist is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								preExpandPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(bintent);
							}
							// The save runs only after the EXPANDED broadcast, so receivers get
							// two broadcasts, and the status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
									preExpandPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// The current time is taken before load, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// A maxAge of 0 or less turns the check off. A future timestamp, which gives a
					// negative age, counts as stale. Example: with the default 86400000 and a
					// timestamp 25 hours old, the age is 90000000, which is greater, so the status
					// becomes STALE and null is returned.
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see the save, while the SAVING status keeps it
			// from being cancelled.
			storage = new PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bintent = new Intent();
					bintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bintent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for invalid arguments and for a failed save alike. A successful save returns
		// earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the status current at the time of the call, and adds the filename and id only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bintent = new Intent();
		bintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			bintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(bintent);
	}
	
}
