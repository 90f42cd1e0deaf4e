/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the action: loading reads
 * a file through Playlist.PlaylistLoader and checks its age, expanding builds a new playlist from
 * the current one plus four string-array resources through Playlist.PlaylistExpander, and saving
 * writes the current playlist out. A static current playlist is shared by these requests, so an
 * expand or save needs an earlier load or expand to have filled it. Status is kept in a field and
 * also persisted to private shared preferences, which the static helpers read. Cancel requests are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283095_PlaylistManager extends IntentService 
{
	/**
	 * Actions handled by onHandleIntent; CANCEL is intercepted earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to callers; each carries the filename, playlist id or status
	 * extras that fit its outcome.
	 */
	static final String PLAYLIST_LOADED_INTENT = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_INTENT = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_INTENT = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_INTENT = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR_INTENT = "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread. The loader field is replaced by every load and every save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance within the process; holds the last loaded
	 * or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Status

	static PlaylistStatus getStatus(ContextWrapper context) {
        // With nothing stored the result is UNKNOWN; a stored string that is not an enum name
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Must use the same preferences file and key as getStatus. commit writes synchronously, so
		// a later getStatus sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager", Context.MODE_PRIVATE);
        Editor editor;
        if(prefs != null && (editor = prefs.edit()) != null) {
        	editor.putString("STATUS", status.name());
        	editor.commit();
        }
	}
	
	
	// Construction

	public Audio283095_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio283095_PlaylistManager");
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();
    }
	
	@Override
    protected void onHandleIntent(Intent intent) 
	{
		if(intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default maximum age is 86400000 ms, which is 24 hours.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// A missing or empty filename skips loading and reports ERROR_LOADING.
            	if(filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation is checked after the load returns and wins even when a playlist
            		// was read.
            		if(cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if(playlist != null) {
            			if(playlist != null) {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(PLAYLIST_LOADED_INTENT);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The playlist is stored before broadcasting so receivers can fetch it
            				// via getCurrentPlaylist.
            				setCurrentPlaylist(playlist);
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(broadcastIntent);
            			}
            		} else {
            			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
            			// ERROR_LOADING, or still LOADING if the loader reported failure without
            			// an exception.
            			Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(broadcastIntent);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the playlist left by a previous load or expand.
            	final Playlist basePlaylist = getCurrentPlaylist();
            	if(basePlaylist == null) {
           			setStatus(PlaylistStatus.ERROR_EXPANDING);
           			broadcastError(null, null);
            	} else {
	            	final String playlistId = basePlaylist.id;
	            	// Resource ids fall back to 0 when the extra is absent.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	Playlist expanded = null;
	            	// A null filename passes this check; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// An earlier cancel stops the request before any resources are read.
	            	if(cancelled == true) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, basePlaylist.id);
	            		return;
	            	} else if(basePlaylist != null) {
	                	Resources resources = getResources();
	                	if(resources != null) {
	                		// The expander goes into the field before expanding so a cancel
	                		// arriving mid-expand can reach it.
	                		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	                		if(expander != null) {
		                    	String[] files = resources.getStringArray(filesResId);
		                    	String[] titles = resources.getStringArray(titleResId);
		                    	String[] descs = resources.getStringArray(descResId);
		                    	String[] trackTypes = resources.getStringArray(trackTypeResId);
		                    	// Metadata is copied from the base playlist; only the tracks come
		                    	// from the resource arrays.
		                    	expander.ownerId = basePlaylist.ownerId;
		                    	expander.version = basePlaylist.version;
		                    	expander.description = basePlaylist.description;
		                    	expander.artwork = basePlaylist.artwork;
		                    	expanded = expander.expand(files, titles, descs, trackTypes).build();
	                		}
	                	}
	            	}
	            	// A cancelled expander is reported as cancelled even if it produced a result.
	            	if((expander != null) && (expander.isCancelled() == true)) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if(expanded != null){
	        			setStatus(PlaylistStatus.EXPANDED);
	            		if(expanded != null) {
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(PLAYLIST_EXPANDED_INTENT);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The expanded playlist replaces the current one, so a later
	        				// ACTION_SAVE writes the expanded version.
	        				setCurrentPlaylist(expanded);
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				sendBroadcast(broadcastIntent);
	            		}
	            		if(saveAfterExpanding == true) {
	            			// The save sends its own SAVED or error broadcast after the EXPANDED
	            			// one.
	            			savePlaylist(expanded, filename);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} 
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or an empty filename ends in ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				Audio283095_PlaylistManager.this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not cut off; a loading
		// one is marked cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// Load
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// The new loader replaces the field so a cancel request targets this load.
		loader = new Playlist.PlaylistLoader();
		        
        if(loader != null) {
	        try {
				// The time is taken before loading. Example: with maxAge 86400000 and a timestamp
				// 90000000 ms before that time, age exceeds the limit, status becomes STALE and
				// null is returned. A timestamp in the future gives a negative age and is also
				// STALE; maxAge of 0 or less disables the check.
				final long currentTime = System.currentTimeMillis();
		        loader.load(this, filename);
		        if((loader.isCancelled() == false) && (loader.isFailed() == false)) {
		        	final long age = currentTime - loader.timestamp;
		        	if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
		        	}
		        }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}
	
	// Save
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing; this replaces the loader field, which
			// onDestroy then spares because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null) {
		        try {
			        loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_INTENT);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
        // Reached on a null playlist, a missing filename or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Error
	
	private void broadcastError(String filename, String playlistId) {
		// Status is always attached; filename and playlist id only when non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_INTENT);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	// Expanding and loading

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status rather than the field, so any component with a
		// context can query them.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Saving or expanding

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
