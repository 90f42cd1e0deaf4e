/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept in a status field that is also written
 * to shared preferences, so other components can query it through the static helpers without
 * binding. A load reads a file through a Playlist.PlaylistLoader and accepts it only if it is
 * recent enough. An expand rebuilds the current playlist from four string-array resources through
 * a Playlist.PlaylistExpander and can save it afterwards. The loaded or expanded playlist is held
 * in a static field shared with callers, and cancel requests act in onStartCommand on the calling
 * thread, before the queue.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Note that the service runs in the same process so can access data in the
 * calling activity/service.
 */
public class Audio283087_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * so it takes effect while an earlier request is still running.
     */
    private static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.SAVE";

    private static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR carries the status name in
     * EXTRA_STATUS plus the filename or playlist id when one is known.
     */
    private static final String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys read from requests and written into broadcasts; the four resource id extras are
     * read with a default of 0.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";

    /**
     * Maximum playlist age for a load; onHandleIntent uses 86400000 ms (one day) when absent, and
     * zero or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Existing loader to be used for cancelling.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Existing expander to be used for cancelling.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Flag indicating that asynchronous task is cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio283087_PlaylistManager() {
        super("Audio283087_PlaylistManager");
    }

    /**
     * Returns the static playlist last stored by a successful load or expand or by
     * setCurrentPlaylist; null until one of those has run.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Stores a new loader in playlistLoader before loading so onStartCommand and onDestroy can
     * mark it cancelled. Returns the playlist only when the load neither failed nor was cancelled
     * and the age test passes; otherwise returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING, or leaving the caller's LOADING status on cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the age is measured against the time the
                // request began.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    // check age unless maxAge is not positive
                    long age = timestamp - playlistLoader.timestamp;
                    // Example with maxAge 86400000: a loader timestamp 1000 ms before now gives
                    // age 1000, so the playlist is returned as FRESH; a timestamp two days old
                    // gives STALE and null. A timestamp later than now gives a negative age, which
                    // also counts as STALE unless maxAge is not positive.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // load playlist
                        ret = playlistLoader.getPlaylist(this);

                        // set status to fresh
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        // set status to stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // set status to NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other I/O errors reach this branch.
                e.printStackTrace();

                // set status to ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context sees the
     * latest committed value; returns UNKNOWN when nothing has been stored. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));


        }

        return ret;
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING
        // through an error broadcast.
        if (playlist != null && filename != null && !filename.equals("")) {
            // set status to saving
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a loader for saving; keeping it in playlistLoader lets
            // onDestroy see it, where it is left alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // save
                    playlistLoader.save(this, filename);

                    // set status to SAVED
                    setStatus(PlaylistStatus.SAVED);

                    // post broadcast
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the filename.
                    sendBroadcast(intent);

                } catch (IOException e) {
                    // The status is set before broadcastError because that method copies the
                    // current status field into the broadcast.
                    e.printStackTrace();

                    // set status to ERROR_SAVING
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // post broadcast
                    broadcastError(filename, null);

                }
            }

        } else {
            // set status to ERROR_SAVING
            setStatus(PlaylistStatus.ERROR_SAVING);

            // post broadcast
            broadcastError(filename, null);

        }
    }

    /**
     * Updates the {@link #status} and 'synchronously' writes it to persistent storage.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // update field
        status = newStatus;

        // write to persistent storage. Must update preferences synchronously.
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager", Context.MODE_PRIVATE);
        // commit() writes before returning, so readStatus called from another component right
        // after this sees the new value rather than the stale one.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Post a broadcast indicating that an error has occurred.
     * @param filename Relevant filename, may be {@code null}.
     * @param playlistId Relevant playlist id, may be {@code null}.
     */
    private void broadcastError(String filename, String playlistId) {
        // Uses the status field as it stands, so every caller sets the status first to report the
        // right outcome.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Determine if {@link Audio283087_PlaylistManager} is expanding.
     * @return {@code true} if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads stored status, so this works from any component without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if {@link Audio283087_PlaylistManager} is currently loading or expanding.
     * @return {@code true} if loading.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if {@link Audio283087_PlaylistManager} is currently saving or expanding.
     * @return {@code true} if saving.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving too, so during an expansion both isLoading and isSaving
        // return true.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On destroy, a running or pending loader is marked cancelled by setting its state
        // directly, except while status is SAVING so an in-progress save is not cut short; an
        // active expander is cancelled through cancel().
        if ((status != PlaylistStatus.SAVING) &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start request before the intent is
        // queued, so a cancel reaches the loader and expander while onHandleIntent is busy on the
        // worker thread. The volatile cancelled flag is then read by the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop ourselves
            stopSelf();

        }

        // The cancel intent is still handed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load outcome order: the cancelled flag or a cancelled loader or expander gives
            // CANCELLED_LOADING with an error broadcast; otherwise a returned playlist gives
            // PLAYLIST_LOADED; otherwise PLAYLIST_NOT_LOADED with the status loadPlaylist left
            // behind.
            if (ACTION_LOAD.equals(action)) {
                // set status to loading
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    // set status to ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // post broadcast
                    broadcastError(filename, null);

                } else {
                    // playlist instance
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // post broadcast
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // set status to CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // post broadcast
                        broadcastError(filename, null);


                    } else if (playlist != null) {
                        // publish loaded playlist
                        if (playlist != null) {
                            // Status stays FRESH from loadPlaylist; the static playlist is stored
                            // before sending, so receivers can fetch it through getCurrentPlaylist
                            // when the broadcast arrives.
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set playlist
                            Audio283087_PlaylistManager.this.currentPlaylist = playlist;

                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(doneIntent);
                        }

                    } else {
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE
                        // when the file was older than maxAge or NOT_FOUND when it did not exist.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(errorIntent);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared current playlist; with none loaded it ends in
                // ERROR_EXPANDING with an error broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured before expansion so broadcasts after it can name the
                    // playlist even when the local variable has become null.
                    final String playlistId = playlist.id;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag set and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is checked once before expanding; the early return skips
                    // the expansion and every later broadcast.
                    if (cancelled) {
                        // set status to CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // post appropriate broadcast
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // expand
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field so a cancel or onDestroy can
                                // stop it; id and name go through the constructor, and
                                // description, category, author and language are copied from the
                                // source playlist.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    // Resources.getStringArray throws Resources.NotFoundException
                                    // for an id that names no string array.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.language = playlist.language;
                                    // expand fills the expander from the four arrays and build
                                    // returns a new playlist, which replaces the local variable.
                                    playlist = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();

                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // post broadcast
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // set status to CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // post broadcast
                        broadcastError(null, playlistId);


                    } else if(playlist != null) {
                        // set status to EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);

                        // post done broadcast
                        if (playlist != null) {
                            // Status is EXPANDED by now; the static playlist is replaced before
                            // sending, and the broadcast carries only the new playlist's id.
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set playlist
                            Audio283087_PlaylistManager.this.currentPlaylist = playlist;

                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(doneIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers learn the
                        // expansion result first; status then moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // set status to ERROR_EXPANDING
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // post broadcast
                        broadcastError(null, playlistId);

                    }

                } else {
                    // set status to ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // post broadcast
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {
                // set status to saving
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist; when none is set, savePlaylist reports
                // ERROR_SAVING. Status is set to SAVING here and again inside savePlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

}
