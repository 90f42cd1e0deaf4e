/*
 * An Android IntentService that runs playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome by broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static readStatus helpers can query
 * progress from any context. A successful load or expansion publishes the playlist through the
 * static setLoadedPlaylist, and later EXPAND and SAVE requests read it back from there. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the current loader and expander
 * while onHandleIntent may still be using them; onDestroy cancels unfinished work the same way.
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

/**
 * A service class for loading, saving, and expanding a playlist in the
 * background. When asked to cancel, it interrupts whatever activity it's
 * doing.
 */

public class Audio283084_PlaylistManager extends IntentService
{
    /**
     * Actions that this service can do.
     */
    public static final String ACTION_LOAD =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.EXPAND";

    /**
     * Its effect happens in onStartCommand; when the same intent later reaches onHandleIntent,
     * nothing is done with it.
     */
    public static final String ACTION_CANCEL =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts that this service can send.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status name in EXTRA_STATUS, for example STALE or NOT_FOUND, plus the requested
     * filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_NAME only when the failing
     * step knew them.
     */
    public static final String BROADCAST_ERROR =
            "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast data keys for PlaylistManager service
     */
    public static final String EXTRA_FILENAME =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The value stored under this key is the playlist's id, in both EXPANDED and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_NAME =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";

    /**
     * Read as a long; a missing extra means 86400000 ms, one day, and zero or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
     * Most recently loaded or expanded playlist, shared with the rest of the app.
     */
    private static Playlist loadedPlaylist = null;
    
    // For the SharedPreferences, to keep the playlist status across sessions
    private static final String SHARED_PREFS_NAME
            = "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager";
    
    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so every later LOAD or EXPAND
     * on the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach the running one
     * through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio283084_PlaylistManager()
    {
        super("Audio283084_PlaylistManager"); // name the worker thread
    }

	/**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() 
    {
        return loadedPlaylist;
    }
    
	/**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) 
    {
        Audio283084_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Loads the playlist stored in the given file.
     * @param filename Name of file to load.
     * @param maxAge Maximum age of saved file in milliseconds; zero or less
     * disables the age check.
     * @return The loaded playlist, or null if it is missing, stale or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
        // A fresh loader per call, stored in the field so a concurrent CANCEL can mark this very
        // load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load without an exception sets no status here and returns
                // null.
                if (!this.loader.isCancelled() && !this.loader.isFailed())
                {
                    long age = currentTime - this.loader.timestamp;
                    // Example with maxAge 86400000: a file stamped 90000000 ms ago gives age
                    // 90000000, which is over the limit, so STALE and null; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Must precede the IOException catch because FileNotFoundException is a subclass
                // of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }
    
    /**
     * Read shared prefs and get previous status.
     * @return Previous status of playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	if (prefs.contains(Audio283084_PlaylistManager.STATUS))
        	{
        		// valueOf throws IllegalArgumentException if the stored text is not the name of a
        		// PlaylistStatus constant.
        		status = PlaylistStatus.valueOf(prefs.getString(
        				Audio283084_PlaylistManager.STATUS, 
        				PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// Reads the persisted value, so it reflects the last status committed by any instance,
    	// including one from an earlier session.
    	return (Audio283084_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio283084_PlaylistManager.readStatus(context);
    	// Same persisted status as isExpanding, matched against either busy state.
    	return ((status == PlaylistStatus.LOADING) || 
    			(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio283084_PlaylistManager.readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || 
    			(status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets called when the service starts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Stops any unfinished load or expansion.
     */
    @Override
    public void onDestroy()
    {
		// Unless saving, cancel a loader that is still working.
		if ((this.status != PlaylistStatus.SAVING) && 
				(this.loader != null) && 
				(this.loader.isPending() || this.loader.isRunning()))
		{
			// Mark the loader as cancelled.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel an unfinished expansion.
		if ((this.expander != null) && 
				(this.expander.isPending() || this.expander.isRunning()))
		{
			// Runs on the main thread while onHandleIntent may still be inside expand; the
			// expander sees the cancel through its own state.
			this.expander.cancel();
		}
    	super.onDestroy();
    }

    /**
     * Processes load, save, expand, and cancel requests.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so even a request rejected at once passes
                // through LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = 
                		intent.getStringExtra(Audio283084_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(Audio283084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename ends as ERROR_LOADING; a null filename means the
                // error broadcast has no EXTRA_FILENAME.
                if ((filename != null) && !"".equals(filename))
                {
                	Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even over a successful load; the expander checked is
                    // whatever an earlier EXPAND left in the field.
                    if (this.cancelled ||
                    		((this.loader != null) && this.loader.isCancelled()) ||
                    		((this.expander != null) && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                	{
            			if (playlist != null)
            			{
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(Audio283084_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Published before sending so receivers calling getLoadedPlaylist
	                        // already see the new playlist.
	                        Audio283084_PlaylistManager.setLoadedPlaylist(playlist);
	                        broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_FILENAME, 
	                        		filename);
	                        this.sendBroadcast(broadcastIntent);
            			}
                	}
	                else
	                {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio283084_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why no playlist came back.
                        broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_STATUS, 
                        		this.status.name());
                        broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_FILENAME, 
                        		filename);
	                    this.sendBroadcast(broadcastIntent);
	                }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
            	String playlistID = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int typesResId = 0;
            	String[] files = null;
            	String[] titles = null;
            	String[] descriptions = null;
            	String[] types = null;
            	String filename = null;
            	boolean save = false;
            	// Expansion starts from the shared playlist; with none, it ends as ERROR_EXPANDING
            	// with neither filename nor name in the broadcast.
            	Playlist oldPlaylist = Audio283084_PlaylistManager.getLoadedPlaylist();
            	Playlist newPlaylist = null;
            	Resources res = null;

            	if (oldPlaylist != null)
            	{
                	playlistID = oldPlaylist.id;

                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0.
                    filesResId = intent.getIntExtra(Audio283084_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audio283084_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audio283084_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(Audio283084_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio283084_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    save = !"".equals(filename)
                    		&& intent.getBooleanExtra(Audio283084_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this request began stops it before any resources
                    // are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if ((oldPlaylist != null) &&
                    		((res = this.getResources()) != null))
                    {
                        // A new expander per request keeps the id and name, and the lines below
                        // copy the remaining metadata from the old playlist.
                        this.expander = new Playlist.PlaylistExpander(
                    			oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null)
                        {
	                        files = res.getStringArray(filesResId);
	                        titles = res.getStringArray(titlesResId);
	                        descriptions = res.getStringArray(descriptionsResId); 
	                        types = res.getStringArray(typesResId); 
	                        
	                    	this.expander.category = 
	                        		oldPlaylist.category;
	                        this.expander.language = 
	                        		oldPlaylist.language;
	                        this.expander.description = 
	                        		oldPlaylist.description;
	                        this.expander.source = 
	                        		oldPlaylist.source;
                            // expand adds the parallel resource arrays to the expander's contents,
                            // and build produces the new playlist.
                            newPlaylist = this.expander.expand(
                            		files, titles, descriptions, types).build();
                        }
                        else
                        {
                        	newPlaylist = null;
                        }
                    }
                    else
                    {
                    	newPlaylist = null;
                    }
                    
                    // A cancelled expander is reported as cancelled even if build still returned a
                    // playlist.
                    if ((this.expander != null) &&
                    		this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    } 
                    else if (newPlaylist != null)
                	{
	            		// EXPANDED is committed before broadcasting; an optional save then moves
	            		// the status on to SAVING and then SAVED or ERROR_SAVING.
	            		this.setStatus(PlaylistStatus.EXPANDED);
	            		
            			if (newPlaylist != null)
            			{
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(Audio283084_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Published before the broadcast so receivers read the expanded
	                        // playlist.
	                        Audio283084_PlaylistManager.setLoadedPlaylist(newPlaylist);
	                        broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_PLAYLIST_NAME, 
	                        		newPlaylist.id);
	                        this.sendBroadcast(broadcastIntent);
            			}
                        
                        if (save && (newPlaylist != null))
                    	{
                    		this.savePlaylist(newPlaylist, filename);
                    	}
                	}
	                else
	                {
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, playlistID);
	                }
            	}
            	else
            	{
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);            		
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load or expansion published; if there is none,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist playlistToSave = Audio283084_PlaylistManager.getLoadedPlaylist();
            	String filename = 
            			intent.getStringExtra(Audio283084_PlaylistManager.EXTRA_FILENAME);
            	this.savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Saves the playlist to a file.
     * @param playlist Playlist to save.
     * @param filename Name of file to save playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        try
        {
        	if ((playlist != null) &&
        			(filename != null) && !"".equals(filename))
        	{
                this.setStatus(PlaylistStatus.SAVING);
    			// Stored in the shared field so CANCEL can mark it; onDestroy leaves it alone
    			// while the status is SAVING.
    			this.loader = new Playlist.PlaylistLoader(playlist);
    			if (this.loader != null)
    			{
    				// An IOException here skips the SAVED broadcast and falls through to the error
    				// path below.
    				this.loader.save(this, filename);
		    		this.setStatus(PlaylistStatus.SAVED);
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(Audio283084_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_FILENAME, filename);
		            this.sendBroadcast(broadcastIntent);
    			}
    			// Leaving here bypasses the ERROR_SAVING report that every other path reaches.
    			return;
            }
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        // Reached when the playlist or filename is missing or the write threw.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
    }
    
    /**
     * Write status to shared prefs.
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
    	// Field first, for onDestroy and broadcastError; commit then writes the preference
    	// synchronously on this thread, so readStatus sees the value once this returns.
    	this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
        		SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(Audio283084_PlaylistManager.STATUS,
        				status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * Broadcast error message
     */
    private void broadcastError(String filename,
    		String playlistName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio283084_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before this call, so the broadcast reports why the
        // step ended.
        broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_STATUS, 
        		this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_FILENAME, 
            		filename);
        }
        if (playlistName != null)
        {
            broadcastIntent.putExtra(Audio283084_PlaylistManager.EXTRA_PLAYLIST_NAME, 
            		playlistName);
        }
        this.sendBroadcast(broadcastIntent);
    	
    }

    /**
     * Handles a CANCEL request at once, before any queued work runs, by
     * cancelling the current loader and expander and stopping the service.
     * Every intent is then passed on to the work queue.
     *
     * @param intent Intent (action to perform).
     * @param flags Flags (see {@link android.app.Service#onStartCommand(Intent, int, int)}).
     * @param startId Start id (see {@link android.app.Service#onStartCommand(Intent, int, int)}).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) &&
        		ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread before this intent is queued, so it reaches work that
            // onHandleIntent is doing right now.
            this.cancelled = true;
    		// Mark the loader as cancelled.
    		if (this.loader != null)
    		{
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (this.expander != null)
    		{
    			this.expander.cancel();
    		}
    		this.stopSelf();
        }
        // The CANCEL intent is still handed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
