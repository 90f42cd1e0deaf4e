/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, for load,
 * expand and save actions, and reports each outcome as a broadcast. The last status is written to
 * private shared preferences as well as a field, so static callers can query it when no service
 * instance exists. A loaded or expanded playlist goes into a static field that later EXPAND and
 * SAVE intents read, so an expand only works after a load has filled it. Cancel intents are
 * intercepted in onStartCommand on the main thread, which sets a volatile flag and cancels the
 * current loader or expander while the worker is still busy.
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
 * Service that loads, expands and saves the playlist in the background.
 * Progress and results are reported through broadcasts, and the last status
 * is kept in shared preferences.
 */
public class Audio283031_PlaylistManager extends IntentService {

    /** The current playlist that has been either loaded or expanded.
     * Use getCurrentPlaylist() if you want to access outside of this class. */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last passed to setStatus; broadcasts read it for their STATUS extra, and
     * onDestroy reads it on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel action is received. */
    private volatile boolean cancelled;
    
    /** Currently loading or saving playlist xml. */
    private volatile Playlist.PlaylistLoader loader;
    /** Currently expanding playlist xml. */
    private volatile Playlist.PlaylistExpander expander;

    /** The last loaded or expanded playlist. */
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called from outside.
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and its
     * timestamp is young enough; otherwise returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as the caller set it if the loader reports cancel or failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from the start of this call rather
                // than after reading the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less disables the age check; a negative age
                    // (timestamp later than now) counts as stale. Example: with the default
                    // 86,400,000 ms and a timestamp two days old, age is 172,800,000, so status
                    // becomes STALE and null is returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException notFoundE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /** 
     * Gets the current status of the playlist manager.
     * Returns the same status values that can be
     * broadcast from the service. The current status is persisted so this can be called
     * even when service no longer running. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // setStatus stores name(), so valueOf round-trips to the same constant; a missing key
            // falls back to UNKNOWN.
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the playlist that getCurrentPlaylist returns and that later EXPAND and SAVE intents
     * act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio283031_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the playlist is written through a new loader, which replaces the loader field so
     * onDestroy and cancel see it.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set before the loader is created so onDestroy sees SAVING and leaves the save
            // running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null) {
                try {
                    loader.save(Audio283031_PlaylistManager.this, filename);
                    // Status is committed before the PLAYLIST_SAVED broadcast, so a receiver
                    // calling getStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    expandedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(expandedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply, so the new value is on disk before the method returns and
     * before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it answers even when no service instance is running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio283031_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio283031_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while it is saving.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly, the same way
            // onStartCommand does.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
     * Handles the load, expand and save actions and broadcasts the result of each.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action first sets a status, then reports the outcome with a broadcast matching that
        // final status.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // Default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // default to 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load so a cancel received by onStartCommand during loading
                    // wins over any result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast so receivers calling
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(localPlaylist);
                            loadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Covers stale, not found, load errors and silent loader failure; the
                        // STATUS extra tells receivers which one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // An empty or missing filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load or expand left in the static field.
                Playlist localPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (localPlaylist != null) {
                    playlistId = localPlaylist.id;
                    // Missing resource id extras default to 0.
                    int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Optional filename - used to save after expanding when requested
                    String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // Only an empty string disables saving; a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before expansion starts is reported here, and the check at
                    // the end skips reporting it again.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                    }
                    else if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source id and name, and the fields copied
                            // below, so the expanded playlist keeps its class name, owner, folder
                            // and sort order.
                            expander = new Playlist.PlaylistExpander(localPlaylist.id,
                                    localPlaylist.name);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id of 0
                                // or one that does not exist.
                                String[] resourceIds = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Always use the same owner
                                expander.className = localPlaylist.className;
                                expander.ownerId = localPlaylist.ownerId;
                                // Assume the same root path
                                expander.folder = localPlaylist.folder;
                                expander.sortOrder = localPlaylist.sortOrder;
                                expandedPlaylist = expander.expand(resourceIds, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Outcome order: already cancelled, then cancelled during expansion, then
                    // success, otherwise ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before expanding.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as with a load, so receivers read the
                            // expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist as it stands when this intent reaches the worker,
                // after any earlier queued load or expand.
                Playlist localPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                savePlaylist(localPlaylist, filename);
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /** Handles cancel requests as soon as they arrive instead of queueing them behind running work. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel work that the
        // worker thread is still doing.
        if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
