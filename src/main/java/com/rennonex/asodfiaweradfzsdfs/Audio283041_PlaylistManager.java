/*
 * Runs load, expand, save and cancel requests for one process-wide playlist on the IntentService
 * worker thread, one queued intent at a time. Each request records its progress as a
 * PlaylistStatus, both in a field and in shared preferences under "STATUS", so other components
 * can poll it through the static getters. Outcomes go out as broadcasts carrying filename,
 * playlist id or status extras. A successful load or expand replaces the static current playlist;
 * an expand builds a new one from four string-array resources plus the old one's id, name and
 * timestamps, and may then save it. CANCEL intents are caught in onStartCommand before they are
 * queued.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283041_PlaylistManager extends IntentService
{
   /**
    * Static, so it is shared by every instance and caller; only a successful load or expand, or
    * setCurrentPlaylist, replaces it.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread, and both sides read these fields.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the latest loader, whether it was made for loading or for saving, so that cancel and
    * destroy can reach it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a CANCEL intent and checked by the load and expand branches; nothing in this class
    * sets it back to false.
    */
   private volatile boolean cancelled;

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Reads preferences rather than the field, so any Context can query it without a running
    * service instance; an absent key gives UNKNOWN, and a stored name that is not an enum constant
    * makes valueOf throw.
    */
   static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences preferences = contextWrapper.getSharedPreferences(
         "com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager", 0);

      if (preferences != null && preferences.contains("STATUS"))
      {
         String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(s);
      }

      return status;
   }

   static boolean isExpanding(final ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }

   public Audio283041_PlaylistManager()
   {
      super("Audio283041_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   /**
    * A loader is left running while the status is SAVING so that a write in progress is not cut
    * short; an expander is cancelled whatever the status.
    */
   @Override
   public void onDestroy()
   {
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
               "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");

            // defaults to one day
            long maxage = intent.getLongExtra(
               "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxage);

               // Cancellation is checked before the result, so a cancelled request reports
               // CANCELLED_LOADING even if a playlist came back; the expander checked here may be
               // left over from an earlier EXPAND request.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null)
               {
                  // The status is not changed here: the extra carries whatever loadPlaylist left,
                  // such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
                  // failure.
                  final Intent broadcast = new Intent();
                  broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(broadcast);
               }
               else
               {
                  if (playlist != null)
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is replaced before the broadcast is sent, so receivers
                     // reading it see the new one; the status stays FRESH as set by loadPlaylist.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Snapshot of the current playlist; without one the request ends with ERROR_EXPANDING
            // and a null playlist id.
            Playlist oldPlaylist = currentPlaylist;
            String playlistId = null;
            if (oldPlaylist != null)
            {
               playlistId = oldPlaylist.id;

               boolean saveAfterExpanding = false;

               // The four ids name string-array resources whose entries are handed to the expander
               // in parallel; each defaults to 0 when the extra is missing.
               int filesId = intent.getIntExtra(
                  "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra(
                  "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra(
                  "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra(
                  "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               String filename = intent.getStringExtra(
                  "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");

               // A null filename also passes this test, so the flag is read, and savePlaylist then
               // rejects the null name with ERROR_SAVING.
               if (!"".equals(filename))
               {
                  saveAfterExpanding = intent.getBooleanExtra(
                     "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                     false);
               }

               // A cancel that arrives before any work begins returns early, without building an
               // expander.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               }
               else if (oldPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(
                        oldPlaylist.id, oldPlaylist.name);

                     if (expander != null)
                     {
                        String[] urls = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions =
                           resources.getStringArray(descriptionsId);
                        String[] trackTypes =
                           resources.getStringArray(trackTypesId);

                        // The old playlist's timestamps and filename are copied so the expanded
                        // playlist keeps its metadata; the expander is built from the old id and
                        // name for the same reason.
                        expander.createdAt = oldPlaylist.createdAt;
                        expander.timeSaved = oldPlaylist.timeSaved;
                        expander.lastModified = oldPlaylist.lastModified;
                        expander.filename = oldPlaylist.filename;

                        playlist = expander.expand(
                           urls, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The cancel check comes first, so a cancelled expander reports CANCELLED_EXPANDING
               // even if build() returned a playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcast.putExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     sendBroadcast(broadcast);
                  }

                  // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.SAVE".equals(action))
         {
            // savePlaylist sets SAVING again and checks the playlist and filename itself; an empty
            // or absent name ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(
               "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, which lets a cancel take effect while
    * the worker is still busy with an earlier request.
    */
   @Override
   public int onStartCommand(
      final Intent intent,
      final int flags, final int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
         }
      }

      // The intent is still passed on and queued; onHandleIntent does nothing for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns null on cancellation, failure, staleness or an exception; only a fresh load returns a
    * playlist and sets FRESH.
    */
   private Playlist loadPlaylist(
      final String filename, final long maxage)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before loading starts, so the age is measured from the start of
            // the request rather than from when the load ends.
            final long timeNow = System.currentTimeMillis();
            loader.load(Audio283041_PlaylistManager.this, filename);

            // A cancelled or failed load returns null without a new status, leaving LOADING in
            // place.
            if (loader.isCancelled() || loader.isFailed())
            {
               playlist = null;
            }
            else
            {
               final long age = timeNow - loader.timestamp;

               // Example: with maxage 86400000 and a timestamp 90000000 ms before timeNow, the age
               // is past the limit and gives STALE; a timestamp later than timeNow gives a
               // negative age, which is also treated as STALE.
               if (maxage > 0 && (age < 0 || age > maxage))
               {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
               else
               {
                  playlist = loader.getPlaylist(Audio283041_PlaylistManager.this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException fnf)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Writes the field first for this instance, then the preference that the static getters read.
    */
   private void setStatus(final PlaylistStatus playlistStatus)
   {
      status = playlistStatus;

      SharedPreferences preferences = getSharedPreferences(
         "com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager", 0);

      if (preferences != null)
      {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", playlistStatus.name());
            // commit() writes synchronously on the worker thread, so a getStatus call made after
            // this returns sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status as an extra, so callers set the error status before calling this;
    * the filename and playlist id are added only when they are not null.
    */
   private void broadcastError(
      final String filename, final String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(intent);
   }

   private void savePlaylist(
      final Playlist playlist, final String filename)

   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         // Replacing the loader field while the status is SAVING is what lets onDestroy leave this
         // write alone.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(Audio283041_PlaylistManager.this, filename);

               setStatus(PlaylistStatus.SAVED);

               final Intent intent = new Intent();
               intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                  filename);
               sendBroadcast(intent);
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
      else
      {
         // Invalid input goes straight to ERROR_SAVING without passing through SAVING.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}
