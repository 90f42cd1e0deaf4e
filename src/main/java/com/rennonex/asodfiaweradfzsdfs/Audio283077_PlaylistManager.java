/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the action of each incoming Intent. Loading reads a serialized playlist
 * from a file and rejects it when it is older than a maximum age. Expanding builds a fuller
 * playlist from the current one plus string-array resources, and can then save it; saving writes
 * the current playlist to a file. Results are shared through a static current playlist, progress
 * is kept as a status name in private shared preferences, and outcomes are announced by
 * broadcasts. A cancel request acts as soon as it arrives, ahead of queued work, and stops the
 * service.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each Intent to onHandleIntent on a single worker thread in arrival order, so
 * within an instance only one load, expand or save runs at a time.
 */
public class Audio283077_PlaylistManager extends IntentService {
    static final String PACKAGE_PREFIX = "com.rennonex.asodfiaweradfzsdfs.";

    static final String CLASS_PREFIX = PACKAGE_PREFIX + "Audio283077.";

    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * saveStatus and the static readers below must use the same name.
     */
    static final String PREFS_KEY = CLASS_PREFIX + "PlaylistManager";

    /**
     * Actions for Intents posted to our IntentService.
     */
    public static final String ACTION_LOAD = CLASS_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = CLASS_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = CLASS_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = CLASS_PREFIX + "PlaylistManager.action.EXPAND";

    private static final String EXTRA_PREFIX =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Maximum age, in milliseconds (default = 1 day), of a playlist loaded from disk. Older
    // data is considered to be stale and is not returned (only checked if > 0).
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives each service instance and can be read or replaced by other
     * code in the same process; LOAD and EXPAND replace it on success, while SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; once set it is never cleared for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the expander in use so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Holds the loader in use, for the same cross-thread cancellation as the expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the last status written by saveStatus; error and not-loaded broadcasts
     * read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static final String BROADCAST_PREFIX = CLASS_PREFIX + "PlaylistManager.broadcast.";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public Audio283077_PlaylistManager() {
        // The name passed to the superclass labels the worker thread.
        super(Audio283077_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the read succeeded and the data is fresh, and null in every
     * other case. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or
     * failed read leaves whatever status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading so that a cancel arriving on the main thread can mark
        // this loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // data's age.
                long now = System.currentTimeMillis();

                // Read in the playlist from the serialized file.
                playlistLoader.load(this, filename);

                // Only use the data if the read was neither cancelled nor failed.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Check the age of the file's data. Stale data is not returned.
                    long age = now - playlistLoader.timestamp;

                    // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                    // before now, age exceeds the limit, the status is STALE and null is returned.
                    // A timestamp later than now gives a negative age, which is also stale, and a
                    // maxAgeMillis of zero or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        // A valid playlist, but the data is stale.
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        // A valid, fresh playlist.
                        playlist = playlistLoader.getPlaylist(this);

                        saveStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from preferences, so any component with a context can check progress
     * without a reference to the running service. Returns UNKNOWN when nothing has been stored
     * yet; the stored text comes from status.name() in saveStatus, which lets valueOf parse it
     * back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename. It ends either with SAVED and a PLAYLIST_SAVED broadcast
     * carrying the filename, or with ERROR_SAVING and an error broadcast. A null playlist or a
     * null or empty filename never attempts a write and takes the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean isSuccessful = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            isSuccessful = true;

            // SAVING is written before the write starts, so onDestroy sees it and leaves this
            // loader uncancelled.
            saveStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                isSuccessful = false;
            }
        }

        if (isSuccessful) {
            saveStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        } else {
            saveStatus(PlaylistStatus.ERROR_SAVING);

            // Save failed. Broadcast the error.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences file together. commit writes synchronously, so the
     * stored status is in place before any broadcast sent afterwards, and a receiver calling
     * readStatus sees the same value the broadcast reports.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name, so callers call saveStatus first for the broadcast to report
     * the right cause; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading, just as isSavingOrExpanding counts it as saving, since an
     * expand can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is not marked cancelled when the service is destroyed, so the write
        // can finish; a pending or running load is cancelled, and a pending or running expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status moves from LOADING to the outcome set by loadPlaylist, or to
            // CANCELLED_LOADING or ERROR_LOADING below.
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Stale threshold
                long threshold_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);    // Default is 1 day.

                // A missing or empty filename skips the load and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from disk
                    Playlist playlist = loadPlaylist(filename, threshold_ms);

                    // The result is discarded if a cancel was requested through the flag or the
                    // loader, or if an expander left over from an earlier EXPAND in this instance
                    // was cancelled.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {

                        if (playlist != null) {
                            // Successfully loaded a playlist from disk.
                            // If we have a valid playlist, then notify any receivers.
                            if (playlist != null) {
                                // Broadcast notification that a playlist was loaded.
                                Intent bd_intent = new Intent();
                                bd_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bd_intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;

                                bd_intent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(bd_intent);
                            }
                        } else {
                            // Unable to load the playlist from disk, for some reason.
                            // Broadcast this
                            Intent bd_intent = new Intent();
                            bd_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bd_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, which tells receivers why nothing was loaded.
                            bd_intent.putExtra(EXTRA_STATUS, status.name());

                            bd_intent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(bd_intent);
                        }
                    } else {
                        // The service has been cancelled.
                        // Broadcast a notification.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // No filename given.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the error broadcast.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the base partway through the expand.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    String playlist_id = basePlaylist.id;

                    Playlist playlist = null;

                    // Get the resources used to expand this play-list.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id extra defaults to 0, so the sender supplies the ids of
                    // string-array resources, and the four arrays are passed to expand together.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off whatever the flag says.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Resources r;

                    // Checked before the expander is built, so a cancel that arrived while this
                    // Intent waited in the queue skips the resource reads.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist == null || (r = getResources()) == null) {

                        // No resources to expand the playlist from.
                        playlist = null;
                    } else {
                        // Stored in the field so that onStartCommand and onDestroy can cancel the
                        // expand while it runs.
                        playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                        if (playlistBuilder != null) {
                            // Get the static data used to populate the playlist
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Copy the remaining properties from the base playlist.

                            playlistBuilder.header = basePlaylist.header;
                            // These values are assigned from the base so the expanded playlist
                            // keeps them; only the track data comes from the resources.
                            playlistBuilder.attributes = basePlaylist.attributes;
                            playlistBuilder.metadata = basePlaylist.metadata;
                            playlistBuilder.properties = basePlaylist.properties;

                            playlist = playlistBuilder
                                    .expand(files, titles, descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING even if build returned a playlist, and the
                    // current playlist is not replaced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // Was cancelled. Broadcast
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist == null) {
                        // There was a problem expanding the playlist from the XML Resources.
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        saveStatus(PlaylistStatus.EXPANDED);

                        // Successfully expanded the playlist.
                        if (playlist != null) {
                            // Broadcast notification that a playlist was expanded.
                            Intent bd_intent = new Intent();
                            bd_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bd_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as with LOAD; a save that follows
                            // writes this same playlist, so its status comes after EXPANDED.
                            currentPlaylist = playlist;

                            bd_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(bd_intent);
                        }

                        // Should the expanded playlist be saved to disk?
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to a serialized file.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Invalid playlist.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so even invalid input passes through
                // SAVING before ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread when the Intent arrives, before it is queued
            // for the worker, so this branch takes effect while an earlier request is still
            // running; the CANCEL Intent itself is still passed to super below.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf(); // Remaining queued requests will not be handled.
            }
        }

        // The superclass queues the Intent for the worker thread, which is how every other action
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
