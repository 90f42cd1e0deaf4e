/*
 * Runs playlist work as a queued background service. LOAD, EXPAND and SAVE intents are handled one
 * at a time in onHandleIntent, and each reports its outcome as a broadcast. The handlers share the
 * static currentPlaylist: LOAD replaces it with the loaded playlist, EXPAND reads it and replaces
 * it with the expanded one, and SAVE writes it out. Every status change goes through setStatus,
 * which also persists it so the static readStatus-based checks can query progress from other
 * components. A CANCEL intent is caught in onStartCommand, which flags the in-flight loader and
 * expander and stops the service.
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
 * As an IntentService, its onHandleIntent runs queued intents one after another on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio283030_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; within this class it is only replaced after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the persisted copy, and broadcasts read it when they are
     * built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the most recent loader, created by loadPlaylist or savePlaylist; the main thread marks
     * it CANCELLED on a CANCEL intent or on destroy.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * The expander from the latest EXPAND; it stays set afterwards, so its cancelled state also
     * counts in the cancellation check of later LOAD intents.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    
    /**
     * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND intents handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio283030_PlaylistManager() {
        super("Audio283030_PlaylistManager");
    }

    /**
     * Returns the internally cached {@link com.rennonex.asodfiaweradfzsdfs.Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String id, long maxAgeMillis) {
        // Returns null unless the load succeeds and is fresh enough, and the status left behind
        // says why. FRESH, STALE, NOT_FOUND or ERROR_LOADING is set here, while a cancelled or
        // failed loader sets nothing and leaves the caller's LOADING.
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, id);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90,000,000 ms before
                    // now, offset is 90,000,000, which exceeds 86,400,000, so the status is STALE
                    // and null is returned.
                    long offset = now - playlistFile.timestamp;
                    // A zero or negative maxAgeMillis turns off the age check; a negative offset,
                    // meaning a timestamp later than now, also counts as stale.
                    if (maxAgeMillis > 0 && (offset < 0 || offset > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the status that setStatus persisted, so any component with a ContextWrapper can check
     * progress without binding; a missing key gives UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = 
            wrapper.getSharedPreferences(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager", 
                    Context.MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails before any loader is made; the error broadcast then
        // carries the filename only if it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile with a saving loader, so a CANCEL arriving now marks this one,
        // while onDestroy leaves it alone as long as the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.save(Audio283030_PlaylistManager.this, filename);

            // SAVED is persisted before the PLAYLIST_SAVED broadcast, so a receiver that calls
            // readStatus already sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent
                .setAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSavedIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent
                .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", 
                        filename);
            sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves the status to the prefs
     */
    private void setStatus(PlaylistStatus status) {
        // Uses the same preferences name and key that readStatus reads; commit writes
        // synchronously on the calling thread, so the stored value is current once this returns.
        this.status = status;
        SharedPreferences statusPrefs = 
            getSharedPreferences(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager", 
                    Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString("STATUS", status.name());
                statusPrefsEditor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error
     */
    private void broadcastError(String filename, String playlistId) {
        // Takes the status from the field at send time, so every caller sets its error status
        // first; all error broadcasts share one action and are told apart by that status extra.
        Intent errorIntent = new Intent();
        errorIntent
            .setAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.ERROR");
        errorIntent
            .addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent
            .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        // include the filename if there is one
        if (filename != null) {
            errorIntent
                .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        // include the playlist id if there is one
        if (playlistId != null) {
            errorIntent
                .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
        
    }
    
    /**
     * True if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True if the playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // can't cancel the file if saving
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked, so a finished one keeps its state.
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled regardless of the current status.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Each action string is matched exactly; an intent with any other action, or none,
            // does nothing.
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.LOAD".equals(action)) { 
                // LOADING is persisted first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // load the playlist file (if it's not too old)
                long maxAgeMillisecs = intent
                    .getLongExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                            86400000L);
                // Without the MAX_AGE_MILLISECS extra the default of 86400000 ms, one day,
                // applies; a null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) { 
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading: a CANCEL flag, a cancelled loader or
                    // a cancelled expander each give CANCELLED_LOADING, overriding whatever status
                    // loadPlaylist set.
                    if (!cancelled &&
                            ((playlistFile == null || !playlistFile.isCancelled()) 
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())
                        )) {
                        if (playlist != null) { 
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                    .setAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load, and before receivers are notified.
                                currentPlaylist = playlist;
                                // include the filename
                                loadedIntent
                                    .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", 
                                            filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra carries loadPlaylist's outcome: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent
                                .setAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent
                                .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent
                                .putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // use the current playlist;
                // without one we cannot proceed
                playlist = currentPlaylist;
                if (playlist != null) { 
                    // The id is kept so error broadcasts name the source playlist even when
                    // expansion produces nothing.
                    String playlistId = playlist.id;
                    String filename = null;
                    // Each array resource extra falls back to Resources.ID_NULL when the sender
                    // omits it.
                    int filesId = 
                        intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
                    int titlesId =  
                        intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL);
                    int descriptionsId =
                        intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
                    int trackTypesId =
                        intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL);
                    // A missing FILENAME extra leaves filename null, which passes the empty-string
                    // check below; with SAVE_AFTER_EXPANDING set, savePlaylist then reports
                    // ERROR_SAVING.
                    filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // should the playlist be saved?
                    boolean savePlaylist = 
                        ((!"".equals(filename)) 
                                && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist builtPlaylist = null;
                    // report the cancellation if the user has cancelled
                    if (cancelled) {
                        // A CANCEL that arrived before expansion started stops here without
                        // building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) { 
                        // get the relevant array resources
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is created with the source id and name, and the
                            // remaining metadata is copied onto it before expand runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                trackTypes = resources.getStringArray(trackTypesId);
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.genre = playlist.genre;
                                playlistBuilder.artwork = playlist.artwork;
                                // expand and build run on this worker thread, so a CANCEL on the
                                // main thread can cancel the expander while they run.
                                builtPlaylist = playlistBuilder
                                    .expand(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                            } else {
                                builtPlaylist = null;
                            }
                        } else {
                            builtPlaylist = null;
                        }
                    } else {
                        builtPlaylist = null;
                    }
                    // The cancel check comes before the result check, so a cancellation during
                    // expansion reports CANCELLED_EXPANDING even if build still returned a
                    // playlist.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (builtPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = builtPlaylist;
                            expandedIntent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", 
                                    builtPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (savePlaylist) {
                            // Saving follows the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING; a save failure leaves the
                            // expanded currentPlaylist in place.
                            savePlaylist(builtPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.CANCEL".equals(action)) { 
            cancelled = true;
            if (playlistFile != null) {
                // Marking the loader CANCELLED is what loadPlaylist's isCancelled check and the
                // LOAD handler's cancellation check read.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf stops the service and so leads to onDestroy, which checks the loader and
            // expander for cancellation again.
            stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass, which queues it, and onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
