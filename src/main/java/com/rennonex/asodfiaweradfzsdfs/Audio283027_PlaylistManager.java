/*
 * Runs an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one intent at a time on a worker thread. The
 * result of each action is reported by broadcast. The static currentPlaylist carries state between
 * intents: LOAD and EXPAND set it, and EXPAND and SAVE read it, so one of the first two must
 * succeed before the others do useful work. Status lives in a volatile field and is mirrored into
 * SharedPreferences, so the static query helpers can read it from any context. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283027_PlaylistManager extends IntentService {
    /**
     * Loader used by the latest load or save, replaced on each call. It is volatile because
     * onStartCommand and onDestroy read it on the main thread to cancel work while the worker
     * thread writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander used by the latest EXPAND. The main thread reads it to cancel, and the LOAD branch
     * also checks whether it is cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Latest status, also persisted by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent in onStartCommand. The LOAD branch checks it after
     * loading and the EXPAND branch checks it before expanding.
     */
    private volatile boolean cancelled;
    
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    public Audio283027_PlaylistManager() {
        super("Audio283027_PlaylistManager");
    }
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough;
     * otherwise returns null. With freshMaxAge 86,400,000 and a timestamp 90,000,000 ms before
     * now, age exceeds the limit, so the result is STALE and null. A freshMaxAge of 0 or less
     * skips the age test. A negative age (timestamp after now) counts as stale. If the loader is
     * cancelled or failed, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long freshMaxAge) {
      Playlist list = null;
      this.store = new Playlist.PlaylistLoader();
      if (this.store == null) return list;
      try {
          // Time is taken before load, so the time spent loading does not add to the computed age.
          long now = System.currentTimeMillis();
          this.store.load(this, fileName);
          if (!this.store.isCancelled() && !this.store.isFailed()) {
              long age = now - this.store.timestamp;
              if (freshMaxAge <= 0 || (age >= 0 && age <= freshMaxAge)) {
                  list = this.store.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
              } else {
                  setStatus(PlaylistStatus.STALE);
              }
          }
      } catch (FileNotFoundException fnfe) {
          // This catch must come before IOException, which is its supertype. A missing file gets
          // its own status and prints no stack trace.
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return list;
  }

  /**
   * Reads the persisted status and gives UNKNOWN when none is stored. valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preference file name and mode 0 must match those in setStatus, or the two would use
      // different stores.
      SharedPreferences settings = ctx.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager", 0);
      if (settings != null && settings.contains("STATUS")) {
          status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so a getStatus call from another component straight after this
   * returns the new value.
   */
  private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager", 0);
      if (settings != null) {
          SharedPreferences.Editor editor = settings.edit();
          if (editor != null) {
              editor.putString("STATUS", status.name());
              editor.commit();
          }
      }
  }

  static boolean isExpanding(ContextWrapper ctx) {
      return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * Both helpers read the persisted status, not the field, so they work without an instance of the
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = getStatus(ctx);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }   
  
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = getStatus(ctx);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }   
  
  @Override
  public void onCreate() {
      super.onCreate();
  }

  /**
   * An in-flight save is not cancelled, so that a file being written is not interrupted. A running
   * or pending expander is cancelled in every case.
   */
  @Override
  public void onDestroy() {
      if (this.status != PlaylistStatus.SAVING && this.store != null && 
          (this.store.isRunning() || this.store.isPending())) {
          this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
          this.expander.cancel();
      }
      super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();
          if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.LOAD".equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
              // When the extra is absent, the maximum age defaults to 86,400,000 ms, which is 24
              // hours.
              long freshMaxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
              Playlist list = null;
              
              // A null or empty name skips loading and reports ERROR_LOADING with no filename
              // extra.
              if (filename == null || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              } else {
                  list = loadPlaylist(filename, freshMaxAge);
                  // Cancellation is checked before the result, so a list loaded just before a
                  // CANCEL is dropped and is not published.
                  if (this.cancelled || (this.store != null && this.store.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  } else if (list != null) {
                      if (list != null) {
                          Intent listLoaded = new Intent();
                          listLoaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_LOADED");
                          listLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                          // The static playlist is set before the broadcast, so receivers can read
                          // it through getCurrentPlaylist. The status stays FRESH from
                          // loadPlaylist.
                          Audio283027_PlaylistManager.currentPlaylist = list;
                          listLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                          sendBroadcast(listLoaded);
                      }
                  } else {
                      // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                      // the loader reported a failure without an exception.
                      Intent listNotLoaded = new Intent();
                      listNotLoaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      listNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                      listNotLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
                      listNotLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(listNotLoaded);
                  }
              }
          } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              Playlist result = null;
              // Takes a local copy so that a reassignment of the static field during expansion
              // does not change which playlist is expanded.
              final Playlist playlist = Audio283027_PlaylistManager.currentPlaylist;
              String playlistId = (playlist != null) ? playlist.id : null;
              
              if (playlist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              } else {
                  // Absent ids default to 0. The ids must name string-array resources, because
                  // getStringArray throws Resources.NotFoundException for an id that matches none.
                  final int filesArrayId      = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                  final int titlesArrayId     = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
                  final int descsArrayId      = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  final int trackTypesArrayId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  final String savePlaylistName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                  // A null name passes the empty-string test, so with the flag set, savePlaylist
                  // later reports ERROR_SAVING.
                  final boolean savePlaylistAfterExpanding = 
                    (!"".equals(savePlaylistName) &&
                     intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                  
                  // This check runs before any resources are read, so a CANCEL that arrived
                  // earlier stops the work at once.
                  if (this.cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlist.id);
                      return;
                  } else if (playlist != null) {
                      final Resources res = getResources();
                      if (res != null) {
                          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                          if (this.expander != null) {
                              final String[] files       = res.getStringArray(filesArrayId);
                              final String[] titles      = res.getStringArray(titlesArrayId);
                              final String[] descs       = res.getStringArray(descsArrayId);
                              final String[] trackTypes  = res.getStringArray(trackTypesArrayId);
                              
                              // Copies the source playlist's metadata onto the expander so the
                              // built result keeps it.
                              this.expander.type        = playlist.type;
                              this.expander.label       = playlist.label;
                              this.expander.tag         = playlist.tag;
                              this.expander.extra       = playlist.extra;
                              
                              result = this.expander.expand(files, titles, descs, trackTypes).build();
                          }
                      }
                  }
                  // Cancellation is checked before the result, so a cancelled expansion reports
                  // CANCELLED_EXPANDING even if build returned a playlist.
                  if (this.expander != null && this.expander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  } else if (result == null) {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  } else {
                      setStatus(PlaylistStatus.EXPANDED);
                      if (result != null) {
                          Intent listExpanded = new Intent();
                          listExpanded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          listExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                          // Replaces the static playlist with the expanded one before
                          // broadcasting, so a later SAVE writes the expanded version.
                          Audio283027_PlaylistManager.currentPlaylist = result;
                          listExpanded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", result.id);
                          sendBroadcast(listExpanded);
                      } 
                      // The save runs after the EXPANDED broadcast, so the status moves on to
                      // SAVING and then to SAVED or ERROR_SAVING.
                      if (savePlaylistAfterExpanding) {
                          savePlaylist(result, savePlaylistName);
                      }
                  }
              }
          } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.SAVE".equals(action)) {
              setStatus(PlaylistStatus.SAVING);
              // Saves whatever playlist is current; a null playlist or a missing name ends in
              // ERROR_SAVING.
              savePlaylist(Audio283027_PlaylistManager.currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
          } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.CANCEL".equals(action)) {
              // cancellation is handled in onStartCommand
          }
      }
  }

  /**
   * Writes the playlist through a loader built from it and then broadcasts PLAYLIST_SAVED. Invalid
   * arguments or an IOException give ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
          return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Replacing store lets onStartCommand cancel this saver, while onDestroy leaves it alone
      // because status is SAVING.
      this.store = new Playlist.PlaylistLoader(playlist);
      if (this.store == null) return;
      try {
          this.store.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent listSaved = new Intent();
          listSaved.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_SAVED");
          listSaved.addCategory(Intent.CATEGORY_DEFAULT);
          listSaved.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(listSaved);
      } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
      }
  }
  
  /**
   * Sends the current status name, so receivers can tell which stage failed. Filename and playlist
   * id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
      final Intent error = new Intent();
      error.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.ERROR");
      error.addCategory(Intent.CATEGORY_DEFAULT);
      error.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) error.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null) error.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      sendBroadcast(error);
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
   * onHandleIntent is still busy with earlier work. The intent is still passed on to super, which
   * queues it for onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
          this.cancelled = true;
          if (this.store != null) {
      		this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          if (this.expander != null) {
      		this.expander.cancel();
          }
        	// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
        	stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
  }
}
