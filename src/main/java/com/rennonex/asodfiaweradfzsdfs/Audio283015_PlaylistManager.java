/*
 * Runs playlist jobs one at a time on a background worker. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and rejects it if it is too old. EXPAND builds a new playlist from the
 * shared current playlist and four string-array resources. SAVE writes the current playlist to a
 * file. Each job records a PlaylistStatus in a field and in private SharedPreferences, so the
 * static helpers can query it without a service instance. Results go out as broadcasts, and a
 * CANCEL intent is acted on as soon as it arrives in onStartCommand.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// loads playlists from files, expands them from resource arrays and saves them, reporting by broadcast
public class Audio283015_PlaylistManager extends IntentService {
  /**
   * Shared through the static accessors: EXPAND and SAVE take their input from it, and the loaded
   * and expanded broadcasts replace it.
   */
  private static Playlist currentPlaylist = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, so CANCEL touches them during a running job.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile boolean cancelRequested = false;

  public Audio283015_PlaylistManager() {
    super("Audio283015_PlaylistManager");
  }

  /**
   * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
   * stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The field is set first so the broadcasts that follow carry the new status; commit writes
   * synchronously, so readStatus sees the value before the job continues.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // An unfinished load is marked cancelled on teardown, but not while saving, because during a
    // save the loader field holds the loader that is writing the file.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread on arrival, whereas onHandleIntent would only see it after
      // the current job ends; the running job then finds the cancelled state and reports it.
      if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.CANCEL".equals(action)) {
        cancelRequested = true;
        // Cancel during loading is supported.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel during expansion is supported.
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
        // The default limit of 86400000 ms is 24 hours; zero or a negative value turns off the age
        // check in loadPlaylist.
        final long maxCacheAgeMillis = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxCacheAgeMillis);
          // A cancel that arrives during the load, whether through the flag or a cancelled loader
          // or expander, turns any outcome into CANCELLED_LOADING.
          if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              // Reached for NOT_FOUND, STALE, ERROR_LOADING or a cancelled or failed load that
              // leaves LOADING; the broadcast carries the status so receivers can tell these cases
              // apart.
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }

      } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;

        if (playlist != null) {
          // Kept because playlist is replaced by the expanded result, while error broadcasts must
          // still name the source id.
          final String sourcePlaylistId = playlist.id;
          // Each id must name a string-array resource; getStringArray throws
          // Resources.NotFoundException for an unknown id, including the default 0.
          final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
          // An absent filename still lets this be true; savePlaylist then reports ERROR_SAVING
          // after the expanded broadcast.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so CANCEL or onDestroy can call cancel on it while expand
              // runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.title = playlist.title;
                expander.description = playlist.description;
                expander.version = playlist.version;
                expander.playlistId = playlist.id;
                // The source's title, description, version and id are handed to the expander
                // before expand receives the four arrays and build produces the result.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }

          // Cancellation is checked before the result, so a playlist built after cancel is dropped
          // and currentPlaylist keeps the source.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            broadcastPlaylistExpanded(playlist);
            // Saving happens only after the expanded broadcast, so the status moves from EXPANDED
            // to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);

      } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancel during loading or expansion is handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
    Playlist playlist = null;
    // Assigned before loading so that CANCEL or onDestroy can mark it CANCELLED partway through
    // the load.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        long createdAt = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load leaves the status at LOADING and returns null.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long ageMillis = createdAt - loader.timestamp;
          // Example: with the 86400000 ms limit, a timestamp 90000000 ms before createdAt gives an
          // age of 90000000, which is over the limit, so the status is STALE and null is returned.
          // A timestamp after createdAt gives a negative age, which is also STALE unless the limit
          // is zero or less.
          if (maxCacheAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxCacheAgeMillis)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This loader only writes; it replaces the field, which is why onDestroy does not cancel it
      // while SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Only success returns here; a null playlist, a null or empty filename, or an
          // IOException all fall through to ERROR_SAVING.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist is published before broadcasting so a receiver calling getCurrentPlaylist sees
    // it; the intent carries only the filename.
    currentPlaylist = playlist;
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the same ordering as the loaded broadcast; only the id travels in the intent.
    currentPlaylist = playlist;
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status field, so setStatus must run first for receivers to learn the
    // reason; the filename and id are added only when known.
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
}
