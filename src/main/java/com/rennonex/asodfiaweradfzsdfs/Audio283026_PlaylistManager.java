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
 * Playlist manager.
 * Loads, expands and saves playlists in the background and reports 
 * the results through broadcasts.
 */
public class Audio283026_PlaylistManager extends IntentService {      
    
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Loads and saves playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands playlists.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag indicating if the work was cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Status of the current operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  

    public Audio283026_PlaylistManager() {
        super("Audio283026_PlaylistManager");
    }
         
    @Override
    public void onCreate() {
        super.onCreate();
    }
         
    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is not marked
        // cancelled; only a loader still loading or pending is stopped.
        if (status != PlaylistStatus.SAVING) { 
            if (loader != null && 
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && 
                (expander.isPending() || expander.isRunning())) { 
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     * This is called for every call to start a service with startService 
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Look for the Cancel action, and set the flag in order to stop loading
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs requests one
            // at a time and would only see it after the current load or expand ended. The flags
            // are volatile so the worker thread sees them.
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * This is called on a worker thread each time a service is started (startService)
     * Multiple requests are handled one at a time. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();
            
            //Start loading
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.LOAD".equals(action)) {
            	// The status also goes to shared preferences, so isLoading() callers see LOADING
            	// before the file is read.
            	setStatus(PlaylistStatus.LOADING);
            	 //get the options
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms). Zero or negative turns
                // the age check in loadPlaylist off.
                long lifetimeMilliSecs = 
                    intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                // A null or empty filename goes straight to an error broadcast without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    //try loading the Playlist
                    Playlist playlist = loadPlaylist(filename, lifetimeMilliSecs);                
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and never made current.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) { 
                        //cancelled by user, by the loader or by the expander
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                    	if (playlist != null) {
                    		//BROADCAST "PLAYLIST_LOADED"!!!
                            Intent bccast = new Intent();
                            bccast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bccast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bccast);
                    	}
                    } else {
                    	//BROADCAST "PLAYLIST_NOT_LOADED"!!!
                        Intent bccast = new Intent();
                        bccast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bccast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or LOADING if the loader reported an
                        // error.
                        bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bccast);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } //End loading
                    	
            //Start expanding
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static field is read once, so the whole expansion works on one playlist even
            	// if setCurrentPlaylist replaces it meanwhile.
            	Playlist tmpPlaylist = currentPlaylist;
            	String origPlaylistId = null;
            	
            	if (tmpPlaylist != null) {
	            	// Kept so the cancel and error broadcasts below can name the playlist that was
	            	// being expanded.
	            	origPlaylistId = tmpPlaylist.id;
	            	
		            //get the options
		            int titlesResId = 
		            	intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);  
		            int descsResId = 
		            	intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int filesResId = 
		            	intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
		            int typesResId = 
		            	intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String saveFilename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
		            // An empty filename turns saving off. A missing one leaves it to the extra,
		            // and savePlaylist then reports ERROR_SAVING.
		            boolean saveAfterExpand = "".equals(saveFilename) ? 
		            			false : 
		            			intent.getBooleanExtra(
		            				"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
		            				false);	  
		            
		            //try expanding the Playlist
		            Playlist expandedPlaylist = null;
	                if (cancelled) { //cancelled by user
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, tmpPlaylist.id);
	                	return;
	                } 
	                else if (tmpPlaylist != null) {
	                	Resources res = getResources();	                	
	                	if (res != null) {
		                	Playlist.PlaylistExpander pe = null;
		                	pe = new Playlist.PlaylistExpander(
		                			tmpPlaylist.id, 
		                			tmpPlaylist.name);
	                		if (pe != null) { 	      
	                			// Stored in the field before the arrays are read so that onDestroy
	                			// and a CANCEL can reach it while expand() runs.
	                			expander = pe;
	                	        String[] origTiltes = res.getStringArray(titlesResId);
	                	        String[] origDescriptions = res.getStringArray(descsResId);
	                	        String[] origFiles = res.getStringArray(filesResId);
	                	        String[] origTypes = res.getStringArray(typesResId);
    	                        
	                			//set the timestamp to the same as the original playlist
	                			expander.lastModified = tmpPlaylist.lastModified;
	                			
	                			//Copy the Source, Category and Owner of the original playlist
	                			expander.source = tmpPlaylist.source;
	                			expander.category = tmpPlaylist.category;
	                			expander.className = tmpPlaylist.className; 	                			
	                			
	                			expandedPlaylist = expander
	    	                        .expand(origFiles, origTiltes, origDescriptions, origTypes)
	    	                        .build();
	                		}
	                	}
	                }    
			                        
	                Playlist.PlaylistExpander expander_ = expander;
	                if (expander_ != null && 
	                        expander_.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, origPlaylistId);
	                } 
	                else if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
	                	if (expandedPlaylist != null) {	                		
	                		//BROADCAST "PLAYLIST_EXPANDED"!!!
	                        Intent bccast = new Intent();
	                        bccast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        bccast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist becomes current before the broadcast, so
	                        // receivers calling getCurrentPlaylist() get it.
	                        currentPlaylist = expandedPlaylist; //NOTE: new currentPlaylist
	                        bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        sendBroadcast(bccast);
	                        
	                        // Saving runs after the EXPANDED broadcast on the same worker thread.
	                        // A failed save sends its own error but leaves the expanded playlist
	                        // current.
	                        if (saveAfterExpand) {
	                        	savePlaylist(expandedPlaylist, saveFilename);
	                        }
	                	}
	                }
                    else {
                    	//expanding failed
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, origPlaylistId);
                    }
            	} 
            	else {	 
                	// No current playlist, so the error carries neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}	         
            } //End expanding
            
            //Start saving
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
            	// Saves whatever is current when this request is handled, which may come from an
            	// earlier queued load or expand.
            	savePlaylist(currentPlaylist, filename);
            } //End saving
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.CANCEL".equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Loads the Playlist from file.
	 * @param playlistFile The Playlist filename in the Internal Storage.
	 * @param maxAgeMilliSecs The expire time of the playlist.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();            
        if (loader != null) {
            try {
        		// Time is taken before reading, so a slow load does not count towards the
        		// playlist's age.
        		long currentTime = System.currentTimeMillis();
        		loader.load(this, playlistFile);
        		if (!loader.isCancelled() && !loader.isFailed()) {
		            long timestamp = loader.timestamp; //in millisecs
		            long elapsedTime = currentTime - timestamp; //in millisecs
		            // Example: with the default 86400000 ms, a file written 25 hours ago gives
		            // 90000000 ms elapsed and is STALE. A negative elapsed time, from a file dated
		            // ahead of the clock, is stale too.
		            if (maxAgeMilliSecs <= 0L || 
		            		(elapsedTime >= 0L && elapsedTime <= maxAgeMilliSecs)) {
		            	// Only fresh data is turned into a playlist; a stale file leaves the
		            	// result null.
		            	result = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
		            }
        		}
            } catch (FileNotFoundException e) {
            	// Must stay before the IOException catch, since FileNotFoundException is a
            	// subclass of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return result;
	}
	
	/**
	 * Saves the specified Playlist to file.
	 * @param playlist The Playlist to be saved to the Internal Storage.
	 * @param playlistFile The Playlist's filename in which the playlist 
	 * is stored in the Internal Storage. Cannot be null nor empty ("").
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
    	// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
    	if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so onDestroy sees SAVING and does not cancel this save.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) return; 
            try {
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                
        		//BROADCAST "PLAYLIST_SAVED"!!!
                Intent bccast = new Intent();
                bccast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bccast.addCategory(Intent.CATEGORY_DEFAULT);
                bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFile);
                sendBroadcast(bccast);
                
                // Returning here keeps the error broadcast below from being sent after a
                // successful save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
	}

	/**
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Reads the last stored status from the private shared preferences.
     * @param ctxWrapper
     * @return The stored status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
    {
    	//default value
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// Same file and key as setStatus, so other components can read the status without the
    	// service.
    	SharedPreferences db =
    	    	ctxWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager", Context.MODE_PRIVATE); //get private shared prefs    	
    	if (db != null && db.contains("STATUS")) {
    		String name = db.getString("STATUS", PlaylistStatus.UNKNOWN.name()); //get status
    		result = PlaylistStatus.valueOf(name);
    	}
    	
        return result;
    }
	
	/**
	 * Sets the current Playlist from an existing.
	 * @param playlist The Playlist to be used from now on as the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
    	SharedPreferences db = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager", Context.MODE_PRIVATE); //get private shared prefs 
    	if (db != null) {
    		SharedPreferences.Editor dbEdit = db.edit();
    		if (dbEdit != null) {
    			dbEdit.putString("STATUS", playlistStatus.name());
    			// commit() writes synchronously, so a static getStatus() called right after sees
    			// the new value.
    			dbEdit.commit();
    		}
    	}		
	}
	
	/**
	 * Sends an error broadcast with the current status and, if given, 
	 * the filename and the playlist id.
	 * @param origFilename The original Playlist file name in the Internal Storage.
	 * @param origPlaylistId The original Playlist's ID (Identifier).
	 */
	private void broadcastError(String origFilename, String origPlaylistId) {
		//BROADCAST ERROR!!!
        Intent bccast = new Intent();
        bccast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.ERROR");
        bccast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, which tells receivers which operation failed.
        bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        //extras   
        if (origFilename != null)
        	bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", origFilename);
        if (origPlaylistId != null)
        	bccast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", origPlaylistId);
        
        sendBroadcast(bccast);
	}
	
	/**
	 * @param ctxWrapper
	 * @return <c>true</c> if the status is Expanding, otherwise <c>false</c>.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctxWrapper
	 * @return <c>true</c> if the status is Loading or Expanding,
	 * otherwise <c>false</c>.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctxWrapper
	 * @return <c>true</c> if the status is Saving or Expanding,
	 * otherwise <c>false</c>.
	 */
	static boolean isSaving(ContextWrapper ctxWrapper){
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
