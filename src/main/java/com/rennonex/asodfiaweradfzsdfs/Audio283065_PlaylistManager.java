/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a broadcast. Every step records its progress through setStatus, which keeps the
 * status both in a field and in shared preferences, so other components can query it through the
 * static readStatus helpers. The loaded or expanded playlist lives in a static field shared by all
 * service instances; EXPAND reads it and SAVE writes it, so a successful LOAD or a
 * setCurrentPlaylist call has to come first. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags and cancels the loader and expander; the worker checks these after
 * its work finishes.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283065_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILENAME =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BR_PLAYLIST_NOT_LOADED =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BR_PLAYLIST_LOADED =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BR_PLAYLIST_EXPANDED =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BR_PLAYLIST_SAVED =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BR_ERROR =
		"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance, which IntentService stops once
	 * its queue is empty; the next LOAD, EXPAND or SAVE intent finds it here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL intent and never reset, so any LOAD or EXPAND still queued in this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Used for saving as well as loading, which is why onDestroy leaves it alone while the status
	 * is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;


	public Audio283065_PlaylistManager() {
		super("Audio283065_PlaylistManager");
	}


	/**
	 * commit() writes synchronously, so by the time this returns, readStatus called from another
	 * component already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so a receiver can tell the failure kind apart, for example
	 * NOT_FOUND versus CANCELLED_LOADING. The filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BR_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * The loader is cancelled only when it is pending or running and no save is in progress, so
	 * shutting down does not break a save that is partway done.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading and expanding.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio283065_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio283065_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio283065_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	static Playlist getCurrentPlaylist() {
		return Audio283065_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio283065_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * IntentService queues intents and handles them one at a time, so a CANCEL would otherwise
	 * wait behind the work it is meant to stop. Intercepting it here on the main thread lets it
	 * act at once. It still goes to super, so onHandleIntent later receives it and does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The default maximum age of 86400000 ms is 24 hours.
			if (ACTION_LOAD.equals(action)) {		// LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// On success loadPlaylist has already set the status to FRESH. On failure it
					// has set NOT_FOUND, STALE or ERROR_LOADING, and the NOT_LOADED broadcast
					// below carries that value.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded
					// completely is still thrown away if a CANCEL arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BR_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio283065_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BR_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {	// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist source = getCurrentPlaylist();
				if (source != null) {
					final String sourcePlaylistId = source.id;
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// An empty filename turns off the save. A missing (null) filename does not,
					// because "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPAND, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								final String[] splTitles = resources.getStringArray(
									titlesResId);
								final String[] splDescriptions = resources.getStringArray(
									descriptionsResId);
								final String[] splTrackTypes = resources.getStringArray(
									trackTypesResId);
								final String[] splFiles = resources.getStringArray(
									filesResId);
								// The expanded playlist takes its metadata from the source
								// playlist. Only the tracks come from the four string-array
								// resources named by the intent extras.
								expander.title = source.title;
								expander.author = source.author;
								expander.description = source.description;
								expander.artwork = source.artwork;
								playlist = expander.expand(
									splFiles, splTitles, splDescriptions, splTrackTypes).build();
							}
						}
					}
					// This runs even when expand returned a playlist, so cancelling during
					// expansion wins over a finished result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BR_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio283065_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
						// then SAVED or an error. savePlaylist moves the status on to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {	// SAVE
				// Saves whatever playlist is currently held; if nothing has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio283065_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}


	/**
	 * Returns null unless the file loads completely and is fresh enough. The start time is read
	 * before load(), so the time spent loading does not count toward the file's age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long ltcTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader ends cancelled or failed without throwing, the status stays
				// LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Is the playlist new enough to use?
					final long fileAge = ltcTimestamp - loader.timestamp;
					// A maxAge of zero or less turns the age check off. Otherwise the file's
					// timestamp must lie between maxAge ago and the start time; a timestamp after
					// the start time gives a negative age and counts as STALE. Example: maxAge
					// 86400000 and a file saved 90000000 ms earlier gives fileAge 90000000 >
					// maxAge, so the status is STALE and null is returned.
					if ((maxAge <= 0) || ((0 <= fileAge) && (fileAge <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the shared loader with one wrapping the playlist, so a CANCEL or onDestroy acts on
	 * this saver. onDestroy skips it, though, because the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// The status becomes SAVED before the broadcast, so a receiver that calls
					// readStatus sees the final state.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BR_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

}
