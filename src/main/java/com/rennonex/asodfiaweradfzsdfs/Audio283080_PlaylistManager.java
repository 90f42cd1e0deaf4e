/*
 * An IntentService that handles load, expand and save requests one intent at a time on its worker
 * thread, while a cancel request is acted on in onStartCommand as soon as it arrives on the main
 * thread. Each handler reports progress through setStatus, which keeps the status in a volatile
 * field and commits it to private shared preferences, so readStatus and the isXxx helpers can
 * query it from any ContextWrapper. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save requests take as their input. The store and
 * expander fields hold the work in flight so that cancellation and onDestroy can flag it.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves the current Playlist in the background. Progress is reported through
// broadcasts and a status kept in shared preferences.
public class Audio283080_PlaylistManager extends IntentService
{
    /**
     * Replaced by each loadPlaylist and savePlaylist call, and read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel action in onStartCommand and never reset in this instance, so any later
     * load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value given to setStatus; broadcasts read its name, so setStatus has to run
     * before a broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared across service instances and with callers of getPlaylist and
     * setPlaylist; it is written on a successful load or expand and read as the input to expand
     * and save.
     */
    private static Playlist currentPlaylist;
    public Audio283080_PlaylistManager() {
        super("Audio283080_PlaylistManager");
    }
    
    /**
     * Preferences file and key under which setStatus stores the status enum's name and readStatus
     * reads it back.
     */
    static final String SHARED_PREFS_FILE = "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager";
    static final String PLAYLIST_STATUS_SHAREDPREF = "STATUS";
    
    // action: load Playlist
    static final String BROADCAST_PLAYLIST_LOADED = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOTLOADED = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    //// action: expand Playlist
    static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    // action: save Playlist
    static final String BROADCAST_PLAYLIST_SAVED = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // broadcast extras: error
    static final String BROADCAST_ERROR_MESG = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.ERROR";
    /**
     * Used both as an incoming intent extra and as an extra on outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = 
        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = 
        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
    
    // broadcast extras: other
    static final String EXTRA_PLAYLIST_ID = 
        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
    
    // intent actions
    private static final String ACTION_CANCEL = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.SAVE";
    
    // intent extras
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static Playlist getPlaylist() { return currentPlaylist; }
    
    static void setPlaylist(Playlist plIn) { currentPlaylist = plIn; }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise it parses the stored name, and a
     * name matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_FILE, 
                                                                 ContextWrapper.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PLAYLIST_STATUS_SHAREDPREF)) {
                rv = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_STATUS_SHAREDPREF, 
                                                              PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * While the status is SAVING the loader is left untouched, so a save in progress is not
     * flagged cancelled; otherwise a pending or running loader is marked cancelled by setting its
     * state directly, and an active expander is cancelled.
     */
    @Override
    public void onDestroy() {
        
        if (status != PlaylistStatus.SAVING) {
        	
	        if ((store != null) && (store.isPending() || store.isRunning())) {
	            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
	        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Load, expand and save each set their in-progress status before any work, so readStatus
     * reports LOADING, EXPANDING or SAVING while the worker runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms equals 24 hours (24 * 60 * 60 * 1000).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                Playlist pl = null;
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded; an expander left cancelled by an earlier expand also
                    // counts here.
                    if ( cancelled 
                      || (store != null && store.isCancelled())
                      || (expander != null && expander.isCancelled()) ) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers calling getPlaylist see the new one.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOTLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader reports failure without throwing.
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
                
                boolean saveAfterExpanding = false;
                Playlist plin = currentPlaylist;
                Playlist plout = null;
                
                if (plin != null) {
                    String playlistId = plin.id;
                    
                    // expand Playlist
                    final int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so the save flag is read and
                    // savePlaylist later rejects the null name with ERROR_SAVING; only an empty
                    // string skips the flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // A cancel seen before expansion starts ends the intent at once, leaving
                    // currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plin.id);
                        return;
                    } else {
                        if (plin != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                // The expander takes the id and name at construction and the url,
                                // artwork, icon url and sort order from the input playlist; expand
                                // then consumes the four resource arrays before build produces the
                                // result.
                                expander = new Playlist.PlaylistExpander(plin.id, plin.name);
                                if (expander != null) {
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                                    
                                    expander.url = plin.url;
                                    expander.artwork = plin.artwork;
                                    expander.iconUrl = plin.iconUrl;
                                    expander.sortOrder = plin.sortOrder;
                                    
                                    plout = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    
                    // Checked ahead of the result, so a cancel arriving during expansion is
                    // reported even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (plout != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (plout != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = plout;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plout.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving runs in the same intent, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(plout, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
                ;
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker is still busy with an earlier intent. The cancel intent is still
     * passed to super and so reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                    
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when loading succeeds and the data is fresh; every other outcome
     * returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long MaxStalePlaylistKeepAliveMillis) {
        Playlist rv = null;
        
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                
                // A loader that is cancelled or failed without throwing yields null and leaves the
                // status as LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long lastModified = store.timestamp;
                    long checkAge = now - lastModified;
                    // A limit of zero or below turns off the age check. With the 24-hour default,
                    // a timestamp 25 hours old gives checkAge 90000000, above 86400000, so the
                    // result is STALE; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if ( (MaxStalePlaylistKeepAliveMillis > 0L) 
                            && (   (checkAge < 0L) 
                                || (checkAge > MaxStalePlaylistKeepAliveMillis)
                               )
                       ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rv = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }
    
    /**
     * Wraps the playlist in a new loader and writes it to the file; success sets SAVED, broadcasts
     * and returns early, while null input, an empty filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist plin, final String filename) {
        if ((plin != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            store = new Playlist.PlaylistLoader(plin);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first so that broadcasts on this instance read the new value; commit writes
     * synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, 
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_SHAREDPREF, inStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name plus whichever of filename and playlist id is non-null, so
     * callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_MESG);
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
}
