/*
 * Runs as a background IntentService that loads, saves and expands one playlist, reports each
 * outcome by broadcast, and records progress as a status name in shared preferences so other
 * components can poll it. onHandleIntent dispatches on the intent action. Load reads a file
 * through Playlist.PlaylistLoader and rejects it by age. Save writes the static current playlist.
 * Expand builds a new playlist from four string-array resources and may then save it. Cancel is
 * handled in onStartCommand on the main thread, which sets the volatile flags and loader state
 * that the worker thread checks.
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

public class Audio283104_PlaylistManager extends IntentService {
	
	// Actions
    private static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.LOAD";
    /**
     * These action strings are private, so only code in this class can build intents that carry
     * them.
     */
    private static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.CANCEL";
	// Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Receivers get EXTRA_STATUS and EXTRA_FILENAME with this broadcast, which lets them tell a
     * stale file from a missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when the caller of
     * broadcastError knows them.
     */
    public static final String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.ERROR";
	// Parameter 
    public static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, load uses the one-day default; a value of zero or less turns the
     * age check off entirely.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // (ms/s * s/min * min/hr * hr/d = 86400000 ms/d ==> 1 day)

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts and onDestroy read this
	 * field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; the next start sees the same playlist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A missing STATUS key gives UNKNOWN; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistSatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				playlistSatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				}
		}
		return playlistSatus;
	}
	
	/**
	 * EXPANDING is reported by both this check and isSavingOrExpanding, since an expand replaces
	 * the current playlist and may end by saving it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStaus = readStatus(contextWrapper);
		return (playlistStaus == PlaylistStatus.LOADING) || (playlistStaus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStaus = readStatus(contextWrapper);
		return (playlistStaus == PlaylistStatus.SAVING) || (playlistStaus == PlaylistStatus.EXPANDING);
	}

    public Audio283104_PlaylistManager() {
        super("Audio283104_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh; otherwise null, with status
     * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader ends cancelled or failed
     * without throwing. The new loader is stored in the field so a cancel from onStartCommand can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    	Playlist playlist = null;
   		storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
    		try {
            	long fileTimestamp = System.currentTimeMillis();
    			storage.load(this, filename);
    			if (!storage.isCancelled() && !storage.isFailed()) {
    				long age = (fileTimestamp - storage.timestamp);
    				// Example: max age 86400000 and a file stamped 90000000 ms ago gives age
    				// 90000000 > max, so STALE and null; a stamp in the future gives a negative
    				// age, also STALE.
    				if ((maxAgeMilliSeconds > 0) && ((age < 0) || (age > maxAgeMilliSeconds))) {
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					playlist = storage.getPlaylist(this);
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
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    	// broadcast below.
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared storage field lets onDestroy see this saver; it leaves the
			// saver alone while status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
	    	try {
	    		storage.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(Audio283104_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
	    		// Returning here keeps the ERROR_SAVING path below for failures only.
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
			}
    	}    	
		// Reached when the input check fails, when saving throws IOException, and when storage is
		// null at the check above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {			
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}    	
    }
    
    /**
     * Reports the current status field, so callers must call setStatus first, as every caller in
     * this class does.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		sendBroadcast(broadcastIntent);
    }

    @Override
	public void onCreate() {
		super.onCreate();
    }

	@Override
	public void onDestroy() {
		// Cancel any loading in progress unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so a missing filename moves
            	// the status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME); 
            	final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS); 
	        	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
	        		// Any of the three cancel signals gives CANCELLED_LOADING even when a playlist
	        		// was read, and currentPlaylist is then left unchanged.
	        		if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
	        			if (playlist != null) {
	    					// Create an intent to "broadcast" to the app
	    					if (playlist != null) {
	    						Intent broadcastIntent = new Intent();
	    						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// Set before the broadcast, so a receiver calling
	    						// getCurrentPlaylist gets the new playlist.
	    						currentPlaylist = playlist;
	    		                broadcastIntent.putExtra(Audio283104_PlaylistManager.EXTRA_FILENAME, filename);
	    						sendBroadcast(broadcastIntent);
	    					}	        				
	        			}
	        			else {
	        				// There was an error
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	                // The status here is the one left by loadPlaylist, so receivers can
	    	                // see why no playlist was returned.
	    	                broadcastIntent.putExtra(Audio283104_PlaylistManager.EXTRA_STATUS, status.name());
	    	                broadcastIntent.putExtra(Audio283104_PlaylistManager.EXTRA_FILENAME, filename);
	    					sendBroadcast(broadcastIntent);
	        			}
	        		}
	        		else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        	}
	        	else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	        	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; this earlier write covers the moment
            	// before the filename is read.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
        		// A local reference is used, so reassigning currentPlaylist during this run does
        		// not change which playlist is expanded.
        		final Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        			final String playlistId = playlist.id;
    				// Missing extras give 0, which is never a valid resource id, so getStringArray
    				// would throw Resources.NotFoundException.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this test because "".equals(null) is false;
        			// savePlaylist then rejects it and reports ERROR_SAVING.
        			boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
        			if (!cancelled) {
	    				if (playlist != null) {
	    					Resources resources = getResources();
	    					if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The constructor takes only id and name, so folder, title,
									// type and description are copied across before expanding.
									expander.folder = playlist.folder;
									expander.title = playlist.title;
									expander.type = playlist.type;
									expander.description = playlist.description;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
	    					}
	    				}
	            	}
        			else {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
        			}
        			// A cancel that lands during expand wins even if a playlist was built;
        			// currentPlaylist keeps the unexpanded one.
        			if ((expander != null) && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			}
        			else {
        				if (expandedPlaylist != null) {
        					setStatus(PlaylistStatus.EXPANDED);
        					if (expandedPlaylist != null) {
        						// Create an intent to "broadcast" to the app
        						Intent broadcastIntent = new Intent();
        						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						// Replaced before the broadcast so receivers read the expanded
        						// playlist.
        						currentPlaylist = expandedPlaylist;
        		                broadcastIntent.putExtra(Audio283104_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        						sendBroadcast(broadcastIntent);
        					}
        					// The save runs after the EXPANDED broadcast, so receivers see
        					// EXPANDED first, then SAVED or an error.
        					if (saveAfterExpanding) {
        						savePlaylist(expandedPlaylist, filename);
        					}
        				}
        				else {
        					setStatus(PlaylistStatus.ERROR_EXPANDING);
        					broadcastError(null, playlistId);
        				}
        			}
        		}
        		else {
        			// No playlist has been loaded or expanded yet, so there is no id to report.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);        			
        		}
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as the intent is delivered, before it is queued, so a cancel
     * takes effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Nothing shown resets this flag, so it stays true for the rest of this instance's
            	// life.
            	cancelled = true;
            	// Try to cancel any ongoing loading/expanding in (background) threads
        		if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
            	if (expander != null) {
            		expander.cancel();
            	}
				// stopSelf ends the service, which triggers onDestroy and its own round of
				// cancelling.
				stopSelf();
            }
        }
        // CANCEL is still passed to super and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
