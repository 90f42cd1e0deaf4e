/*
 * Runs playlist load, save and expand requests on the service's background worker, one intent at a
 * time, and reports each outcome as a broadcast intent in the default category. Progress is kept
 * both in a volatile field and under the key STATUS in a private preferences file, so the static
 * queries can read it from other components without a service instance. The loaded or expanded
 * playlist lives in a static field shared with getPlaylist and setPlaylist. Saving and expanding
 * both start from that field, so a load or setPlaylist must come first. A CANCEL request goes
 * through onStartCommand on the main thread and flags the loader and expander that the worker is
 * using.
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

public class Audio283032_PlaylistManager extends IntentService {

	/**
	 * Reads the value that setStatus persists and returns UNKNOWN when the key has never been
	 * written. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREFS_ID = "com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static Playlist getPlaylist() { return Audio283032_PlaylistManager.currentPlaylist; }
	
	static void setPlaylist (Playlist playlist) { Audio283032_PlaylistManager.currentPlaylist = playlist; }
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
	 * one sees an expansion in progress.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Shared by every caller in the process. Written by a successful load or expansion on the
	 * worker, or through setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last status persisted. Broadcasts report it as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * commit returns only after the write is stored, so a receiver calling getStatus after a
	 * broadcast already sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	public Audio283032_PlaylistManager() {
		super(Audio283032_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Set by onStartCommand when a CANCEL arrives. The load and expand branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();

		if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading finishes. A load cancelled midway reports
				// CANCELLED_LOADING even if a playlist came back, and the shared playlist stays
				// unchanged.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else {
					if (playlist != null) {
					    if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Assigned before sending, so a receiver that calls getPlaylist gets
					        // the new playlist.
					        Audio283032_PlaylistManager.currentPlaylist = playlist;
					        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					        this.sendBroadcast(broadcast);
					    }
					} else {
					    // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader that
					    // failed without throwing, in which case the status is still LOADING. The
					    // STATUS extra lets receivers tell these apart.
					    Intent broadcast = new Intent();
					    broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
					    broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					    this.sendBroadcast(broadcast);
					}
				}
			}
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
			// savePlaylist reports its own failures, including a null shared playlist or an empty
			// filename.
			this.savePlaylist(Audio283032_PlaylistManager.currentPlaylist, filename);
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			int filesResId = 0;
			int titlesResId = 0;
			int trackTypesResId = 0;
			int descriptionsResId = 0;
			String filename = null;
			Playlist playlist = null;
			// Expansion builds on the shared playlist. Without one it fails at once with
			// ERROR_EXPANDING and neither id extra is set.
			Playlist sourcePlaylist = Audio283032_PlaylistManager.currentPlaylist;
			String sourcePlaylistId;
			if (sourcePlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			} else {
				sourcePlaylistId = sourcePlaylist.id;
				filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// A null filename also passes this check. savePlaylist later rejects it, so the
				// request ends with ERROR_SAVING after PLAYLIST_EXPANDED.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the source id and name here and its description,
							// author, category and language below. The result therefore keeps the
							// source metadata, with tracks built from the four resource arrays.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.language = sourcePlaylist.language;
							    playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation takes precedence over a null result, so a cancelled expansion never
				// reports ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylistId);
				} else {
					if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
					    if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        Audio283032_PlaylistManager.currentPlaylist = playlist;
					        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        this.sendBroadcast(broadcast);
					    }
						// Runs after the PLAYLIST_EXPANDED broadcast, so receivers see that first
						// and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
				}
			}
		} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.CANCEL".equals(action)) {
			// ignored here
		}
	}
	
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Captured before loading so that the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed loader leaves the status at LOADING and the method returns
			// null.
			if (!loader.isCancelled() && !loader.isFailed())  {
				// a non-positive maxAge disables the staleness check
				long age = now - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
				// which exceeds maxAge, so the status is STALE and null is returned. A timestamp
				// in the future gives a negative age and is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
				    playlist = loader.getPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // Replaces the loader field, so a CANCEL arriving now reaches the save loader.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null) return;
		    try {
		    	loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		        Intent broadcast = new Intent();
		        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		        this.sendBroadcast(broadcast);
		        // Only this success path skips the error report below. Every failed precondition
		        // and every IOException falls through to ERROR_SAVING.
		        return;
		    } catch (IOException ioe) {
		    	ioe.printStackTrace();
		    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);		
	}
	
	/**
	 * STATUS is always set. FILENAME and PLAYLIST_ID are added only when non-null, so receivers
	 * must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();				
        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
  		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Handled here instead of in onHandleIntent because queued intents wait behind the running
		// one, while this runs at once. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent then ignores it.
		if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Otherwise a pending or running loader is marked
		// cancelled, and the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
