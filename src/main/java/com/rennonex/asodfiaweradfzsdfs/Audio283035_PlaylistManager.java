/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through broadcasts and through a status saved in private
 * SharedPreferences, which other components can read through the static helpers. A loaded or
 * expanded playlist is stored in a static field, and a later save request writes out whatever that
 * field holds, so a save needs an earlier load, expand or setCurrentPlaylist call. Cancel requests
 * arrive through onStartCommand on the main thread, which sets volatile flags and cancels the
 * loader or expander that onHandleIntent is using.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283035_PlaylistManager extends IntentService {
    private static final String action_LOAD_PLAYLIST = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.LOAD";
    private static final String action_EXPAND_PLAYLIST = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.EXPAND";
    private static final String action_SAVE_PLAYLIST = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.CANCEL";
    private static final String extra_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
    private static final String extra_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
    private static final String broadcast_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.ERROR";
    private static final String PREFS = "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this copy rather than
     * the stored preference.
     */
    private volatile PlaylistStatus status;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so later load or
     * expand requests handled by the same instance also see it as set.
     */
    private volatile boolean cancelled;

    public Audio283035_PlaylistManager() {
        // The string passed to super names the worker thread that runs onHandleIntent.
        super("Audio283035_PlaylistManager");
        // Initialize status.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so it outlives any one service instance and is shared between requests and with
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no status. Otherwise it parses the
     * stored name with valueOf, which setStatus keeps valid by storing only enum names.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            s = PlaylistStatus
                    .valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * The field is updated before the write. commit writes synchronously, so a getStatus call from
     * another component afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final android.content.SharedPreferences prefs = this
                .getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless a save is under way, a pending or running loader is marked cancelled by setting its
     * state directly, so a save can still finish. A pending or running expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The cancel intent is still passed to
     * super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one
                // day.
                final long maxAgeMilliseconds = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three cancel signals makes the result CANCELLED_LOADING, even if
                    // a playlist was already loaded.
                    if (!cancelled &&
                            (playlistLoader == null ||
                                    !playlistLoader.isCancelled()) &&
                            (playlistExpander == null ||
                                    !playlistExpander.isCancelled())) {
                        // A null result leaves the status loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), or LOADING if the loader failed without an exception.
                        // The not-loaded broadcast carries that status so receivers can tell which
                        // case happened.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the playlist loaded message.
                                final android.content.Intent broadcastIntent = new android.content.Intent();
                                broadcastIntent.setAction(broadcast_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Set current playlist statically for external access.
                                currentPlaylist = playlist;
                                // currentPlaylist has already been set above, so receivers that
                                // call getCurrentPlaylist on this broadcast see the new playlist.
                                // The status stays FRESH as set by loadPlaylist.
                                broadcastIntent.putExtra(extra_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Send a playlist not loaded message.
                            final android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(extra_STATUS, status.name());
                            broadcastIntent.putExtra(extra_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Send a cancelled loading message.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Send an error loading message.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (action_EXPAND_PLAYLIST.equals(action)) {
                // Expand the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // The static field is copied into a local once, so a setCurrentPlaylist call
                // during expansion cannot change the playlist this request works from.
                final Playlist refPlaylist = currentPlaylist;
                if (refPlaylist != null) {
                    final String playlistId = refPlaylist.id;
                    // Expand the playlist based on the resource ids provided and the current
                    // playlist.
                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean bSave = !"".equals(filename) &&
                            intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
                    // This checks for a cancel that arrived before expansion starts; the playlist
                    // id goes in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                        return;
                    }
                    else if (refPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = refPlaylist.description;
                                expander.publisher = refPlaylist.publisher;
                                expander.author = refPlaylist.author;
                                expander.copyright = refPlaylist.copyright;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // Cancellation is checked after expand returns, so a cancelled expander
                    // reports CANCELLED_EXPANDING even when build produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Send a cancelled expanding message.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Send a playlist expanded message.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Send a broadcast that playlist was expanded.
                            final android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set current playlist statically for external access.
                            currentPlaylist = playlist;
                            // The broadcast carries only the id; receivers get the playlist itself
                            // from getCurrentPlaylist, which was set just before.
                            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Save the playlist if the user set save after expanding.
                        if (bSave) {
                            // Runs on the same worker thread after the expanded broadcast. The
                            // status then moves to SAVING, and on to SAVED or ERROR_SAVING, with
                            // its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Send a error expanding message.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Send a error expanding message.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id, so the error broadcast carries only
                    // the status.
                    broadcastError(null, null);
                }
            }
            else if (action_SAVE_PLAYLIST.equals(action)) {
                // Save the playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (action_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The status extra comes from the in-memory field when the broadcast is sent, so callers call
     * setStatus first. The filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(broadcast_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The loader is stored in the field so that a cancel or onDestroy can reach it during load. A
     * null return means stale, not found, failed, cancelled or errored; every case except a
     * cancelled or failed loader sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long curMilliseconds = new java.util.Date().getTime();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long diffMilliseconds = curMilliseconds - playlistLoader.timestamp;
                    // A maxAge of 0 or less turns the check off. A saved timestamp in the future
                    // also counts as stale. For example, with maxAge 86400000 and a timestamp
                    // 90000000 ms in the past, diff is 90000000, which is above maxAge, so the
                    // result is STALE and null is returned.
                    if (maxAgeMilliseconds > 0 &&
                            (diffMilliseconds < 0 || diffMilliseconds > maxAgeMilliseconds)) {
                        // The saved playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean bSuccess = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. Since the status is now SAVING, onDestroy leaves
            // this loader running rather than cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // The success flag is set before broadcasting, so only a failed save reaches
                    // the error path below.
                    bSuccess = true;
                    // Send a playlist saved successfully message.
                    setStatus(PlaylistStatus.SAVED);
                    final android.content.Intent broadcastIntent = new android.content.Intent();
                    broadcastIntent.setAction(broadcast_PLAYLIST_SAVED);
                    broadcastIntent
                            .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extra_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    bSuccess = false;
                }
            }
        }
        // A single failure path covers both rejected arguments and an IOException thrown by save.
        if (!bSuccess) {
            // Send a failed to save message.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
