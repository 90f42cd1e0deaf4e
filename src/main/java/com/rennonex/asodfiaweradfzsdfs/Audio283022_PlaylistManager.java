/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling queued intents
 * one at a time in onHandleIntent and reporting each outcome as a broadcast. Each status change is
 * kept in a field and also written to shared preferences, so the static helpers can read it from
 * any context. The last playlist loaded or expanded lives in a static field, so EXPAND and SAVE
 * work on what an earlier LOAD or EXPAND produced, or on a playlist passed to setCurrentPlaylist.
 * CANCEL is seen first in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading and before or after expanding.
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

public class Audio283022_PlaylistManager extends IntentService {
    /**
     * Holds the loader for both loading and saving and is replaced on every call; it is volatile
     * because the main thread reads it in onDestroy and onStartCommand while the worker thread
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * A new expander is created for each EXPAND request and stays reachable here so that CANCEL
     * can stop it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it is shared across instances; it is set by a successful LOAD, by a successful
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in memory as well as in preferences so onDestroy can check it without a preferences
     * read, and so broadcasts can include its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio283022_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Audio283022_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // When shutting down, cancel loading and expanding if needed as well.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancel requested, flag it so the loading/expanding threads can notice.
        if ((intent != null) && "com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; it then reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are processed in order, so a LOAD sent before an
        // EXPAND finishes first.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlistObjOld, playlistObjNew;
            // Load the playlist XML file.
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one
                // day.
                long maxAgeMilliSecs = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    playlistObjOld = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Exit if cancelled while loading.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlistObjOld != null) {
                        if (playlistObjOld != null) {
                            // Broadcast loaded intent.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep reference of loaded playlist so it can be retrieved if needed.
                            currentPlaylist = playlistObjOld;
                            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast not loaded intent.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name gives the reason set by loadPlaylist, such as STALE or
                        // NOT_FOUND; if the loader was cancelled or failed without throwing, it is
                        // still LOADING.
                        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                // Expand the current playlist.
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean expandingError = false;
                playlistObjNew = currentPlaylist;
                String playlistId = null;
                if (playlistObjNew != null) {
                    playlistId = playlistObjNew.id;
                    // Each of the four resource IDs defaults to 0 when its extra is missing; all
                    // four arrays are read from resources before expansion.
                    final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // Save the playlist after expanding it?
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrives before expansion starts is reported here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistObjNew.id);
                        playlistObjOld = null;
                    } else if (playlistObjNew != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist using the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlistObjNew.id, playlistObjNew.name);
                            if (playlistExpander != null) {
                                String[] fileCodes = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.options = playlistObjNew.options;
                                playlistExpander.flags = playlistObjNew.flags;
                                playlistExpander.attributes = playlistObjNew.attributes;
                                playlistExpander.metadata = playlistObjNew.metadata;
                                playlistObjOld = playlistExpander.expand(
                                        fileCodes, titles, descriptions, trackTypes).build();
                            } else {
                                playlistObjOld = null;
                            }
                        } else {
                            playlistObjOld = null;
                        }
                    } else {
                        playlistObjOld = null;
                    }

                    // Exit if cancelled while expanding.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled before expanding started.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistObjOld != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistObjOld != null) {
                            // Broadcast expanded intent.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the expanded playlist.
                            currentPlaylist = playlistObjOld;
                            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",
                                    playlistObjOld.id);
                            sendBroadcast(broadcast);
                        }
                        // Save the newly expanded playlist if requested.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistObjOld, filename);
                        }
                    } else {
                        expandingError = true;
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries no playlist
                    // id.
                    expandingError = true;
                    playlistId = null;
                }
                // Both error paths, a null expansion result and a missing current playlist, lead
                // to this one ERROR_EXPANDING report.
                if (expandingError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // Save the current playlist.
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is stale, missing or
     * unreadable, and returns the playlist only when it is fresh. The loader is kept in a field so
     * CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlistObj = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the file's age.
                final long nowTime = System.currentTimeMillis();
                playlistStore
                        .load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long fileAge =
                            (nowTime - playlistStore.timestamp);
                    // A maximum of zero or less turns the age check off. Example: with a maximum
                    // of 86400000 and a timestamp 90000000 ms before nowTime, fileAge is 90000000,
                    // which is above the maximum, so the result is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    if ((maxAgeMilliSecs > 0)
                            && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlistObj = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistObj;
    }

    private void savePlaylist(Playlist playlistToBeSaved,
            String destinationFileName) {
        // A null playlist or a null or empty filename skips the save and goes straight to the
        // ERROR_SAVING report at the end.
        if ((playlistToBeSaved != null) && (destinationFileName != null)
                && !"".equals(destinationFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader for writing; this replaces playlistStore, so a
            // later CANCEL acts on this saver.
            playlistStore = new Playlist.PlaylistLoader(
                    playlistToBeSaved);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this,
                        destinationFileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast saved intent.
                Intent broadcast = new Intent();
                broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", destinationFileName);
                sendBroadcast(broadcast);
                // A successful save returns early; an IOException falls through to the error
                // report below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Broadcast an error if the playlist could not be saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationFileName, null);
    }

    private void setStatus(PlaylistStatus statusAsEnum) {
        // The in-memory status is set first, so broadcastError and onDestroy see the new value.
        status = statusAsEnum;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", statusAsEnum.name());
                // commit writes synchronously, so getStatus called from another component right
                // after returns the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status that setStatus wrote and returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context
                .getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // setStatus stores the name() of a constant, which valueOf maps back to the same
            // constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status name along with the filename or playlist id, each only when it is
     * not null; load and save errors pass a filename, expand errors pass an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283022.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Counts both LOADING and EXPANDING as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Returns true for SAVING or EXPANDING.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        // Gives other components access to the playlist last loaded, expanded or set, or null if
        // there is none yet.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Sets the playlist that the next EXPAND or SAVE intent will work on.
        Audio283022_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
