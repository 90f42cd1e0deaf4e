/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast using one of the ACTION_PLAYLIST_* actions or
 * ACTION_ERROR. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist back out
 * through a PlaylistLoader. The working playlist sits in a static field shared with the rest of
 * the process, and each status change is persisted to private SharedPreferences so static helpers
 * can read it from any Context. CANCEL is intercepted on the main thread, where it flags the
 * volatile loader, expander and cancelled fields while the worker is still busy.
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
 * An {@link IntentService} sub-class for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio283042_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.rennonex.asodfiaweradfzsdfs";
    private static final String PLAYLISTMANAGER_INTENTSERVICE_NAME = "Audio283042_PlaylistManager";
    private static final String PLAYLISTMANAGER_NAME = "Audio283042.PlaylistManager";
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private final static int DEFAULT_MAX_AGE_HOURS = 24; // If a cached file is older than this many hours, it is  considered stale
    /**
     * 24 * 3600000 is 86,400,000 ms, computed in int arithmetic and then widened to long; the
     * product stays below Integer.MAX_VALUE.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_HOURS * 3600000;
    /**
     * Request actions look like package + ".Audio283042.PlaylistManager.action." + verb, so
     * ACTION_LOAD ends in ".action.LOAD".
     */
    private final static String PLAYLISTMANAGER_EXTERNAL_INTENT_ACTION_PTRN = PACKAGE_NAME + "." + PLAYLISTMANAGER_NAME + ".action.";
    public final static String ACTION_CANCEL = PLAYLISTMANAGER_EXTERNAL_INTENT_ACTION_PTRN + "CANCEL";
    public final static String ACTION_EXPAND = PLAYLISTMANAGER_EXTERNAL_INTENT_ACTION_PTRN + "EXPAND";
    public final static String ACTION_LOAD = PLAYLISTMANAGER_EXTERNAL_INTENT_ACTION_PTRN + "LOAD";
    public final static String ACTION_SAVE = PLAYLISTMANAGER_EXTERNAL_INTENT_ACTION_PTRN + "SAVE";
    /**
     * Extra keys use a different prefix from the actions: the package plus
     * ".PlaylistManager.extra.", without the Audio283042 part.
     */
    private final static String PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN = PACKAGE_NAME + ".PlaylistManager.extra.";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILENAME = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "FILES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "STATUS";
    public final static String EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTERNAL_INTENT_EXTRA_PTRN + "TRACK_TYPES_RES_ID";
    /**
     * Broadcast actions sit under a ".broadcast." prefix, so a reply can never match a request
     * action.
     */
    private final static String PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN = PACKAGE_NAME + "." + PLAYLISTMANAGER_NAME + "." + "broadcast.";
    public final static String ACTION_ERROR = PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN + "ERROR";
    public final static String ACTION_PLAYLIST_EXPANDED = PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN + "PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_LOADED = PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN + "PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN + "PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_SAVED = PLAYLISTMANAGER_INTENT_BROADCAST_NAME_PTRN + "PLAYLIST_SAVED";
    private final static String PLAYLISTMANAGER_PREFS_NAME = PACKAGE_NAME + "." + PLAYLISTMANAGER_NAME;
    private final static String STATUS_PREF_NAME = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Once set, it stays true for the rest of this instance, so any LOAD or EXPAND still queued
     * reports cancellation instead of doing work.
     */
    private volatile boolean cancelled; // true if an ACTION_CANCEL intent has been received
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio283042_PlaylistManager() {
        super(PLAYLISTMANAGER_INTENTSERVICE_NAME);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null, with
     * status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed loader also returns
     * null but leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
//          This isn't asynchronous, despite being called from within onHandleIntent, because PlaylistManager is running in 
//          a separate thread.

            final long loadTime = System.currentTimeMillis();
            // Blocks this thread; meanwhile onStartCommand may set this loader's state to
            // CANCELLED from the main thread.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) return null;
            // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before loadTime,
            // age exceeds maxAge and the result is STALE with no playlist. A timestamp later than
            // loadTime gives a negative age, also STALE. A maxAge of zero or less skips the check.
            final long age = loadTime - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) setStatus(PlaylistStatus.STALE);
            else {
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Gives UNKNOWN when nothing is stored. A stored string that names no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_NAME)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. It reports success only after save returns without an IOException.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy's check sees this save loader, which it leaves
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(newIntent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, so the in-memory status changes even when preferences or the
     * editor are unavailable. commit writes synchronously, so a readStatus right after sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putString(STATUS_PREF_NAME, newStatus.name());
        ed.commit();
    }

    /**
     * Sends the current status name, so every caller sets the failure status before calling this.
     */
    private void broadcastError(final String filename, String pl_id) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
        if (pl_id != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, pl_id);
        sendBroadcast(newIntent);
    }

    /**
     * These helpers read the persisted status rather than the live field, so any Context can use
     * them without a service reference.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted, because the loader is only marked CANCELLED when
        // status is not SAVING. An expander that is pending or running is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so isLoadingOrExpanding is true for
                // the whole request, including the validation below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; a caller can pass 0 to accept a
                // cached file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    } else {
                        if (pl != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the newly loaded playlist.
                            setCurrentPlaylist(pl);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the later null checks and id reads use one
                // playlist even if another thread calls setCurrentPlaylist.
                final Playlist pl = currentPlaylist;
                Playlist newPl = null;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String pl_id = pl.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion has
                    // already been broadcast.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The flag is checked before reading resources, so a CANCEL that arrived while
                    // this intent was queued costs no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (builder != null) {
                                // Missing resource-id extras default to 0. The four arrays are
                                // read by the expander, presumably matched by index.
                                final String[] fileNames = res.getStringArray(files_res_id);
                                final String[] trackTitles = res.getStringArray(titles_res_id);
                                final String[] artistsAlbumsYears = res.getStringArray(desc_res_id);
                                final String[] trackTypes = res.getStringArray(track_types_res_id);
                                // Reads the volatile field once into a local; the title,
                                // description, author and artwork are copied from the old playlist
                                // before expanding.
                                final Playlist.PlaylistExpander expander = builder;
                                expander.title = pl.title;
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.artwork = pl.artwork;
                                newPl = expander.expand(fileNames, trackTitles, artistsAlbumsYears, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand can cancel the expander while expand runs, so this is checked
                    // afterwards and takes precedence over any result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl_id);
                    } else if (newPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPl != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, as in LOAD, so receivers of
                            // PLAYLIST_EXPANDED read the expanded playlist by its id.
                            setCurrentPlaylist(newPl);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                            sendBroadcast(newIntent);
                        }
                        // Saving happens only after the expansion is published, so a save failure
                        // sends ACTION_ERROR but leaves the expanded playlist as current.
                        if (save) savePlaylist(newPl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents behind the running job, so CANCEL is caught here on the
        // main thread to flag the loader, the expander and the cancelled field at once. The intent
        // is still passed to super, so it later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
