/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's progress is written as a status name to a private SharedPreferences file, and each
 * outcome is sent as a broadcast whose action begins with STICKY_FILENAME. The loaded or expanded
 * playlist is kept in a static field that other classes in the package read and replace through
 * getCurrentPlaylist and setCurrentPlaylist, so expand and save act on whatever a prior load or
 * expand left there. A cancel intent is caught in onStartCommand on the main thread, where it sets
 * a volatile flag and marks the live loader or expander cancelled so the worker can bail out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283018_PlaylistManager extends IntentService {
	
	// IntentService can perform, e.g. ACTION_LOAD a playlist
    public static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.LOAD";
    /**
     * File name extra read by load, save and expand-with-save, and echoed in the loaded, saved and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file; a value of zero or less turns the staleness
     * check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // IntentService constants for expanding playlist
    public static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.EXPAND";
    /**
     * This and the next three extras hold string-array resource IDs, each read with a default of 0
     * when absent.
     */
    public static final String EXTRA_PLAYLIST_TEMPLATE = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLE_TEMPLATE = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTION_TEMPLATE = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACKTYPE_TEMPLATE = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the file name extra is not the empty string; otherwise expansion never saves.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // IntentService constants for saving playlist
    public static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.SAVE";
    
    /**
     * Acted on in onStartCommand; onHandleIntent receives it afterwards and does nothing with it.
     */
    public static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.CANCEL";
    
    // IntentService extras
    public static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Serves both as the SharedPreferences file name and as the prefix of every broadcast action
     * sent here.
     */
    private static final String STICKY_FILENAME = "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager";
    
    private static final String STATUS = "STATUS";
    
    /**
     * Static so the playlist outlives this service instance and can be read by other components in
     * the process.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last status, read by broadcastError and, from the main thread, by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these tasks while
     * the worker thread runs them.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    

    public Audio283018_PlaylistManager() {
        super("Audio283018_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the load ends neither cancelled nor failed and the file's
     * timestamp is within maxAge. For example, with maxAge 86,400,000 and a timestamp 90,000,000
     * ms old, diff exceeds maxAge, the status becomes STALE and null is returned; a timestamp in
     * the future gives a negative diff and is also STALE. A cancelled or failed load that throws
     * nothing leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	
    	Playlist playlist = null;
    	
    	// Initialise new loader task
    	fileTask = new Playlist.PlaylistLoader();
    	if (fileTask == null)
    		return null;
    	
        try {
        	// Load from file
        	long now = System.currentTimeMillis();
        	fileTask.load(this, fileName);
        	if (!fileTask.isCancelled() && !fileTask.isFailed()) {
        		long diff = now - fileTask.timestamp;
        		if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
        			setStatus(PlaylistStatus.STALE); 			
        		}
        		else {
        			playlist = fileTask.getPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);        			
        		}
        	}
        }
        catch (FileNotFoundException e) {
        	// The missing-file case is caught before IOException, of which it is a subclass, so it
        	// gets its own status.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        
        return playlist;        
    }
    
    /**
     * Lets any activity or context poll the persisted status without binding to the service;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = cw.getSharedPreferences(STICKY_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS))
    			readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves only with a non-null playlist and a non-empty file name. On success it records SAVED
     * and broadcasts PLAYLIST_SAVED; a bad argument or an IOException ends in ERROR_SAVING and an
     * error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is SAVING while this loader runs, which is what onDestroy checks to leave
			// a save in progress alone.
			fileTask = new Playlist.PlaylistLoader(playlist);
	    	if (fileTask == null)
	    		return;
        	try {
            	fileTask.save(this, fileName);
            	setStatus(PlaylistStatus.SAVED);
            	
            	// Notify activities which have registered for this broadcast
            	Intent intent = new Intent();
            	
                intent.setAction(STICKY_FILENAME + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                
                // Returning here skips the error status and broadcast below, which only the
                // failure paths reach.
                return;
        	}
            catch (IOException e) {
    			e.printStackTrace();
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    /**
     * Updates the field and the preferences; commit writes synchronously, so the new status is
     * stored before any broadcast that follows and receivers reading it via readStatus see the
     * matching value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(STICKY_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
    	}
    }
    
    /**
     * Carries the current status name so receivers can tell which failure occurred; file name and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        
    	// Notify activities which have registered for this broadcast
        intent.setAction(STICKY_FILENAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus readStatus = readStatus(cw);
    	return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus readStatus = readStatus(cw);
    	return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A pending or running load is cancelled when the service is destroyed, but not while
    	// saving, since savePlaylist reuses fileTask.
    	if (status != PlaylistStatus.SAVING 
    			&& (fileTask != null && (fileTask.isPending() || fileTask.isRunning())))
    		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
		// An unfinished expansion is cancelled whatever the status.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) 
			expandTask.cancel();
    	
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
        	
        	// Get a playlist
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) { 
            	
                // LOADING is stored first so pollers see it for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit: 1440 minutes × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 1440L * 1000L * 60L /* 24 hrs */);
                
                if (fileName != null && !"".equals(fileName)) {
                	
                	// Cancellation is checked only after the load returns, so a cancel during the
                	// load gives CANCELLED_LOADING and leaves currentPlaylist unchanged even if
                	// the file was read. expandTask may still hold the expander from an earlier
                	// expand in this instance, so its cancelled state also counts.
                	Playlist playlist = loadPlaylist(fileName, maxAge);
                	
                    // Bail out if cancelled
    				if (cancelled
    						|| (fileTask != null && fileTask.isCancelled())
    						|| (expandTask != null && expandTask.isCancelled())) {
    					
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(fileName, null);
    				}
    				else {
                        // Broadcast results of the load from file; UI must be registered 
                        // to receive broadcasts and be listening for PLAYLIST_LOADED
    					if (playlist != null) {
                            if (playlist != null) { 
                            	Intent itent = new Intent();
                            	
                                itent.setAction(STICKY_FILENAME + ".broadcast.PLAYLIST_LOADED");
                                itent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                itent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(itent);
                            }    		
    					}
    					else {
                        	Intent itent = new Intent();
                        	
                        	// Notify activities which have registered for this broadcast
                            itent.setAction(STICKY_FILENAME + ".broadcast.PLAYLIST_NOT_LOADED");
                            itent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here tells why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            itent.putExtra(EXTRA_STATUS, status.name());
                            itent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(itent);
    					}

    				}
                }
                else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);                	
                }
            } 
            // Create an expanded version of the current playlist from string-array resources
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {

                	// Kept for the error broadcasts, which report the source playlist's ID.
                	String playlistTemplateResourceId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_TEMPLATE, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLE_TEMPLATE, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTION_TEMPLATE, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACKTYPE_TEMPLATE, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still reads the save flag; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expandedPlaylist = null;
                    // Snapshot of the flag taken before expanding; a cancel arriving during
                    // expansion is detected later through expandTask.isCancelled instead.
                    final boolean cancelledBeforeExpand = cancelled;
    				if (cancelledBeforeExpand) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    				}
    				else if (playlist != null) {
    					Resources r = getResources();
    					if (r != null) {
    		            	// The expander takes the ID and title from the current playlist and,
    		            	// below, its description, language, country and author, so the
    		            	// expanded playlist keeps that metadata.
    		            	expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);   	
    		            	if (expandTask != null) {
    		            		String[] files = r.getStringArray(filesResId);
    		            		String[] titles = r.getStringArray(titlesResId);
    		            		String[] descriptions = r.getStringArray(descriptionsResId);
    		            		String[] trackTypes = r.getStringArray(trackTypesResId);
    		            		Playlist.PlaylistExpander expander = expandTask;
    		            		expander.description = playlist.description;
    		            		expander.language = playlist.language;
    		            		expander.country = playlist.country;
    		            		expander.author = playlist.author;
        	                    // Builds a new playlist; currentPlaylist is replaced only further
        	                    // down, once expansion is known to have succeeded.
        	                    expandedPlaylist = expander.expand(files, 
        	                    							titles, 
        	                    							descriptions, 
        	                    							trackTypes).build();
    		            	}
    		            }
    				}
                    
                    // Expand task was cancelled
    				if (cancelledBeforeExpand) {
    					// Already reported as CANCELLED_EXPANDING above.
    				}
    				else if ((expandTask != null && expandTask.isCancelled())) {
    					
        				// A cancel during expansion discards any result even if build returned a
        				// playlist.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistTemplateResourceId);
    				}
    				else if (expandedPlaylist != null) { 
        				// EXPANDED is stored before the broadcast; a following save then moves the
        				// status to SAVING and on to SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);
        				
                        if (expandedPlaylist != null) {
                        	// Notify activities that their local playlist has been updated
                        	Intent itent = new Intent();
                            itent.setAction(STICKY_FILENAME + ".broadcast.PLAYLIST_EXPANDED");
                            itent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            itent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(itent);
                        }
                        
                        // Saves the expanded playlist, which is now also currentPlaylist.
                        if (saveAfterExpand) {
                        	savePlaylist(expandedPlaylist, fileName);
                        }    					
    				}
    				else {
    				    // Reached when no resources were available or expansion produced no
    				    // playlist.
    				    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTemplateResourceId);                	   					
    				}
            	}
            	else {
				    // Expansion needs a playlist already loaded or set; without one only an error
				    // without ID or file name is sent.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);                	   					
            	}
            } 
            // Save a playlist
            else if (ACTION_SAVE.equals(action)) {
            	
                setStatus(PlaylistStatus.SAVING);
                
            	// A null currentPlaylist or an empty file name turns into ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the worker while it is still busy with an
        // earlier intent. stopSelf leads to onDestroy, which repeats the task cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
        	cancelled = true;
        	if (fileTask != null)
        		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expandTask != null)
        		expandTask.cancel();
        	stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

}
