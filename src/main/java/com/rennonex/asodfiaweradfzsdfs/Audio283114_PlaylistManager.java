/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. It keeps a single static current playlist and records progress in a private
 * SharedPreferences "STATUS" entry, which other components poll through the static getters. LOAD
 * reads a file and rejects it if it is too old, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the current playlist. Each outcome goes out as a
 * broadcast in the default category. CANCEL is caught in onStartCommand on the main thread, so it
 * can mark the running loader or expander before its own queued intent is reached.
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

public class Audio283114_PlaylistManager extends IntentService {

    // __________________________________________________________________  [ Fields ]

    // Loader/saver and expander in use
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Each of these two fields is replaced by a new instance for each operation, so CANCEL and
     * onDestroy act on the most recent loader or expander. They are volatile because the main
     * thread reads them while the worker thread assigns them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent in onStartCommand and read by LOAD and EXPAND handling on the worker
     * thread.
     */
    private volatile boolean cancelled;


    // __________________________________________________________________  [ Fields / Static ]

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loaded collection
    private static Playlist currentPlaylist;


    // __________________________________________________________________  [ Methods ] 

    public Audio283114_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio283114_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the value from the last setStatus call. A missing key yields UNKNOWN. A stored string
     * that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final SharedPreferences plm = contextWrapper.getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager", Context.MODE_PRIVATE);

        return (plm != null && plm.contains("STATUS"))
                ? PlaylistStatus.valueOf(plm.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        // EXPANDING counts as loading because an expansion replaces the current playlist.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        // EXPANDING is included because an expansion can end with a save when SAVE_AFTER_EXPANDING
        // is set.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * This plain static field is written by the worker thread and read from other threads without
     * synchronization.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Service methods _________________________________________________________________

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the status stays as it was.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check if cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation wins even when loading succeeded, so the loaded playlist is
                        // discarded and the current one is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The STATUS extra tells receivers why loading failed. It can be STALE,
                    // NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reported
                    // failure or cancellation without throwing, and it is FRESH if getPlaylist
                    // returned null.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // The playlist is stored before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one. The status remains FRESH after a
                        // successful load.
                        currentPlaylist = playlist;
                        // All is good!
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Takes a snapshot of the current playlist so the whole expansion works from one
                // source even if the static field is reassigned.
                final Playlist src = currentPlaylist;
                if (src != null) {
                    final String src_id = src.id;

                    // All four resource ids must be supplied by the caller. A missing extra leaves
                    // the id at 0.
                    final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // A save is only requested when the filename is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename))
                            ? intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            : false;

                    // Check if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else {
                        if (src != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source id and title, and its other
                                // metadata is copied from the source, so the expanded playlist
                                // keeps the source's identity.
                                playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The local reference keeps the metadata setup and the expand
                                    // call on the same instance.
                                    final Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = src.description;
                                    expander.category = src.category;
                                    expander.author = src.author;
                                    expander.artwork = src.artwork;
                                    // The four arrays are passed in together as files, titles,
                                    // descriptions and track types.
                                    playlist = expander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A CANCEL that arrives during expand is detected here, after the work is
                    // done, and the built playlist is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src_id);
                    }
                    // Success
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // All is good!
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves from
                        // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // Error
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, src_id);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is loaded, or the filename is missing or empty, savePlaylist ends
                // with ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, ahead of any work
        // still queued for onHandleIntent.
        if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Stop any work in progress
            cancelled = true;
            if (playlistStore != null) {
                // Marks the current loader as cancelled through its state field. LOAD checks
                // isCancelled once load returns.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf ends the service, so onDestroy runs and cancels any remaining work there.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // The check uses the in-memory status field rather than the preferences value.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop a pending or running expansion
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Loader methods __________________________________________________________________

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that a broadcast built right after this call carries the
        // new status. commit writes synchronously on the worker thread, so getStatus already
        // returns this value by the time any following broadcast is sent.
        this.status = status;

        final SharedPreferences plm = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager", MODE_PRIVATE);
        if (plm != null) {
            final SharedPreferences.Editor ed = plm.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra always carries the current status. The filename and playlist id are added
     * only when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String src_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        if (src_id != null) {
            broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", src_id);
        }
        sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A fresh loader per call lets a CANCEL reach this particular load through the field.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The current time is captured before load, so the time spent reading does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                boolean load = !playlistStore.isCancelled() && !playlistStore.isFailed();
                if (load) {
                    // Check if fresh enough
                    final long age = now - playlistStore.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning a
                    // timestamp in the future, counts as stale. For example, with maxAge 86400000
                    // and a timestamp 90000000 ms before now, the age exceeds the limit, so the
                    // status is STALE and null is returned.
                    final boolean fresh = (maxAge <= 0) || (age >= 0 && age <= maxAge);
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                        load = false;
                    }
                }
                if (load) {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input falls straight through to the error reporting at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a new loader held in the shared field. onDestroy checks the
            // SAVING status so that it does not cancel this loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // All is good!
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                // Returning here skips the ERROR_SAVING reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // This is reached after invalid input or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
