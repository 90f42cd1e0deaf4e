/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * broadcast and persisting a status name in SharedPreferences that other components read through
 * readStatus, isLoading, isSaving and isExpanding. A static cached playlist is shared across
 * intents: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE
 * need an earlier LOAD or setCachedPlaylist. Cancellation is handled in onStartCommand on the
 * caller's thread. It sets a flag and marks the current loader or expander cancelled, and the
 * worker checks these after its work. Every status change goes through setStatus before the
 * matching broadcast, because broadcasts carry the status field.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283078_PlaylistManager extends IntentService {
    
    /**
     * Intents with these actions are queued to onHandleIntent; CANCEL is also handled earlier, in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.SAVE";
      
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT and carrying EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID or EXTRA_STATUS as the outcome allows.
     */
    public static final String ACTION_ERROR =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
        "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_SAVED";
      
    /** some keys in extras */
    private static final String EXTRA_FILENAME =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, LOAD uses 1000*60*60*24 = 86,400,000 ms; a value of 0 or less turns the
     * staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public because receivers read it from the EXPANDED and ERROR broadcasts; EXTRA_STATUS holds
     * a PlaylistStatus name().
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** the most recently obtained playlist */
    private static Playlist cachedPlaylist;
    
    /** other class vars */    
    private volatile Playlist.PlaylistLoader store = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; once true it stays true for this service instance, so each
     * later LOAD or EXPAND it handles reports as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
        
    public Audio283078_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio283078_PlaylistManager");
    }
    
    /**
     * Returns the most recently loaded or expanded playlist.
     * @return most recently obtained playlist or null
     */
    static Playlist getCachedPlaylist() { return cachedPlaylist; }
    
    /**
     * Loads the specified playlist, if it can be loaded.  Returns
     * loaded Playlist, or null if not found or unable to be loaded.
     * @param fileName name of playlist file
     * @param maxAgeInMillis if greater 0, the max age of the playlist,
     *      in millisecs; older playlists are considered stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist restoredPlaylist = null;
        // A new loader per call lets onStartCommand and onDestroy reach the load currently in
        // progress through the store field.
        store = new Playlist.PlaylistLoader();
        
        if (store != null) {
            try {
                // Time is taken before loading, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled or failed load returns null and leaves the status at whatever the
                // caller set, LOADING for the LOAD action.
                if ((!store.isCancelled()) && (!store.isFailed())) { // if not cancelled
                    long then = store.timestamp;
                    long ageInMillis = now - then;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an
                    // age over the limit, so STALE and null; a timestamp in the future gives a
                    // negative age, also STALE.
                    if ( (maxAgeInMillis > 0) && 
                            ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        restoredPlaylist = store.getPlaylist(this);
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
        return restoredPlaylist;
    }
    
    /**
     * Reads and returns persisted status of PlaylistManager.
     * @param callingActivity context used to read the preferences
     * @return status read, or UNKNOWN if no status was stored
     */
    static PlaylistStatus readStatus(ContextWrapper callingActivity){
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that setStatus writes; valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
        SharedPreferences prefs = callingActivity.getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")){
                value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }
    
    /**
     * Caches the specified playlist so it can be expanded or saved later.
     * @param p playlist to cache
     */
    static void setCachedPlaylist(Playlist p) { cachedPlaylist = p; }
    
    
    /**
     * Saves the specified playlist, using file path and name in filespec.
     * @param pl the playlist to be saved (if null, nothing is saved)
     * @param filespec playlist file to be saved (if null or empy string, nothing saved)
     */
    private void savePlaylist(Playlist pl, String filespec){
        // A missing playlist or filename is reported as ERROR_SAVING; broadcastError leaves a null
        // filespec out of the intent.
        if ((pl == null) || (filespec == null) || ("".equals(filespec))) { 
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filespec, null);
            return;
        }

        // Persisting SAVING first makes isSaving true during the write, and onDestroy leaves the
        // loader uncancelled while this status holds.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(pl);
        if (store == null) { return; }
        try {
            // An IOException from save leads to ERROR_SAVING and an error broadcast; success leads
            // to SAVED and then PLAYLIST_SAVED with the filename.
            store.save(this, filespec); // save it
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filespec);
            sendBroadcast(i);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filespec, null);
        }
    }
    
    /**
     * Persists the specified status.
     * @param status to persist
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        // commit() writes synchronously, so a receiver that calls readStatus after the following
        // broadcast sees the new value.
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Broadcasts error that occurred after persisting status.
     * @param filespec relative path to playlist file (may be null)
     * @param id playlist id (may be null)
     */
    private void broadcastError(String filespec, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller calls setStatus with the error status
        // before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filespec != null) {
            i.putExtra(EXTRA_FILENAME, filespec);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(i);
    }
    
    /**
     * @return true if expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio283078_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return true if loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
        // an automatic save.
        PlaylistStatus status = Audio283078_PlaylistManager.readStatus(context);
        return ( (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING) );
    }
    
    /**
     * @return true if saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio283078_PlaylistManager.readStatus(context);
        return ( (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING) );
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
    }
    
    @Override
    public void onDestroy(){
        // While status is SAVING the loader is not marked cancelled, so a save in progress keeps
        // going; otherwise a running or pending load is cancelled through its state field.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if ((store.isRunning()) || (store.isPending()) ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null) && ((expander.isRunning() || (expander.isPending()))) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD: the filename and max age extras drive loadPlaylist, and the outcome is LOADED,
            // NOT_LOADED or an ERROR broadcast.
            if (ACTION_LOAD.equals(action)) { // ======= Action Load ========
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSeconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000 * 60 * 60 * 24);
                
                // An empty or missing filename is rejected before any loader is made.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSeconds);
                
                    // Cancellation is checked before the result, so the status from loadPlaylist
                    // (FRESH, for example) is replaced by CANCELLED_LOADING even when a playlist
                    // was read.
                    if ((cancelled) ||
                            ((store != null) && (store.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast, so a receiver calling
                            // getCachedPlaylist gets the new playlist; the status stays FRESH.
                            cachedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader failed without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(i);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) { // ===== Action Expand ========
                // EXPAND builds a fuller playlist from the cached one plus four string-array
                // resources, then may save it.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist in = cachedPlaylist;
                if (in != null) { 
                    final String id = in.id;
                
                    // A missing ID extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that doesn't exist, so callers must
                    // supply all four IDs.
                    final int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);                
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; a null filename with the flag true
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(fileName)) ? false : // saving requires a filename
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expandedPlaylist = null;
                    
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expand entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, in.id);
                        return;
                    } else  if (in != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and title from the cached playlist and copies
                            // its other metadata before expanding with the four arrays.
                            expander = new Playlist.PlaylistExpander(in.id, in.title);
                            if (expander != null) {                            
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.author = in.author;
                                expander.info = in.info;
                                expander.annotation = in.annotation;
                                expander.artwork = in.artwork;
                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any playlist that was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);   
                        
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast, so receivers and a later
                            // SAVE see the expanded playlist.
                            cachedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) { // auto-save
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no cached playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // ==== Action Save ======
                // SAVE writes the cached playlist; if none is cached, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));                
             
            } else if (ACTION_CANCEL.equals(action)) { // === Action Cancel
                // The cancel itself was carried out in onStartCommand when the intent arrived.
                ; // do nothing
                
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) { 
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still active.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startid);
    }
    
}
