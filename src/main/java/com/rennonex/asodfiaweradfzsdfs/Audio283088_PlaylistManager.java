/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread. It
 * records each phase as a PlaylistStatus in shared preferences and reports each outcome by
 * broadcast. LOAD reads a file through Playlist.PlaylistLoader and rejects it when it is older
 * than a maximum age. EXPAND builds a new playlist from the current one plus four string-array
 * resources and can save it afterwards, while SAVE writes the current playlist. The current
 * playlist lives in a static field, so EXPAND and SAVE depend on an earlier successful LOAD,
 * EXPAND or a call to setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, outside
 * the worker thread, by flagging and cancelling the loader and expander that onHandleIntent may be
 * using.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283088_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last persisted status, written by setStatus and read by the
     * static query methods.
     */
    private static final String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written from onStartCommand and read from the worker thread in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single intent and a single service instance; it is
     * replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned on the worker thread and read from onStartCommand and onDestroy to cancel it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it always refers to the most recent
     * load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio283088_PlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audio283088_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough. Stale, missing and unreadable files return null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A failed or cancelled load also returns null but leaves the status unchanged.
     * Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an age of
     * 90000000, which exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        long now;
        long lastModified;
        long age;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())) {
                    lastModified = this.playlistLoader.timestamp;
                    // A timestamp in the future makes age negative, and such a file counts as
                    // stale unless maxAgeMillis disables the check.
                    age = now - lastModified;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and no stack trace, unlike other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise the stored text goes to valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING plus an error broadcast.
     * Otherwise it moves through SAVING to SAVED and broadcasts PLAYLIST_SAVED with the file name,
     * and an IOException during the write falls back to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a LOAD; onDestroy leaves this loader alone while the
        // status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The in-memory field is set first and commit writes synchronously, so the persisted status is
     * updated before the caller sends any broadcast.
     */
    private void setStatus(PlaylistStatus statusIn) {
        this.status = statusIn;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, statusIn.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the status before calling
     * this. The file name and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the loader, unless a save is in progress, and the expander, but each only while it
     * is running or pending. The loader is cancelled by setting its state directly, and the
     * expander through its cancel method.
     */
    @Override
    public void onDestroy() {
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist localPlaylist;
            String action = intent.getAction();
            Intent broadcastIntent;
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long maxAgeMillis = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // during the load discards even a successfully loaded playlist.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist changes only on this success path,
                            // before receivers are notified.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra carries the status that loadPlaylist left, such as
                        // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and an
                // error broadcast with no file name or ID.
                setStatus(PlaylistStatus.EXPANDING);
                localPlaylist = getCurrentPlaylist();
                if (localPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistID = localPlaylist.id;
                    // Each ID names a string-array resource, and the four arrays are passed to
                    // expand in the order files, titles, descriptions and types.
                    int filesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName2 = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // Saving is skipped only for an empty file name. Example: a null name passes
                    // this check, and if SAVE_AFTER_EXPANDING is true, savePlaylist then rejects
                    // the null name with ERROR_SAVING.
                    boolean savePlaylist = "".equals(fileName2) ? false : intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id and name, then its
                            // timestamps, description and genre, so the built playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);
                                this.playlistExpander.lastModified = localPlaylist.lastModified;
                                this.playlistExpander.expiresAt = localPlaylist.expiresAt;
                                this.playlistExpander.description = localPlaylist.description;
                                this.playlistExpander.genre = localPlaylist.genre;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander yields CANCELLED_EXPANDING even if a playlist was
                    // built. A null result, for example when getResources returned null, yields
                    // ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers
                            // see the expansion before any SAVED or error broadcast.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, fileName2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this SAVING status into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                localPlaylist = getCurrentPlaylist();
                savePlaylist(localPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs before the intent is queued for the worker thread, so CANCEL can reach a LOAD or EXPAND
     * that onHandleIntent is still working on. The CANCEL intent is still passed to super and
     * later reaches onHandleIntent, which does nothing with it. stopSelf stops the service, and
     * onDestroy then repeats the cancellation checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
