/*
 * Runs playlist jobs as a queued background service: loading a playlist file, expanding the
 * current playlist from resource string arrays, and saving it to a file. onHandleIntent picks the
 * job from the intent action and runs it on the service's worker thread, while onStartCommand
 * handles cancel requests on the main thread by setting flags and cancelling the active loader or
 * expander. Each step's status is stored in private SharedPreferences, so the static query methods
 * can read it from any ContextWrapper. Results go out as broadcasts, and a loaded or expanded
 * playlist is kept in a static field that outlives the service instance.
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

/** An IntentService handler to execute potentially long-running playlist tasks
 * off the UI thread. Tasks include loading a playlist from a file,
 * expanding the playlist from resource arrays, and saving the playlist
 * to a file.
 */
public class Audio283076_PlaylistManager extends IntentService {
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or saver so that cancellation and onDestroy can reach a job
	 * that is still running.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance, which ends when its queue empties.
	 * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio283076_PlaylistManager() {
		super("Audio283076_PlaylistManager");
	}

    /**
     * Loads a Playlist from the given playlist file.
     * @param filename The filename of a playlist
     * @param maxAgeMillis The maximum age of the file, or 0 or less for no limit
     * @return the Playlist, or null if it is missing, stale or could not be read
     */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist p = null;
		// A fresh loader is stored in the field before load starts, so a CANCEL that arrives
		// meanwhile can mark it cancelled.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before the read, so the time the read takes is not counted
				// against the age limit.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load sets no status here, so the status stays LOADING and
				// the caller's cancellation check decides what is reported.
				if (!storage.isCancelled() && !storage.isFailed()) {
					final long lastModified = storage.timestamp;
					final long timeSinceLoaded = now - lastModified;
					// A timestamp in the future counts as stale. With the default one-day limit of
					// 86400000 ms, a file written 25 hours ago gives 90000000 > 86400000 and is
					// STALE, while one written 23 hours ago is returned as FRESH.
					if ((maxAgeMillis > 0l)
							&& (timeSinceLoaded < 0l || timeSinceLoaded > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/** Read the current status of the playlist from the shared preferences.
	 * 
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences(
						"com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager",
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
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio283076_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param currentPlaylist The playlist to save
	 * @param filename The file to save to
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING broadcast below.
		if (currentPlaylist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(currentPlaylist);
			if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Use Intent to broadcast status
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Keeps the status in the field for broadcasts and writes it to preferences for readStatus.
	 * commit() writes synchronously, so a reader that runs after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/** Use Intent to broadcast error status
	 * 
	 * @param filename The optional filename or null
	 * @param playlistId The optional playlistId or null
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent
					.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
						filename);
		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any loading/expanding that might be in progress
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A LOAD without MAX_AGE_MILLISECS uses a one-day limit, and a value of 0 or less
			// turns the age check off.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = this.loadPlaylist(filename, maxAge);
					// Checked after the load because a CANCEL can arrive during it. A cancel wins
					// over any playlist that was read.
					if (cancelled || storage != null && storage.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (p != null) {
						// Use Intent to broadcast event

						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getCurrentPlaylist.
							currentPlaylist = p;
							broadcastIntent
									.putExtra(
											"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// No playlist was loaded; report the status
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.EXPAND".equals(action)) {
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier LOAD or EXPAND. Without one,
				// the outer else reports ERROR_EXPANDING with a null id.
				final Playlist oldPlaylist = Audio283076_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Each resource id is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent.getIntExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filenameToSave = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, not "", so doSave can still be true, and
					// savePlaylist then reports ERROR_SAVING.
					boolean doSave = !"".equals(filenameToSave)
							&& intent
									.getBooleanExtra(
											"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding, so a CANCEL or onDestroy
							// during expand() can call cancel() on it.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The field is read once into a local, so the calls below all use
								// the same expander.
								final Playlist.PlaylistExpander expander = this.expander;
								// The new playlist keeps the old one's creation time, modification
								// time, folder and url. Only the tracks come from the resource
								// arrays.
								expander.createdAt = oldPlaylist.createdAt;
								expander.lastModified = oldPlaylist.lastModified;
								expander.folder = oldPlaylist.folder;
								expander.url = oldPlaylist.url;
								newPlaylist = expander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel made while expand() ran takes precedence over any playlist it
					// returned, so currentPlaylist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// Use Intent to broadcast event
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save comes after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(newPlaylist, filenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded, savePlaylist gets null and sends an
				// ERROR_SAVING broadcast.
				savePlaylist(Audio283076_PlaylistManager.currentPlaylist, filename);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs intents one at a time, so a CANCEL put on the queue would only be
		// seen after the running task ends. Handling it here on the main thread flags the running
		// task at once.
		if (intent != null) {
			// Handle cancellation here rather than in onHandleIntent,
			// so it takes effect while a task is still running
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				// Set before the loader and expander are cancelled, so the checks in
				// onHandleIntent see the flag even if neither object has been created yet.
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
