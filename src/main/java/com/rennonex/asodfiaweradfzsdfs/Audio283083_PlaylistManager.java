/*
 * An Android IntentService that loads a playlist from a named file, expands the current in-memory
 * playlist from four string-array resources, and saves a playlist to a file, each chosen by the
 * intent action in onHandleIntent on the service's worker thread. Results go out as
 * default-category broadcasts: loaded, not loaded, expanded, saved, or a general error that
 * carries the status name. Every state change goes through setStatus, which writes both a volatile
 * field and private shared preferences, so static helpers such as isLoading can read it from other
 * components. The loaded or expanded playlist sits in a static field shared by all instances, and
 * CANCEL intents are acted on in onStartCommand on the main thread.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, playlist saving and playlist expansion.
 */
public class Audio283083_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value given to setStatus and is sent as the STATUS extra of error and
	 * not-loaded broadcasts; volatile because the main thread and the worker thread both touch it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand; nothing here clears it, so after a cancel every
	 * later load or expand on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last loaded or expanded playlist; EXPAND takes it as input and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio283083_PlaylistManager() {
		super("Audio283083_PlaylistManager");
	}

	// the status is kept in shared preferences so that other components can read it
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// With no stored key the result is UNKNOWN; stored values come only from setStatus as enum
		// names, so valueOf finds a matching constant.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs
			= caller.getSharedPreferences(
					"com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
									PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus playlistStatus = readStatus(caller);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus playlistStatus = readStatus(caller);
		// EXPANDING also counts as loading here.
		return (playlistStatus == PlaylistStatus.LOADING
						|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus playlistStatus = readStatus(caller);
		// EXPANDING also counts as saving, since an expansion can end in a save.
		return (playlistStatus == PlaylistStatus.SAVING
						|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker runs one queued intent
			// at a time, so a queued cancel could not reach the running job; setting the loader
			// state and calling cancel on the expander let the running load or expansion see it.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName
					= intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a file last modified 25 hours ago has an
				// age of 90000000 ms, so loadPlaylist marks it STALE and returns null.
				final long maxAgeMs
					= intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMs);

					// Cancellation is checked only after loadPlaylist returns; playlistExpander
					// may still be the one left by an earlier EXPAND on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null playlist leaves the status as STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader was cancelled or failed, and that name
						// goes in the broadcast so receivers can tell the cases apart.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The input is whatever the static field holds when this intent is handled; if it
				// is null the error broadcast carries no playlist id.
				final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null) {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;

					final String fileName;
					final boolean saveAfterExpanding;
					Playlist expandedPlaylist = null;

					// The four ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no resource, so callers
					// must supply all four.
					final int filesResId
						= intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId
						= intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId
						= intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId
						= intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					fileName
						= intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test; if saving is then requested,
					// savePlaylist rejects the null and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fileName)) /* && save after expanding requested a value of true, default false */
											&& intent.getBooleanExtra(
													"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the unexpanded playlist's metadata onto the expander so
								// build() can carry it into the result.
								playlistExpander.lastModified = unexpandedPlaylist.lastModified;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.name = unexpandedPlaylist.name;
								playlistExpander.source = unexpandedPlaylist.source;

								expandedPlaylist
									= playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander's own flag, set from onStartCommand or onDestroy, decides
					// whether the finished expansion counts as cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Runs after the expanded broadcast; savePlaylist then moves the
							// status from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName
					= intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; a null playlist or file name ends in
				// ERROR_SAVING through savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; the new loader is stored in the field
	 * so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long lastModified = playlistLoader.timestamp;
					// For example, now = 1000000 and timestamp = 900000 give an age of 100000 ms;
					// a timestamp later than now gives a negative age, which the check below
					// treats as stale.
					final long fileAge = now - lastModified;

					// a non-positive maximum age disables the age check
					if (maxFileAgeMillis > 0 && (fileAge < 0 || fileAge > maxFileAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ffe1) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file yields NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe1) {
				ioe1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reuses the playlistLoader field; while the status is SAVING, onDestroy leaves that loader
	 * alone. Any path that does not reach ok = true (a null playlist, a null or empty name, or an
	 * IOException) ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean ok = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);

				ok = true;
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs
			= getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager",
									MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously before returning, so a readStatus call made after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this.
		broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override public void onDestroy() {
		// don't interrupt saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
