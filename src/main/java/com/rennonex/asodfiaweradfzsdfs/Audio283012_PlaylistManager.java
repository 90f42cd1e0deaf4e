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
 * An {@link IntentService} subclass for loading, expanding and saving playlists stored in files.
 * Only one playlist is handled at a time; the current playlist is stored in the {@link #currentPlaylist} property.
 */
public class Audio283012_PlaylistManager extends IntentService {
    /** Currently active playlist. */
    private static Playlist currentPlaylist;

    /** Status of playlist file store/loader */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Playlist file store/loader */
    private volatile Playlist.PlaylistLoader fileStore;
    /** Playlist expander */
    private volatile Playlist.PlaylistExpander expander;
    /** If <code>true</code>, cancel what you're doing */
    private volatile boolean cancelled;

    /**
     * The string names the IntentService worker thread; intents are handled on it one at a time,
     * in order.
     */
    public Audio283012_PlaylistManager() {
        super("Audio283012_PlaylistManager");
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // XXX Core Service Implementation
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads a playlist from a file
     * @param fileName Name of file to read from.
     * @param maxAge Maximum age in milliseconds of the stored playlist. If this is greater than zero and the stored
     * playlist is older than this (or its time lies in the future), the status is set to stale and no playlist is returned.
     * <br />If this parameter is zero or less, it is ignored and the loader will make no attempt to evaluate the age of the playlist.
     * @return If successful, the loaded playlist and its items. If unsuccessful, <code>null</code>.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stays null unless the load succeeds and the age check passes; callers read the status to
        // learn why.
        Playlist loaded = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) { // Load the dang playlist
            try {
                // Taken before the load, so time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A load that is cancelled or fails without an exception sets no status here, so
                // the status set by the caller (LOADING) remains.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) { // if the load wasn't cancelled and didn't fail
                    if (maxAge > 0) { // Evaluate age of playlist
                        // With the default maxAge 86400000 (24 hours) and a timestamp 90000000 ms
                        // before now, age exceeds maxAge and the playlist is STALE. A negative age
                        // means a timestamp in the future, which is also stale.
                        long age = now - fileStore.timestamp;
                        if (age < 0 || age > maxAge) { // set status stale and don't return the playlist
                            setStatus(PlaylistStatus.STALE);
                        } else { // age is within acceptable range, return the playlist
                            loaded = fileStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else { // wasn't told to evaluate age, return the playlist
                        loaded = fileStore.getPlaylist(this);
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
        return loaded;
    }

    /**
     * Saves the specified playlist to a file
     * @param playlist Playlist to save
     * @param fileName File name to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name, or a null playlist, falls through to ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set before fileStore is replaced, so onDestroy sees SAVING and leaves the store
            // running.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try { // Save the playlist
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) { e.printStackTrace(); }
        }
        // Reached on invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // XXX Public accessor methods, utility methods, and callback handlers
    //////////////////////////////////////////////////////////////////////////////////////////
    
    /** Reads the stored status of the playlist manager */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Same preferences name as setStatus. valueOf throws IllegalArgumentException if the stored
        // name is no longer an enum constant, so renaming a constant breaks stored values.
        SharedPreferences p = ctx.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS"))
            s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /** Sets the status of the playlist manager and stores it in the preferences */
    private void setStatus(PlaylistStatus s) {
        // The field feeds the STATUS extra of broadcasts; the preference lets static readers see
        // the status without the service instance.
        status = s;
        SharedPreferences p = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor edit = p.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                edit.commit();
            }
        }
    }

    /** Current playlist */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Set current playlist.
     * @param playlist Playlist to set
     * @see #getCurrentPlaylist()
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Broadcasts an error message
     * @param fileName (Optional) file name the operation may have been applied to. Can be <code>null</code>.
     * @param playlistID (Optional) playlist ID the operation may have been applied to. Can be <code>null</code>.
     */
    private void broadcastError(String fileName, String playlistID) {
        // Callers set the status first, because the STATUS extra copies its current value. Null
        // arguments leave their extras absent.
        Intent intent = new Intent();
        intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null) intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);
    }
    
    /** If <code>true</code>, is in the process of expanding the playlist */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /** If <code>true</code>, is in the process of loading */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // EXPANDING counts as loading here.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /** If <code>true</code>, is in the process of saving the playlist */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // EXPANDING counts as saving as well.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // XXX Service Lifecycle Callbacks
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled. A running load is cancelled by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // XXX Intent Handlers
    //////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand runs on the main thread while this runs on the worker thread, which is
        // why the shared fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to 24 hours (86400000 ms).
                long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Checked after the load returns, because a CANCEL can set these from the main
                    // thread while it runs.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) { // Broadcast PLAYLIST_LOADED intent
                        if (loaded != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success; it is static, so it outlives this service
                            // instance.
                            currentPlaylist = loaded;
                            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(bcast);
                        }
                    } else { // Error 
                        Intent err = new Intent();
                        err.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        err.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
                        // stopped without an exception.
                        err.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        err.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(err);
                    } // end broadcast error
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } // end if-else respond or not to bad intent
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by an earlier LOAD or EXPAND; if there is none,
                // ERROR_EXPANDING is sent without an ID.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    String expandedID = toExpand.id;
                    // All four array IDs must be supplied. The default 0 is not a valid resource
                    // ID, so getStringArray throws Resources.NotFoundException.
                    int filesRes = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRes = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savedID = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null name still reads the flag; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(savedID))
                        saveAfterExpanding = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // A new expander is made per intent; the metadata is copied so the
                            // expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesRes);
                                String[] titles = r.getStringArray(titlesRes);
                                String[] descriptions = r.getStringArray(descRes);
                                String[] trackTypes = r.getStringArray(typesRes);
                                expander.author = toExpand.author;
                                expander.annotation = toExpand.annotation;
                                expander.info = toExpand.info;
                                expander.artwork = toExpand.artwork;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } // end if-elseif notify which step failed/cancelled
                    // Checked after expand returns, since a CANCEL may arrive during it.
                    if (expander != null && expander.isCancelled()) { // if cancelled, notify failure
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (expanded != null) { // send broadcast indicating the playlist is expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the save, so a later SAVE also writes the expanded
                            // playlist.
                            currentPlaylist = expanded;
                            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(bcast);
                        }
                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) // if requested, save to disk here
                            savePlaylist(expanded, savedID);
                    } else { // Error, send broadcast indicating cannot expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedID);
                    } // end if-else notify success or failure
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.CANCEL".equals(action)) { }
        }
    }

    /**
     * CANCEL is acted on here because onHandleIntent would only receive it after the running
     * intent finishes. The super call still queues it, and that branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancel intent, in which case cancel the operation
        if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
