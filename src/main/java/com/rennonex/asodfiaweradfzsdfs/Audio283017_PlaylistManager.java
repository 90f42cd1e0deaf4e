/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, one queued
 * intent at a time, and keeps the result in a static field that other code reads through
 * getCurrentPlaylist. Every step writes its status to a private shared preference, so other
 * components can ask for it through readStatus and the is… helpers without a reference to the
 * service. Results go out as broadcasts: loaded, not loaded, expanded, saved, or an error that
 * carries the status name. EXPAND works on the playlist left by an earlier LOAD or
 * setCurrentPlaylist, and it can save that playlist afterwards. CANCEL is caught in
 * onStartCommand, on the main thread, so it can stop work that is already running.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283017_PlaylistManager extends IntentService
{	
	/* This intent service manages loading, expanding, caching and saving playlists.
	 * 
	 * Its status is stored in a shared preference.
	 */
	
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. The expander is kept so that those methods can
	 * cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This holds the last value passed to setStatus. broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand sets this on CANCEL. LOAD and EXPAND check it before reporting a result.
	 */
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives each service instance. LOAD and EXPAND replace
	 * it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio283017_PlaylistManager() {
		// This is the name of the worker thread that IntentService creates.
		super("Audio283017_PlaylistManager");
	}//Audio283017_PlaylistManager
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}//getCurrentPlaylist
	/**
	 * Returns null, with the status set accordingly, when the file is missing, unreadable or too
	 * old. On a loader cancel or failure it returns null and leaves the status unchanged. A maxAge
	 * of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began rather than from when reading ended.
				final long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) return null;
				long age = started - loader.timestamp;
				// Example: with maxAge 86,400,000 ms and a file stamped 25 hours before started,
				// age is 90,000,000, which is greater than maxAge, so the result is STALE. A
				// negative age, meaning a timestamp in the future, also counts as stale.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}//if
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}//catch
		}//if
		return playlist;
	}//loadPlaylist
	/**
	 * Reads the same preference file and key that setStatus writes, and returns UNKNOWN when no
	 * status has been stored. Enum.valueOf throws IllegalArgumentException for a stored string
	 * that is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				final String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}//if
		}//if
		return status;
	}//readStatus
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}//setCurrentPlaylist
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED and returns early, so the trailing error lines run only for bad
	 * input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}//catch
		}//if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist
	/**
	 * commit writes synchronously, so another component calling readStatus sees the new status
	 * once this returns.
	 */
	private void setStatus (final PlaylistStatus newStatus) {
		status = newStatus;
		// store status in a shared preference
		final SharedPreferences sharedPrefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}//if
		}//if
	}//setStatus
	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}//broadcastError
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}//isExpanding
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}//isLoadingOrExpanding
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}//isSavingOrExpanding
	
	@Override
	public void onCreate() {
		super.onCreate();
	}//onCreate
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one savePlaylist created, so it is not
		// marked cancelled. Otherwise a running or pending load is cancelled by setting its state
		// directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}//if
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}//if
		super.onDestroy();
	}//onDestroy
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
			// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // a day
			Playlist playlist = null;
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that finishes loading
				// after CANCEL is dropped rather than published.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}//if
				} else {
					// At this point the status is whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING, or still LOADING after a loader failure.
					// Receivers read it from the STATUS extra.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}//else
			} else {
				// A missing or empty filename is reported as a loading error with no FILENAME
				// extra.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}//else
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			String filename = null;
			boolean save = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int tracktypesResId = 0;
			if (playlist != null) {
				playlistId = playlist.id;
				// Resource ids default to 0. An id of 0 names no resource, and getStringArray then
				// throws Resources.NotFoundException.
				filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				tracktypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. It is rejected later by savePlaylist, which
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}//if
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes over the id, title and metadata, so the expanded
						// playlist keeps the identity and timestamps of the one it replaces.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(tracktypesResId);
							expander.createdAt = playlist.createdAt;
							expander.version = playlist.version;
							expander.lastModified = playlist.lastModified;
							expander.extra = playlist.extra;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
						}//if
					}//if
				}//if
				// A CANCEL that arrives during expand() shows up here through the expander, and
				// the expanded result is then discarded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}//if
					// Saving comes after the EXPANDED broadcast, so the stored status moves on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (save) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}//else
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}//else
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
			// savePlaylist turns a null currentPlaylist into ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}//else
	}//onHandleIntent
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a loader or
		// expander while an earlier intent is still being handled. The CANCEL intent is still
		// passed on to super, and it does nothing in onHandleIntent.
		if ((intent != null) && "com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf() without a start id stops the service even if other intents are queued,
			// and onDestroy then repeats the cancellation.
			stopSelf();
		}//if
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand
}//Audio283017_PlaylistManager
