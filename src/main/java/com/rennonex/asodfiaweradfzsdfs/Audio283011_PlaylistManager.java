package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService: onHandleIntent runs queued intents one at a time on one worker thread, while
 * onStartCommand runs on the main thread, so loader, expander, cancelled and status are volatile.
 * The status is mirrored to preferences so other components can read it through the static
 * helpers.
 */
public class Audio283011_PlaylistManager extends IntentService {

   /**
    * Current status of the playlist. Whenever it changes through
    * {@link #setStatus(PlaylistStatus)}, the new value is also written to the service's
    * preferences under the key <code>"STATUS"</code>, where {@link #getStatus(ContextWrapper)} reads it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio283011_PlaylistManager() {
      super("Audio283011_PlaylistManager");
   }

   /**
    * Handles the LOAD, EXPAND, SAVE and CANCEL intents.
    * @param intent {@link Intent} parameter containing the arguments on the requested operation
    */
   @Override
   protected void onHandleIntent(Intent intent) {

      if (intent != null) {

         // A null or unknown action matches no branch and does nothing.
         final String act = intent.getAction();
         if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.LOAD".equals(act)) {

            // LOADING is stored before the file is opened, so isLoadingOrExpanding reports true
            // for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
            // Without the extra, the default of 86,400,000 ms (one day) applies; an explicit 0 or
            // negative value turns off the age check.
            final long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {

               // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and the
               // NOT_LOADED broadcast below forwards it.
               final Playlist loaded = loadPlaylist(filename, maxAge);

               // A cancelled service or a cancelled loader/expander discards the result
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                  // Checked after loadPlaylist returns, so a CANCEL arriving mid-load discards
                  // even a successfully read playlist, and currentPlaylist is left unchanged.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);

               } else if (loaded != null) {

                  if (loaded != null) {
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Assigned before the broadcast so receivers calling getCurrentPlaylist see
                     // the new playlist.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(loadedIntent);
                  }

               } else {

                  // Reached for stale, missing or unreadable files; the status extra lets
                  // receivers tell them apart, e.g. STALE from NOT_FOUND.
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                  notLoadedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(notLoadedIntent);

               }

            } else {
               // A null filename sends the error broadcast without a filename extra.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

         } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.EXPAND".equals(act)) {

            // EXPAND works on currentPlaylist, so an earlier successful LOAD or setCurrentPlaylist
            // is required; otherwise the result is ERROR_EXPANDING with no ids.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded = null;

            final Playlist toExpand = currentPlaylist;
            if (toExpand != null) {

               // Kept so the later error broadcasts carry the id of the playlist this intent
               // started with.
               final String toExpandId = toExpand.id;

               // All four ids must name string-array resources; a missing extra gives 0, for which
               // getStringArray throws Resources.NotFoundException.
               final int fileNames_rId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titles_rId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptions_rId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypes_rId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
               // An empty filename turns auto-saving off; a null filename passes this test and is
               // then rejected by savePlaylist with ERROR_SAVING.
               final boolean autoSave = !"".equals(filename)
                     && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               if (cancelled) {

                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, toExpand.id);
                  return;

               } else if (toExpand != null) {

                  final Resources res = getResources();
                  if (res != null) {

                     // Stored in the field before the arrays are read, so onStartCommand and
                     // onDestroy can call cancel() on it while addTracks runs.
                     expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                     if (expander != null) {

                        final String[] fileNames = res.getStringArray(fileNames_rId);
                        final String[] titles = res.getStringArray(titles_rId);
                        final String[] descriptions = res.getStringArray(descriptions_rId);
                        final String[] trackTypes = res.getStringArray(trackTypes_rId);

                        // Carries the source playlist's metadata over to the expander before
                        // building.
                        expander.lastModified = toExpand.lastModified;
                        expander.version = toExpand.version;
                        expander.filename = toExpand.filename;
                        expander.tag = toExpand.tag;

                        expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after building, so a cancel that lands during addTracks or build discards
               // the result even when build returned a playlist.
               if (expander != null && expander.isCancelled()) {

                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, toExpandId);

               } else if (expanded != null) {

                  setStatus(PlaylistStatus.EXPANDED);
                  if (expanded != null) {
                     final Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast so receivers read the expanded playlist.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     sendBroadcast(expandedIntent);
                  }

                  // Runs after the EXPANDED broadcast on the same thread, so status then moves on
                  // to SAVING and to SAVED or ERROR_SAVING.
                  if (autoSave) {
                     savePlaylist(expanded, filename);
                  }

               } else {

                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, toExpandId);

               }

            } else {

               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);

            }

         } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.SAVE".equals(act)) {

            setStatus(PlaylistStatus.SAVING);
            // savePlaylist checks both arguments; a SAVE with no current playlist or no filename
            // ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));

         } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.CANCEL".equals(act)) {

            // Nothing to do here; cancellation is handled in onStartCommand(Intent, int, int).

         }
      }
   }

   /**
    * Handles incoming CANCEL intents before they are queued.
    * @param intent {@link Intent} parameter containing the arguments on the requested operation; may be null
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      /*
       * This method is called before the intent is queued; thus it also works to cancel requests currently executing.
       */
      if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

         // Runs on the main thread before the intent is queued, so it reaches work already running
         // on the worker thread. The loader is stopped by setting its state, the expander through
         // cancel().
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }

         // Asks the service to stop; onDestroy then also cancels a loader or expander still
         // pending or running.
         stopSelf();

      }

      // The CANCEL intent is still queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   // ------------------------------
   // Load Playlist
   // ------------------------------

   /**
    * Maximum playlist age used when a LOAD intent does not specify one: one day.
    * @see {@link #loadPlaylist(String, long)}
    */
   /*package*/ static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1 /* day */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;

   /**
    * Loads a playlist from a file, checking whether it is new enough to be used. Only called by
    * {@link #onHandleIntent(Intent)} in response to a LOAD intent.
    * @param filename the name of the file where the playlist is stored
    * @param maxAge maximum age at which a playlist is considered new enough to be used;
    * <code>0</code> or a negative value ignores the age of the file.
    * @return the loaded playlist, or <code>null</code> if it is stale, missing or could not be read
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {

      Playlist loaded = null;

      // Stored in the field before open so a CANCEL can reach it during the load.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {

         try {

            // Age is measured from the time before open; with the one-day default, a file stamped
            // 25 hours earlier is STALE.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed open returns null and leaves status at LOADING, as set by the
            // caller.
            if (loader.isCancelled() || loader.isFailed()) {
               ; // keep the current status
            } else {
               final long age = now - loader.timestamp;
               // A timestamp in the future gives a negative age, which counts as stale unless
               // maxAge is 0 or less.
               if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  loaded = loader.getPlaylist(this);
                  // FRESH is set whatever readPlaylist returns.
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }

         } catch (final FileNotFoundException fnfx) {
            // FileNotFoundException is caught before its superclass IOException; the reverse order
            // would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return loaded;
   }

   // ------------------------------
   // Save Playlist
   // ------------------------------

   /**
    * Called by {@link #onHandleIntent(Intent)} in response to a SAVE intent, or after expanding.
    * @param toSave the playlist to save
    * @param filename the name of the file to save to
    */
   private void savePlaylist(Playlist toSave, String filename) {

      if (toSave != null && filename != null && !"".equals(filename)) {

         // Set here too because the expand path calls this method directly.
         setStatus(PlaylistStatus.SAVING);

         boolean saved;
         // Replaces the loader from the last load; onDestroy does not cancel it while status is
         // SAVING.
         loader = new Playlist.PlaylistLoader(toSave);
         if (loader != null) {

            try {

               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               final Intent intent = new Intent();
               intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(intent);

               saved = true;

            } catch (final IOException ioex) {
               ioex.printStackTrace();
               saved = false;
            }

         } else {
            return;
         }

         if (!saved) {
            // Only an IOException from save leads here, and then no SAVED broadcast has been sent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }

      } else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   // ------------------------------
   // Other utility methods
   // ------------------------------

   /**
    * Sets and persists the new status.
    * @param status the new status of this service to set
    */
   private void setStatus(PlaylistStatus status) {

      // The field is updated before the preferences so broadcastError, which reads the field, sees
      // the new value.
      this.status = status;
      SharedPreferences myNamedPrefs =
            getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager", MODE_PRIVATE);
      if (myNamedPrefs != null) {
         SharedPreferences.Editor sharedPrefs = myNamedPrefs.edit();
         if (sharedPrefs != null) {
            sharedPrefs.putString("STATUS", status.name());
            // commit() writes synchronously, so the value is stored before any broadcast sent
            // afterwards.
            sharedPrefs.commit();
         }
      }
   }

   /**
    * Sends a broadcast signalling an error, carrying the current status.
    * @param filename the name of the file involved, only added if not <code>null</code>
    * @param toExpandId the id of the playlist involved, only added if not <code>null</code>
    */
   private void broadcastError(final String filename, final String toExpandId) {
      final Intent intent = new Intent();
      intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers learn the cause from this extra; every caller sets status immediately before
      // calling.
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
      }
      if (toExpandId != null) {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", toExpandId);
      }
      sendBroadcast(intent);
   }

   // ------------------------------
   // onCreate()
   // ------------------------------

   @Override
   public void onCreate() {
      super.onCreate();
   }

   // ------------------------------
   // onDestroy()
   // ------------------------------

   @Override
   public void onDestroy() {

      // Ask unfinished loading (not saving) and expanding work to stop
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         // Saving is excluded so a save in progress is not interrupted.
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   // ------------------------------
   // Fields
   // ------------------------------

   /**
    * Current playlist, as set by the last successful load or expansion.
    */
   private static Playlist currentPlaylist;

   /**
    * @return the current playlist
    */
   /*package*/ static Playlist getCurrentPlaylist() {
      // Static, so the playlist outlives the service instance and is shared within the process.
      return currentPlaylist;
   }

   /**
    * @param newPlaylist the playlist to make current
    */
   /*package*/ static void setCurrentPlaylist(Playlist newPlaylist) {
      currentPlaylist = newPlaylist;
   }

   /**
    * Loader used by the last load or save.
    * @see {@link #onDestroy()}
    */
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Expander used by the last expansion.
    * @see {@link #onDestroy()}
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set when a CANCEL intent arrives.
    * @see {@link #onStartCommand(Intent, int, int)}
    */
   private volatile boolean cancelled;

   /**
    * @return the persisted status of this service, or {@link PlaylistStatus#UNKNOWN} if none was stored
    */
   /*package*/ static PlaylistStatus getStatus(ContextWrapper caller) {

      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Preference file name and key must match those written by setStatus.
      final SharedPreferences sharedPrefs = caller.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager", MODE_PRIVATE);
      if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
         // constant.
         result = PlaylistStatus.valueOf(sharedPrefs.getString(
               "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /**
    * @return whether the persisted status is {@link PlaylistStatus#EXPANDING}
    */
   /*package*/ static boolean isExpanding(ContextWrapper caller) {
      return getStatus(caller) == PlaylistStatus.EXPANDING;
   }

   /**
    * @return whether the persisted status is {@link PlaylistStatus#LOADING} or
    * {@link PlaylistStatus#EXPANDING}
    */
   /*package*/ static boolean isLoadingOrExpanding(ContextWrapper caller) {
      // One read, so both comparisons see the same value.
      final PlaylistStatus tmp =  getStatus(caller);
      return tmp == PlaylistStatus.LOADING || tmp == PlaylistStatus.EXPANDING;
   }

   /**
    * @return whether the persisted status is {@link PlaylistStatus#SAVING} or
    * {@link PlaylistStatus#EXPANDING}
    */
   /*package*/ static boolean isSavingOrExpanding(ContextWrapper caller) {
      // One read, so both comparisons see the same value.
      final PlaylistStatus tmp =  getStatus(caller);
      return tmp == PlaylistStatus.SAVING || tmp == PlaylistStatus.EXPANDING;
   }
}
