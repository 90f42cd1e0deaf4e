/*
 * Runs long playlist operations (load, expand, save) one intent at a time on the IntentService
 * worker thread, and reports each result by a broadcast in the default category. Every step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static status checks can answer without a service instance. The static currentPlaylist is
 * set by a successful load or expand and is the input to expand and save. A cancel intent is acted
 * on in onStartCommand on the main thread, setting flags and loader or expander state that the
 * worker checks after each step.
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

/**
 *
 * This service performs operations on a playlist (load, expand, save).
 * These can be long-running so they are run asynchronously.
 *
 */
public class Audio283009_PlaylistManager extends IntentService
{

	private static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.SAVE";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000; used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final int DEFAULT_MAX_LOAD_DELAY_MILLISECS = 86400000; // 24 hours

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Key under which saveStatus writes the status name and readStatus reads it back; both must
	 * also use the same preferences file name.
	 */
	private static final String READ_STATUS_FAILED_PREFERENCE = "STATUS";
	/**
	 * Static, so it outlives a single intent and a single service instance within the process; a
	 * failed load or expand leaves the previous value in place.
	 */
	private static Playlist currentPlaylist;

	/**
	 *  The playlist file and the expander need to be accessible as instance data
	 *  so that a cancel request can terminate any running operations.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last persisted status; broadcastError and the not-loaded broadcast put its name
	 * into EXTRA_STATUS, so saveStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public Audio283009_PlaylistManager() {
		super("Audio283009_PlaylistManager");
		// Starting at UNKNOWN keeps status non-null, so status.name() in broadcastError cannot
		// fail before the first saveStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the most recently fetched playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file was read and is fresh; otherwise null, with STALE,
	 * NOT_FOUND or ERROR_LOADING saved, or the status left at LOADING when the loader reports
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxTime) {
		Playlist result = null;
		// Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Time is taken before load, so a slow read does not add to the file's age.
				long t = System.currentTimeMillis();
				long age = 0;
				playlistFile.load(this, fileName); // possible IOException
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					age = t - playlistFile.timestamp;
					// maxTime of zero or less disables the age check; a negative age (timestamp in
					// the future) counts as stale. Example: maxTime 86400000 and a file written 25
					// hours earlier gives age 90000000, so STALE and null.
					if (maxTime > 0 && (age < 0 || age > maxTime)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this); // possible IOException
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before the IOException handler because FileNotFoundException is a
				// subclass; a missing file gets NOT_FOUND rather than ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than an instance field, so any component can query it;
	 * UNKNOWN when nothing was stored yet, and a stored string that names no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(READ_STATUS_FAILED_PREFERENCE)) {
			result = PlaylistStatus.valueOf(
				prefs.getString(READ_STATUS_FAILED_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist or null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before the save begins so onDestroy leaves this loader alone.
		saveStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
        try {
			playlistFile.save(this, fileName); // possible IOException
			saveStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field first, then writes with commit, which returns only after the write, so
	 * readStatus elsewhere sees the new value straight away.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(READ_STATUS_FAILED_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status; file name and playlist id are added only when non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These three checks read only persisted status, so they reflect the last saveStatus made by
	 * any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; a load is, by setting the loader state
		// directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled on destroy whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before anything else so isLoadingOrExpanding is true for
				// the whole load.
				saveStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_DELAY_MILLISECS);

				// Paranoia: make sure fileName is not null or empty

				if (fileName == null || "".equals(fileName)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxTime);

					// A cancel request may have arrived while the file was being read.

					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// Overrides whatever status loadPlaylist saved, so receivers see the
						// cancel rather than the load outcome.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// tells receivers whether the file was stale, missing or unreadable.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static field so the expansion keeps one source
				// playlist throughout.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured now because playlist is replaced by the expansion result, which may
					// be null, before the error broadcasts need the id.
					String playlistId = playlist.id;
					// A missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes this test and
					// is then rejected by savePlaylist with ERROR_SAVING.
					boolean save = (!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Playlist temp = null;
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypeArray = res.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander so
								// the built playlist keeps it.
								expander.title = playlist.title;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								temp = expander.expand(files, titles, descriptions,
									trackTypeArray).build();
							}
						}
						// Null here when resources were unavailable, which leads to
						// ERROR_EXPANDING below.
						playlist = temp;
					}

					// The expander may have been cancelled while it was running.

					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is persisted before the broadcast; a requested save then moves
						// the status on to SAVING and SAVED or ERROR_SAVING.
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// If requested, save the playlist after expanding is complete.
						// savePlaylist posts its own broadcast messages, so failed saves
						// are not checked here.

						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * The super call still queues the cancel intent, which onHandleIntent ignores; stopSelf asks
	 * the system to stop the service, and onDestroy then cancels anything still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * This is called on the main thread, so a cancel request takes effect
		 * even while onHandleIntent is busy on the worker thread.
		 */
		if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				// loadPlaylist checks isCancelled after load returns, and onHandleIntent checks it
				// again before broadcasting the outcome.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
