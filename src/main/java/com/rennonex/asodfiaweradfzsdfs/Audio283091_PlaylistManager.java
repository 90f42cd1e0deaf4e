/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * one queued intent at a time and reporting each outcome by broadcast. Each step records a
 * PlaylistStatus both in an instance field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read progress from any context. The playlist that
 * was loaded or expanded is kept in a static field shared with callers; EXPAND and SAVE read that
 * field, so a load or a setCurrentPlaylist call must come first. A cancel intent is caught in
 * onStartCommand on the main thread and marks the running loader or expander cancelled.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283091_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions for receivers; every broadcast carries CATEGORY_DEFAULT, and the error and
	 * not-loaded broadcasts also carry the status name under the status extra.
	 */
	static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_WAS_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.ERROR"; // examine intent's STATUS extra value
	static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead, and its
	 * queued copy falls into an empty branch.
	 */
	private static final String AUDIO_PLAYLIST_MANAGER_ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.LOAD";
	private static final String AUDIO_PLAYLIST_MANAGER_ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.EXPAND";
	private static final String AUDIO_PLAYLIST_MANAGER_ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.SAVE";
	private static final String AUDIO_PLAYLIST_MANAGER_ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.CANCEL";

	private static final String PACKAGE_NAME = "com.rennonex.asodfiaweradfzsdfs";
	static final String AUDIO_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_FILE_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String AUDIO_PLAYLIST_MANAGER_EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key of the status entry inside the preferences file named below.
	 */
	private static final String STATUS = "STATUS";
	private static final String SHARED_PREFERENCES_NAME = "com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager";

	/**
	 * Shared by every caller; replaced only after a successful load or expand, and read by EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as busy for both isLoading and isSaving, so callers see an expansion as
	 * either kind of work.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The worker thread writes these fields while onStartCommand and onDestroy read them on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; checked before expanding and after loading, so a result that
	 * arrives after a cancel is dropped.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Current work objects, replaced on each load, save or expand; kept in fields so the main
	 * thread can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio283091_PlaylistManager() {
		super("Audio283091_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader created for a save is left alone while status is SAVING, so stopping the
		// service does not cut off a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The status name comes from the instance field; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_BROADCAST_WAS_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns null unless the saved playlist was read and is young enough. If the loader ends
	 * cancelled or failed, no status is written here, so status stays LOADING.
	 * FileNotFoundException is caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load starts so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// Time is taken before reading, so the age excludes the read itself.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// With maxAge 86400000: saved 3600000 ms ago gives FRESH and a playlist; saved
				// 90000000 ms ago gives STALE and null. A timestamp in the future gives a negative
				// age, which is STALE unless maxAge is non-positive.
				long ageMillisecs = now - loader.timestamp;
				// a non-positive maximum age accepts any saved playlist
				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
				}
				else
					writeStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (AUDIO_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to 86400000 ms, that is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read despite a
					// cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers read
							// the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed loader, in
						// which case the reported status is still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename; the error broadcast then omits the filename
					// extra if it was null.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (AUDIO_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
				// change the source mid-expansion.
				Playlist playlist0 = currentPlaylist;
				if (playlist0 != null) {
					final String prefPlaylistId = playlist0.id;
					// All four resource ids are needed: a missing extra defaults to 0, which is
					// not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILE_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename still passes the empty-string test; if the flag is set,
					// savePlaylist then rejects null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// Cancellation is checked once before expanding; later cancels are caught
					// through expander.isCancelled below.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist0.id);
						return;
					}
					else {
						if (playlist0 != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding so onStartCommand and
								// onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Carries the playback state of the old playlist into the
									// expanded one.
									expander.currentTrack = playlist0.getCurrentIndex();
									expander.repeatMode = playlist0.repeatMode;
									expander.position = playlist0.position;
									expander.shuffleMode = playlist0.shuffleMode;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel wins even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prefPlaylistId);
					}
					else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prefPlaylistId);
					}
				}
				else {
					// No current playlist to expand, so the error broadcast carries no id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (AUDIO_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING and
				// an error broadcast.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
			else if (AUDIO_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (AUDIO_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which cancels pending work again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status was ever written; a stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus return_value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			return_value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return return_value;
	}

	/**
	 * The field is set first for broadcasts from this instance; commit writes synchronously, so
	 * other readers see the value once it returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A successful save broadcasts SAVED and returns early; bad input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist to save; onDestroy skips cancelling it while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio283091_PlaylistManager.AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
