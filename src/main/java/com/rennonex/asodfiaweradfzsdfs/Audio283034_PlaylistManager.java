/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast. The status of the
 * last operation is kept both in a volatile field and in SharedPreferences under "STATUS", so the
 * static query helpers can read it from any ContextWrapper without a service instance. The
 * playlist in memory lives in a static field that a successful LOAD or EXPAND replaces and that
 * EXPAND and SAVE read. A CANCEL request is handled in onStartCommand on the main thread, which
 * sets a flag and marks the current loader or expander as cancelled while queued work is still
 * running.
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

public class Audio283034_PlaylistManager extends IntentService {
  /**
   * Both task fields are volatile because the worker thread assigns them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile Playlist.PlaylistLoader fileTask;
  /**
   * Set only by a CANCEL request; it is checked after a load and before an expansion starts.
   */
  private volatile boolean                  cancelled;
  /**
   * Mirrors the last value given to setStatus; broadcastError copies it into the STATUS extra, so
   * callers set the status before broadcasting.
   */
  private volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;

  /**
   * Playlist that is loaded in memory.
   */
  private static Playlist loadedPlaylist;

  /**
   * Playlist that is loaded in memory.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Replaces the playlist that is loaded in memory.
   */
  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Constructor.
   */
  public Audio283034_PlaylistManager() {
    super("Audio283034_PlaylistManager");
  }

  /**
   * Checks status of last playlist operation (loading/expanding/saving).
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    // Stays UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
    // for a string that is not a constant name, so the stored value must come from setStatus.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This preferences name must match the one in setStatus, or readers would never see the stored
    // status.
    final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Returns TRUE if playlist is being expanded.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns TRUE if a playlist (file) is being loaded or expanded.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);

    // EXPANDING counts as loading here and as saving in isSaving, so a caller sees the expansion
    // as busy from either helper.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns TRUE if a playlist is being saved (to file) or expanded.
   */
  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Loads a playlist (file).
   *
   * @param path                  Playlist pathname.
   * @param expireTimeMilliSecs   Maximum age in milliseconds; zero or less means no limit.
   *
   * @return  Loaded playlist on success or null on failure.
   */
  private Playlist loadPlaylist(final String path, final long expireTimeMilliSecs) {
    Playlist playlist = null;

    // Kept in a field rather than a local so a CANCEL request can mark this loader cancelled while
    // load is still running.
    fileTask = new Playlist.PlaylistLoader();

    if (fileTask != null) {
      try {
        // The start time is taken before the load, so the age is measured against when the request
        // began. Example: a timestamp of 1,000 and a start of 5,000 give an age of 4,000 ms, which
        // is fresh under the default one-day limit.
        final long startTimeMilliSecs = System.currentTimeMillis();

        fileTask.load(this, path);

        // On a cancelled or failed load no status is set here, so the caller still sees LOADING
        // and gets a null playlist.
        if (!fileTask.isCancelled() && !fileTask.isFailed()) {
          // A negative age, from a timestamp later than the start time, fails the range check and
          // counts as stale unless the limit is zero or less.
          final long ageMilliSecs = startTimeMilliSecs - fileTask.timestamp;

          // Check if playlist is stale.

          if (expireTimeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= expireTimeMilliSecs)) {
            playlist = fileTask.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
          else {
            // A stale file yields a null playlist, so the caller broadcasts PLAYLIST_NOT_LOADED
            // with status STALE.
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (java.io.FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Saves a playlist (file).
   *
   * @param playlist  Playlist to be saved.
   * @param path      Playlist pathname.
   */
  private void savePlaylist(final Playlist playlist, final String path) {
    boolean success = false;

    // A null playlist, or a null or empty path, skips the save and falls through to ERROR_SAVING.
    if (playlist != null && path != null && !"".equals(path)) {
      setStatus(PlaylistStatus.SAVING);

      // onDestroy leaves this loader alone while the status is SAVING, so stopping the service
      // does not mark a save in progress as cancelled.
      fileTask = new Playlist.PlaylistLoader(playlist);

      if (fileTask != null) {
        try {
          fileTask.save(this, path);

          setStatus(PlaylistStatus.SAVED);
          success = true;

          // Broadcast "saved" message.

          final Intent broadcast = new Intent();

          broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_SAVED");

          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", path);

          sendBroadcast(broadcast);
        }
        catch (java.io.IOException e) {
          // success stays false here, so the error status and error broadcast below follow.
          e.printStackTrace();
        }
      }
    }

    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(path, null);
    }
  }

  /**
   * Sets the status value, and stores it in {@link SharedPreferences}.
   */
  private void setStatus(final PlaylistStatus value) {
    // commit writes the preferences synchronously, so readStatus in another component sees the new
    // value as soon as this returns.
    status = value;

    final SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends a broadcast with the given error details.
   */
  private void broadcastError(final String path, final String id) {
    final Intent broadcast = new Intent();

    broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.ERROR");

    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());

    if (path != null) {
      broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", path);
    }

    if (id != null) {
      broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", id);
    }

    sendBroadcast(broadcast);
  }

  // ------------------------------------------------------------------
  // Methods overriding the ones in the superclass (IntentService).
  // ------------------------------------------------------------------

  /**
   * Called when the service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Called when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    // This only sets the loader's state field; whether the running load stops depends on the
    // loader checking that state.
    if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
      fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called to handle intents.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // ------------------------------------------------------------------
      // Load a playlist.
      // ------------------------------------------------------------------

      if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the path is checked, so isLoading is true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);

        final String path = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
        // The default limit of 86,400,000 ms is 24 hours; a value of zero or less turns off the
        // staleness check in loadPlaylist.
        final long expireTimeMilliSecs = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;

        if (path == null || "".equals(path)) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(path, null);
        }
        else {
          playlist = loadPlaylist(path, expireTimeMilliSecs);

          // Cancellation is checked before the null check, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(path, null);
          }
          else if (playlist == null) {
            // Here the STATUS extra holds what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING if the loader failed.
            final Intent broadcast = new Intent();

            broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", path);

            sendBroadcast(broadcast);
          }
          else if (playlist != null) {
            final Intent broadcast = new Intent();

            broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", path);

            sendBroadcast(broadcast);
          }
        }
      }

      // ------------------------------------------------------------------
      // Expand a playlist.
      // ------------------------------------------------------------------

      else if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the playlist already in memory; with none loaded, the outer else
        // reports ERROR_EXPANDING with no id.
        final Playlist original = Audio283034_PlaylistManager.getLoadedPlaylist();

        if (original != null) {
          final String id = original.id;
          // All four resource ids must be supplied: 0 is never a valid resource id, and
          // getStringArray throws Resources.NotFoundException for an id that does not exist.
          final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String path = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
          // A null path still passes the empty-string test, so with the flag set, savePlaylist
          // runs and reports ERROR_SAVING for it.
          final boolean saveAfterExpanding = (!"".equals(path) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;

          // A CANCEL that arrived earlier stops the expansion before any resources are read; the
          // return skips the status checks below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, original.id);
            return;
          }
          else if (original != null) {
            final Resources resources = getResources();

            if (resources != null) {
              expandTask = new Playlist.PlaylistExpander(original.id, original.name);

              if (expandTask != null) {
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] files = resources.getStringArray(filesResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Metadata is copied from the original so the built playlist keeps it; id and name
                // go in through the constructor.
                expandTask.lastModified = original.lastModified;
                expandTask.className = original.className;
                expandTask.description = original.description;
                expandTask.tag = original.tag;
                playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // The expander's own cancelled state, set by a CANCEL during expand, takes precedence
          // over a null result.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, id);
          }
          else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, id);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Broadcast "expanded" message.

            final Intent broadcast = new Intent();

            broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before any save, so a later SAVE
            // request writes the expanded version.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            sendBroadcast(broadcast);

            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, path);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      }

      // ------------------------------------------------------------------
      // Save the loaded playlist.
      // ------------------------------------------------------------------

      else if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is in memory; if none is loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(Audio283034_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
      }

      // ------------------------------------------------------------------
      // Cancel loading the file (unused!)
      // ------------------------------------------------------------------

      else if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.CANCEL".equals(action)) {
        // Nothing to do here (instead, handled by onStartCommand).
      }
    }
  }

  /**
   * Called for each start request; cancel requests are handled here right away.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expansion that is already running on the worker thread.
    if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;

      if (fileTask != null) {
        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expandTask != null) {
        expandTask.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still passed on and queued here, and onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
