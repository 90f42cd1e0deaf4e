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
public class Audio283107_PlaylistManager extends IntentService {
    /**
     * If set to {@code true}, an action has been requested to cancel the current
     * load/expand/save task being managed by this service.
     */
    private volatile boolean cancelled;

    /**
     * A {@link Playlist} "expander" used by this class to manage the
     * details of {@link Playlist} expansion operations.
     *
     * @see Playlist.PlaylistExpander
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A {@link Playlist} "storage" used by this class to manage the
     * details of {@link Playlist} load and save operations.
     *
     * @see Playlist.PlaylistLoader
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * The current playlist being managed by this class.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of this service.
     *
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the current playlist being managed by this class, or {@code null}
     * if no playlist is being managed.
     *
     * @return the current playlist being managed by this class, or {@code null}
     * if no playlist is being managed
     */
    static Playlist getPlaylist() {
        // Static, so the playlist outlives any one service instance within the process and other
        // components can read it without binding to the service.
        return currentPlaylist;
    }

    /**
     * Returns the current status of this service.
     *
     * @param context
     *            the context
     * @return the current status of this service
     *
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Read from shared preferences rather than the instance field, so callers without the
        // service instance see the last status that setStatus committed. UNKNOWN is returned when
        // nothing has been stored. A stored value must be the exact name of a PlaylistStatus
        // constant, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // check whether status is saved in shared preferences
            if (sharedPreferences.contains("STATUS")) {
                // retrieve last saved status
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns {@code true} if this service is expanding a
     * {@link Playlist}, {@code false} otherwise.
     *
     * @param context
     *            the context
     * @return {@code true} if this service is expanding a
     * {@link Playlist}, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if this service is loading or expanding a
     * {@link Playlist}, {@code false} otherwise.
     *
     * @param context
     *            the context
     * @return {@code true} if this service is loading or expanding a
     * {@link Playlist}, {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // methods return true.
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if this service is saving or expanding a playlist,
     * {@code false} otherwise.
     *
     * @param context
     *            the context
     * @return {@code true} if this service is saving or expanding a playlist,
     * {@code false} otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist being managed by this class.
     *
     * @param playlist
     *            the current playlist being managed by this class
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Constructs a new {@code Audio283107_PlaylistManager}.
     */
    public Audio283107_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio283107_PlaylistManager");
    }

    /**
     * Loads the playlist saved with the given filename.
     * <p>
     * Only recently-saved playlists will be loaded. If the timestamp of the
     * playlist is older than the specified maximum age, the playlist will not
     * be loaded. A maximum age of zero or less disables this check.
     * </p>
     *
     * @param filename
     *            the filename of the playlist to be loaded
     * @param maxAgeMilliseconds
     *            the maximum age, in milliseconds, of the saved playlist to be
     *            loaded
     * @return the saved playlist that was loaded, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // create playlist loader
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before the file is opened, so time spent opening does not count towards
                // the age. If the loader reports cancelled or failed after opening, null is
                // returned and the status is left as the caller set it.
                long now = System.currentTimeMillis();

                // open saved playlist file for reading
                playlistStorage.load(this, filename);
                // check if playlist loading was cancelled or failed
                if (playlistStorage.isCancelled()
                        || playlistStorage.isFailed()) {
                    // nothing to do
                    return null;
                }
                // check timestamp
                long age = now - playlistStorage.timestamp;
                // A maxAge of zero or less disables the check. A negative age, meaning a timestamp
                // in the future, counts as stale. For example, with the default 86400000 ms (24
                // h), a file saved 3 h ago (age 10800000) is read, while one saved 25 h ago is
                // reported STALE and not read.
                if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                    // read playlist from file
                    playlist = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    // playlist too old
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is NOT_FOUND, not an error. The caller then broadcasts
                // PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the load was cancelled, failed, stale, missing or unreadable. The stored
        // status tells these cases apart.
        return playlist;
    }

    /**
     * Saves the specified playlist with the given filename.
     *
     * @param playlist
     *            the playlist to be saved
     * @param filename
     *            the filename to be used to store the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written in this case. The error broadcast carries the filename only when it
        // is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set before writing because onDestroy leaves the loader alone while the status is
            // SAVING, so a write in progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            
            // create playlist loader and supply it with the playlist
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    // write playlist to file
                    playlistStorage.save(this, filename);
                    // SAVED is reached only when write returns without throwing. The broadcast
                    // follows the status change.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast to indicate that the playlist was saved
                    Intent i = new Intent();
                    i.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers must use this exact key. It lacks the Audio283107 segment used in
                    // the action names, and the same key is used in every broadcast.
                    i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status of this class and stores it in the Shared
     * Preferences configured for this application.
     *
     * @param status
     *            the status to be stored
     *
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field is assigned first because broadcastError reads this.status, so an error
        // broadcast sent right after reports the new value.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so the status is on disk before any broadcast that
                // follows. It runs on the IntentService worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error Intent carrying the current status of this service.
     *
     * @param filename
     *            the filename to be included (if the current operation
     *            involves a file)
     * @param playlistName
     *            the playlist ID to be included (if the current operation
     *            involves a playlist)
     */
    private void broadcastError(String filename, String playlistName) {
        // The status extra is always present. The filename and playlist ID extras are added only
        // when non-null.
        Intent i = new Intent();
        i.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            // include filename
            i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistName != null) {
            // include playlist ID
            i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left running so a write is not aborted. Otherwise a pending
        // or running load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null
                    && (playlistStorage.isPending()
                            || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on a single worker thread, so LOAD, EXPAND
     * and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.LOAD".equals(action)) {
                // load saved playlist from file if recently created
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                final long maxAge = intent.getLongExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, whatever it returned, so a playlist read
                    // while CANCEL arrived is discarded. The flag is set from onStartCommand on
                    // the main thread, which is why it is volatile.
                    if (cancelled
                            || (playlistStorage != null
                                    && playlistStorage.isCancelled())
                            || (playlistExpander != null
                                    && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast to indicate that the playlist was loaded
                            Intent i = new Intent();
                            i.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers calling getPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // broadcast to indicate that the playlist was not loaded
                        Intent i = new Intent();
                        i.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.EXPAND".equals(action)) {
                // expand the current playlist with track data from resources
                setStatus(PlaylistStatus.EXPANDING);

                // retrieve currentPlaylist
                Playlist playlist = currentPlaylist;
                // Kept outside the branch so later error broadcasts can include it. It stays null
                // when there is no current playlist.
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // retrieve the resource IDs of the track data arrays
                    int filesId = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // retrieve the filename to use when storing the expanded Playlist
                    String filename = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    // A cancel requested before expansion starts skips reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        // get resources from which the track data should be retrieved
                        Resources resources = getResources();
                        if (resources != null) {
                            // create playlist expander and supply it with the Playlist
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
    
                                // Carries the source playlist's timestamps, URL and change count
                                // over to the expander.
                                playlistExpander.createdAt = playlist.createdAt;
                                playlistExpander.lastModified = playlist.lastModified;
                                playlistExpander.url = playlist.url;
                                playlistExpander.version = playlist.version;
                                // expand the Playlist with the specified track data
                                newPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion discards the result and leaves currentPlaylist
                    // unchanged.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (newPlaylist != null) {
                        // the expansion is complete
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            // broadcast to indicate that the playlist was expanded
                            Intent i = new Intent();
                            i.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers calling getPlaylist get the
                            // expanded playlist.
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(i);
                        }

                        // check if the new, expanded playlist should be saved
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, on the same worker thread. The
                            // status then moves to SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // the expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist, so the error broadcast carries a null playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.SAVE".equals(action)) {
                // save playlist
                setStatus(PlaylistStatus.SAVING);

                // get filename
                String filename = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // save playlist
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.CANCEL".equals(action)) {
                // no-op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect without waiting behind the running task. The intent is still queued and does
            // nothing in onHandleIntent.
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel playlist load/expansion/save
                cancelled = true;

                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Leads to onDestroy, which cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. Skipping it would drop every
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
}
