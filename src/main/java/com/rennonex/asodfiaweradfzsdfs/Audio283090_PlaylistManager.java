/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest result in the static currentPlaylist. Each step records its progress as a
 * PlaylistStatus, both in the status field and under "STATUS" in private SharedPreferences, so
 * readStatus and the isX helpers can query it from other components. Results go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the
 * status name. EXPAND and SAVE work on currentPlaylist, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is handled in onStartCommand, which sets a flag and cancels the active loader or
 * expander for the worker's later checks.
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

public class Audio283090_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every service instance and by the static accessors; only LOAD, a
	 * successful EXPAND and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * may be using these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand, and it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio283090_PlaylistManager() {
		super("Audio283090_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio283090_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; cancellation, loader failure,
	 * staleness, a missing file or an IO error all give null. Example: with maxAge 86,400,000 and
	 * a file saved 25 hours ago, age is 90,000,000, so the status becomes STALE and the result is
	 * null. A maxAge of 0 or less turns off the age check, and a negative age (timestamp in the
	 * future) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return null;
		}

		try {
			// Taken before loading, so the time spent reading the file does not add to the age.
			long now = System.currentTimeMillis();

			fileStore.load(this, filename);

			// The status is left as LOADING here; onHandleIntent's cancellation check decides what
			// to report.
			if (fileStore.isCancelled() || fileStore.isFailed()) {
				return null;
			}

			long age = now - fileStore.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status and falls back to UNKNOWN when none is stored; valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs
							.getString(
									"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio283090_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * write is done through a new loader, and PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from an earlier load, so CANCEL and onDestroy act on this save.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}

		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast
					.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast
					.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
							filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first so that broadcasts built right after this call carry the new
	 * name. commit() writes synchronously, so readStatus sees the value as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			broadcast
					.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcast
					.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These read the persisted status rather than the field, so they work from any context without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; a running or pending load is marked CANCELLED, and
		// a running expander is cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAge = intent
						.getLongExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load returns because a CANCEL can arrive on the main thread
				// while loading runs.
				if (cancelled || (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// when the loader reported failure.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
									status.name());
					broadcast
							.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast
							.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcast);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once into a local, so a later change to currentPlaylist does not affect
				// this expansion.
				Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String inPlaylistId = inPlaylist.id;

				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for id 0, so callers must supply all four.
				final int fileNamesResId = intent
						.getIntExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int tracksResId = intent
						.getIntExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int shoutcastGenresResId = intent
						.getIntExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				final String filename = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");

				// A null filename passes the empty check, so a requested save then ends in
				// ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					return;
				} else if (inPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								inPlaylist.id, inPlaylist.name);
						if (expander != null) {
							String[] fileNames = res
									.getStringArray(fileNamesResId);
							String[] tracks = res.getStringArray(tracksResId);
							String[] shoutcastGenres = res
									.getStringArray(shoutcastGenresResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Copies the input's position, duration, current index and folder onto
							// the expander before expand() runs.
							expander.position = inPlaylist.position;
							expander.duration = inPlaylist.duration;
							expander.currentTrack = inPlaylist.getCurrentIndex();
							expander.folder = inPlaylist.folder;
							playlist = expander
									.expand(fileNames, tracks, shoutcastGenres,
											trackTypes).build();
						}
					}
				}

				// Catches a CANCEL that arrived during expansion, before any result is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inPlaylistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
				}

				// currentPlaylist is replaced only after a successful expansion, and
				// PLAYLIST_EXPANDED is sent before any chained save.
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast
							.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					sendBroadcast(broadcast);
				}

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist has been
				// loaded.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL, which is a
		// no-op there.
		return super.onStartCommand(intent, flags, startId);
	}
}
