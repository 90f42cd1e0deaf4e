/*
 * Runs the loading, expanding and saving of playlists one request at a time on the worker thread
 * of an IntentService, and picks the job from the intent's action. The resulting playlist is kept
 * in a static field that other code in the process reads through getCurrentPlaylist. Each step
 * writes its status to the volatile field and to SharedPreferences, so other components can check
 * progress through the static isLoading, isExpanding and isSaving helpers without binding to the
 * service. Results go out as broadcasts with CATEGORY_DEFAULT, and every failure uses the ERROR
 * action with the status name as an extra. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, by setting flags that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous operations on playlists in a service
 * on a separate handler thread.
 */
public class Audio283029_PlaylistManager extends IntentService {

    // --------------------------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="HOUSEKEEPING CODE">
    // --------------------------------------------------------------------------------------------

    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the object doing the current load, or the save when savePlaylist runs, since both use
     * this one field. onStartCommand and onDestroy read it from the main thread to mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander from the latest ACTION_EXPAND. It stays set after the expansion ends, so the later
     * isCancelled checks in onHandleIntent still see a cancellation made from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand when ACTION_CANCEL arrives. The load and expand branches read it
     * to report a cancellation instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio283029_PlaylistManager() {
        // IntentService gives this name to the single worker thread that runs onHandleIntent for
        // each queued intent in turn.
        super("Audio283029_PlaylistManager");
    }

    /**
     * Static, so the playlist is shared with code outside the service in the same process, and it
     * outlives any one service instance.
     */
    static Playlist getCurrentPlaylist() {
        return Audio283029_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets code outside the service install a playlist that a later ACTION_EXPAND or ACTION_SAVE
     * will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio283029_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Loads a {@link Playlist} from disk. Sets the processing status based on results.
     *
     * @return  The loaded {@link Playlist} if the attempt was successful; null otherwise.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        // Returns a playlist only when the load ends without cancellation or failure and the file
        // is fresh. In every other case it returns null, and the status tells which case happened.
        Playlist  playlist  = null;
        loader              = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before loading, so a slow load does not make the file look
                // older than it is.
                long    now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A loader that ends cancelled or failed without throwing leaves the status as the
                // caller set it, which is LOADING in onHandleIntent.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Example: with the default maximum of 86400000 ms and a timestamp 3600000 ms
                    // before now, fileAge is 3600000, so the file is FRESH. A timestamp in the
                    // future gives a negative age, which counts as STALE unless maxAgeMillis is
                    // zero or less.
                    long    fileAge = now - loader.timestamp;

                    // use the file if there is no maximum age or it hasn't expired yet; otherwise
                    // it is stale
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {

                        playlist    = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                    else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }

            catch (FileNotFoundException e) {

                // A missing file gets its own status, so receivers can tell it apart from a read
                // error. The order of the catches matters because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus saved under the same preferences file name and key. If
     * nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status            = PlaylistStatus.UNKNOWN;
        SharedPreferences   preferences = contextWrapper.getSharedPreferences
                ("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {

            if (preferences.contains("STATUS")) {

                // Stored values are enum names written by setStatus, so valueOf maps them back to
                // the constant.
                status  = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status    = loadStatus(contextWrapper);

        // EXPANDING counts as loading, so callers waiting for the playlist also wait while it is
        // being expanded.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status    = loadStatus(contextWrapper);

        // EXPANDING also counts as saving, because an expansion can end with savePlaylist when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The loader field also holds the saver during a save. The SAVING check keeps a save that
        // is still in progress from being marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion still pending or running is cancelled so it stops when the service is
        // destroyed.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sets the processing status.
     *
     * @param status    New status.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set before the preferences are written, so a broadcastError right after
        // this call sends the new status.
        this.status = status;

        SharedPreferences   preferences = getSharedPreferences
                ("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor    editor  = preferences.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a component that calls loadStatus after a
                // broadcast sees the status that came with it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error resulting from an attempt to process a playlist.
     *
     * @param fileName          File name associated with the playlist; may be null.
     * @param playlistIdentifier   Identifier of the playlist; may be null.
     */
    private void broadcastError(String fileName, String playlistIdentifier) {

        // The action and extra keys built here match
        // INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_ERROR and the EXTRA_ constants, so receivers
        // can use those constants. Each caller sets the failure status first, because it is sent
        // as EXTRA_STATUS.
        Intent  intent  = new Intent();

        intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283029." +
                "PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager" +
                ".extra.STATUS", status.name());

        if (fileName != null) {

            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager" +
                    ".extra.FILENAME", fileName);
        }

        if (playlistIdentifier != null) {

            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager" +
                    ".extra.PLAYLIST_ID", playlistIdentifier);
        }

        sendBroadcast(intent);
    }

    // </editor-fold>
    // --------------------------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="SERVICE-SPECIFIC CODE">
    // --------------------------------------------------------------------------------------------

    // INTENT FILTERS
    public  static  final   String  INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED       =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast."
                    + "PLAYLIST_LOADED";

    public  static  final   String  INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED        =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast."
                    + "PLAYLIST_SAVED";

    public  static  final   String  INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED     =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast."
                    + "PLAYLIST_EXPANDED";

    public  static  final   String  INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED   =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast."
                    + "PLAYLIST_NOT_LOADED";

    public  static  final   String  INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_ERROR                 =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast."
                    + "ERROR";

    // EXTRAS
    public  static  final   String  EXTRA_STATUS                                                   =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";

    public  static  final   String  EXTRA_PLAYLIST_ID                                             =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";

    public  static  final   String  EXTRA_FILENAME                                                 =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";

    // ACTIONS
    /**
     * Action to load a playlist from a file.
     */
    public  static  final   String  ACTION_LOAD                                                    =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action."
                    + "LOAD";

    /**
     * Maximum age (in milliseconds) of a file to be loaded; defaults to one day. If a file is
     * older than this, it will be considered stale. If set to zero or negative, the file will be
     * immune to staleness.
     */
    public  static  final   String  EXTRA_MAX_AGE_MILLISECS                                        =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "MAX_AGE_MILLISECS";
    /**
     * Action to expand the current playlist from resource arrays.
     */
    public  static  final   String  ACTION_EXPAND                                                  =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action."
                    + "EXPAND";

    /**
     * A resource identifier for an array of file names for playlists to be used in expansion.
     */
    public  static  final   String  EXTRA_FILES_RES_ID                                             =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "FILES_RES_ID";

    /**
     * A resource identifier for an array of titles for playlists to be used in expansion.
     */
    public  static  final   String  EXTRA_TITLES_RES_ID                                            =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "TITLES_RES_ID";

    /**
     * A resource identifier for an array of descriptions for playlists to be used in expansion.
     */
    public  static  final   String  EXTRA_DESCRIPTIONS_RES_ID                                      =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "DESCRIPTIONS_RES_ID";

    /**
     * A resource identifier for an array of track types for playlists to be used in expansion.
     */
    public  static  final   String  EXTRA_TRACK_TYPES_RES_ID                                       =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "TRACK_TYPES_RES_ID";

    /**
     * Action to save the current playlist to a file.
     */
    public  static  final   String  ACTION_SAVE                                                    =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action."
                    + "SAVE";

    /**
     * Boolean extra for ACTION_EXPAND that saves the expanded playlist to EXTRA_FILENAME. It is
     * ignored when that name is the empty string.
     */
    public  static  final   String  EXTRA_SAVE_AFTER_EXPANDING                                    =
            "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra." +
                    "SAVE_AFTER_EXPANDING";

    /**
     * Action to cancel any playlist processing in progress.
     */
    public  static  final   String  ACTION_CANCEL                                                  =
            "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action."
                    +"CANCEL";

    // </editor-fold>
    // --------------------------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="SERVICE-SPECIFIC SPECIALIZATIONS">
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Intents reach this method one at a time, in the order they were started, so a SAVE
            // queued after a LOAD sees the playlist that the load installed.
            if (ACTION_LOAD.equals(action)) {

                final String fileName       = intent.getStringExtra(EXTRA_FILENAME);

                // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
                final long  maxAgeMillis    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // LOADING is set before the file name is checked, so isLoading is true for the
                // whole time this branch runs.
                setStatus(PlaylistStatus.LOADING);

                if ((fileName != null) && !"".equals(fileName)) {

                    Playlist        loadedPlaylist  = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result. A playlist loaded just before a
                    // CANCEL arrives is then dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }

                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            Intent  broadcast  = new Intent();

                            broadcast.setAction(INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist replaces the shared one before receivers are
                            // told, so a receiver that calls getCurrentPlaylist gets it.
                            currentPlaylist    = loadedPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, fileName);

                            sendBroadcast(broadcast);
                        }
                    }

                    else {

                        Intent  broadcast  = new Intent();

                        broadcast.setAction(INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here tells receivers why nothing was loaded. It is STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or LOADING when the
                        // loader ended cancelled or failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        sendBroadcast(broadcast);
                    }
                }

                else {

                    // A null or empty file name is reported as a load error without touching the
                    // disk.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                Playlist        expandedPlaylist      = null;
                // The playlist is copied to a local variable once, so a setCurrentPlaylist call
                // from another thread during expansion does not change which playlist is used.
                final Playlist  playlist              = Audio283029_PlaylistManager.currentPlaylist;

                // Set before any check, so isLoading, isExpanding and isSaving all return true
                // while expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                if (playlist != null) {

                    final String  playlistIdentifier  = playlist.id;
                    final int     filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int     titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int     descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String  saveFileName        = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing extra gives null, and "".equals(null) is false, so a null name
                    // passes this test. In that case savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding  = (!"".equals(saveFileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // ... verify the expansion task hasn't been cancelled
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    // ... get the playlist data to be expanded
                    else if (playlist != null) {

                        // Populate data arrays with playlist data.
                        final Resources resources  = getResources();

                        if (resources != null) {
                            // Initialize and run the expansion task.
                            expander        = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {

                                // Each array comes from the resource id given in the intent. A
                                // missing extra reads as 0.
                                final String[]  files      = resources.getStringArray(filesResId);

                                final String[]  titles      = resources.getStringArray(titlesResId);

                                final String[]
                                        desc        = resources
                                        .getStringArray
                                                (descriptionsResId);
                                final String[]  types       = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's description,
                                // category, author and language, along with the id and name passed
                                // to the constructor.
                                expander.description     =  playlist.description;

                                expander.category       =  playlist.category;

                                expander.author        =  playlist.author;
                                expander.language          =  playlist.language;

                                // The expander takes the four parallel arrays and returns an
                                // object whose build() produces the new playlist.
                                expandedPlaylist    = (expander.expand(files, titles,
                                        desc, types)).build();
                            }
                        }
                    }

                    // ... check if expansion has been canceled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {

                        // Cancellation has already been reported above.
                    }

                    else if (expander != null && expander.isCancelled()) {

                        // A CANCEL that arrives while expand runs is caught here through the
                        // expander's own flag, because the cancelled check above ran before
                        // expansion began.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }

                    // ... check if expansion completed successfully
                    else if (expandedPlaylist != null) {

                        // EXPANDED is set before the broadcast and before any save. If a save
                        // follows, the status becomes SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // Notify anyone interested that expanding has completed
                            // successfully.
                            Intent  broadcast  = new Intent();

                            broadcast.setAction(INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the current playlist.
                            Audio283029_PlaylistManager.currentPlaylist    = expandedPlaylist;

                            // The broadcast carries only the playlist id. Receivers get the
                            // playlist itself from getCurrentPlaylist, which was updated just
                            // above.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // and it sends its own SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }

                    // ... otherwise report an error
                    else {

                        // Expansion that gives no playlist and was not cancelled is reported with
                        // the playlist id, so receivers know which playlist failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                }

                else {

                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                // SAVING is set before savePlaylist starts, so isSaving is true as soon as this
                // branch begins, even when savePlaylist then reports an error.
                setStatus(PlaylistStatus.SAVING);

                final String  fileName        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio283029_PlaylistManager.currentPlaylist, fileName);
            }

            else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves a playlist to a file. Sets the processing status based on results.
     *
     * @param playlist  {@link Playlist} to be saved.
     * @param fileName  Name of the file to be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A missing playlist or a null or empty file name is reported as ERROR_SAVING, and nothing
        // is written.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

        else {

            setStatus(PlaylistStatus.SAVING);
            // This saver is stored in the shared loader field, so a CANCEL arriving during the
            // save can set its state to CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, fileName);
                    // SAVED is set only after save returns without an IOException, and the
                    // broadcast goes out only then.
                    setStatus(PlaylistStatus.SAVED);

                    Intent  broadcast  = new Intent();

                    broadcast.setAction(INTENT_FILTER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(broadcast);
                }

                catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // This runs on the main thread before the intent is queued, so it can stop work that
            // onHandleIntent is doing on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // The flag makes a load or expansion that is in progress report a cancellation
                // once it returns.
                cancelled    = true;

                if (loader != null) {

                    // The loader state is set directly, and the loader's own isCancelled check
                    // later reads it.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats these cancellations for
                // any loader or expander still pending or running.
                this.stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, so a CANCEL intent also reaches it,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // </editor-fold>
    // --------------------------------------------------------------------------------------------
}
