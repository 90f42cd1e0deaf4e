/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. The
 * working playlist lives in a static field that outlives service instances and is reachable
 * through package-level getters and setters. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so getStatus and the static is* methods can report progress
 * from any context without a running service. Results leave only as broadcasts carrying filename,
 * playlist id or status extras. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the worker and marks the current loader and expander cancelled before stopping the
 * service. EXPAND and SAVE both work on whatever playlist LOAD, EXPAND or setCurrentPlaylist left
 * behind.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports the results through broadcasts.
 */
public class Audio283025_PlaylistManager extends IntentService
{
   /**
    * Replaced by each load or save; volatile because onStartCommand and onDestroy read it on the
    * main thread while the worker thread writes it.
    */
   private volatile Playlist.PlaylistLoader     playlistStore;

   /**
    * Set by each EXPAND run and kept afterwards, so CANCEL and onDestroy can reach a run in
    * progress.
    */
   private volatile Playlist.PlaylistExpander     expander;

   /**
    * Set only by a CANCEL intent in onStartCommand and read by the worker in LOAD and EXPAND;
    * nothing here sets it back to false.
    */
   private volatile boolean                      cancelled;

   /**
    * Shared by all instances and by callers of the static accessors; LOAD and EXPAND replace it
    * only on success, so a failed step leaves the previous playlist in place.
    */
   private static Playlist                   currentPlaylist;
   
   /**
    * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
    * broadcast read this field, so a status must be set before they are called.
    */
   private volatile PlaylistStatus       status            = PlaylistStatus.UNKNOWN;

   /**
    * Creates the IntentService with its worker thread name.
    */
   public Audio283025_PlaylistManager()
   {
      super("Audio283025_PlaylistManager");
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Load a playlist from file.
    * 
    * @param filename
    * @param maxAgeMillisec 
    * @return the playlist, if any, or null
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisec)
   {
      // Stays null on cancel, loader failure, stale file or exception; cancel and failure record
      // no status, so the caller's LOADING remains.
      Playlist pl = null;
      playlistStore = new Playlist.PlaylistLoader();
      if(playlistStore != null)
      {
         try
         {
            // The time is taken before loading, so a slow read does not count towards the file's
            // age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if(playlistStore.isCancelled() || playlistStore.isFailed())
            {
               return null;
            }
            // Example: with the default limit of 86,400,000 ms and a file stamped 90,000,000 ms
            // before now, age exceeds the limit, the status becomes STALE and no playlist is
            // returned. A zero or negative limit turns the check off, and a timestamp in the
            // future (negative age) also counts as stale.
            long age = now - playlistStore.timestamp;
            if(maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec))
            {
               setStatus(PlaylistStatus.STALE);
            }
            else
            {
               pl = playlistStore.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
            }
         }
         catch(FileNotFoundException toBeIgnored)
         {
            // FileNotFoundException is a subclass of IOException, so catching it first is what
            // yields NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return pl;
   }
   
   /**
    * Finds the playlist manager status in the shared preferences of the given context.
    * @param context The Context wrapper to get the shared preferences object
    * @return one of the values from the {@link PlaylistStatus} enum, or <code>PlaylistStatus.UNKNOWN</code>
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      // Same preference file and key as setStatus; the two must stay in step.
      SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS"))
      {
         // valueOf throws IllegalArgumentException for a string that is not a constant name;
         // setStatus only ever stores name(), so its values read back.
         ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return ret;
   }
   
   static void setCurrentPlaylist(Playlist pl)
   {
      currentPlaylist = pl;
   }

   /**
    * Saves a playlist to file.
    * 
    * @param pl the playlist. If null, or if <code>filename</code> is null or blank, nothing is saved.
    * @param filename the name of the file to save to.
    */
   private void savePlaylist(Playlist pl, String filename)
   {
      // Only the empty string counts as blank; a failed check falls through to ERROR_SAVING and an
      // error broadcast carrying the filename, which may be null.
      if(pl != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistStore = new Playlist.PlaylistLoader(pl);
         if(playlistStore == null)
         {
            return;
         }
         try
         {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename); 
            sendBroadcast(intent);
            // Returning here skips the shared error path below, which is reached by invalid
            // arguments or an IOException.
            return;
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); 
   }
   
   /**
    * Sets the playlist manager status and stores it in shared preferences.
    * @param newStatus One of the values of the {@link PlaylistStatus} enum.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null)
         {
            prefsEditor.putString("STATUS", newStatus.name());
            // commit blocks until the value is written, so the stored status holds even if the
            // process ends right after.
            prefsEditor.commit();
         }
      }
   }
   
   /**
    * Sends a broadcast with an error message.
    * @param filename Used as an extra in the intent that will be broadcast.
    * @param playlistId Used as an extra in the intent that will be broadcast.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status field as it is at the call, which is why every caller sets the failure
      // status first.
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
      {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
      }
      if(playlistId != null)
      {
         intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(intent);
   }
   
   /**
    * @param context
    * @return true if expanding, false otherwise.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // Read from preferences, so these report the last stored status even when no service
      // instance is running.
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * @param context
    * @return true if loading or expanding, false otherwise.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * @param context
    * @return true if expanding or saving, false otherwise.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; a pending or running load is marked cancelled.
      if(status != PlaylistStatus.SAVING)
      {
         if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
         {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      // The expander is cancelled whatever the current status.
      if(expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            // Loads the playlist from the file
            String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
            // Defaults to one day, 86,400,000 ms, when the sender gives no age.
            long maxAgeMillis = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            Playlist pl = null;
            if(filename != null && !"".equals(filename))
            {
               pl = loadPlaylist(filename, maxAgeMillis);

               // If loading playlist from file was cancelled, report it
               if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);        
               }
               else if(pl != null)
               {
                  if(pl != null)
                  {
                     Intent loadIntent = new Intent();
                     loadIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced only when a load succeeds.
                     currentPlaylist = pl;
                     loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename); 
                     sendBroadcast(loadIntent);
                  }
               }
               else
               {
                  Intent notLoadIntent = new Intent();
                  notLoadIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                  // LOADING when the loader failed.
                  notLoadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
                  notLoadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename); 
                  sendBroadcast(notLoadIntent);
               }
            }
            else
            {
               // A null or empty filename skips loading entirely.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);        
            }
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // With no playlist from an earlier LOAD or setCurrentPlaylist, the run ends in
            // ERROR_EXPANDING and an error broadcast with only the status extra.
            Playlist unexpandedPl = currentPlaylist;
            Playlist expandedPl = null;
            if(unexpandedPl != null)
            {
               String playlistId = unexpandedPl.id;
               // This is the resource identifier for the arrays of tracks
               int tracksResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
               boolean saveAfter = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // An empty filename turns saving off; a null one leaves saveAfter as sent, and
               // savePlaylist then reports ERROR_SAVING.
               if("".equals(filename))
               {
                  saveAfter = false;
               }

               // If expanding was cancelled, report it; otherwise expand the playlist from the resource arrays
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpandedPl.id);        
                  return;
               }
               else if(unexpandedPl != null)
               {
                  Resources res = getResources();
                  if(res != null)
                  {
                     expander = new Playlist.PlaylistExpander(unexpandedPl.id, unexpandedPl.title);
                     if(expander != null)
                     {
                        String[] tracks = res.getStringArray(tracksResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(trackTypesResId);
                        // The expander's constructor takes only id and title, so the other
                        // metadata is copied in before expanding.
                        expander.description = unexpandedPl.description;
                        expander.author = unexpandedPl.author;
                        expander.category = unexpandedPl.category;
                        expander.artwork = unexpandedPl.artwork;
                        expandedPl = expander.expand(tracks, titles, descriptions, types).build();
                     }
                  }
               }
               if(expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);        
               }
               else if(expandedPl != null)
               {
                  // EXPANDED is set and broadcast before any save, so receivers get the expanded
                  // playlist even if saving then fails.
                  setStatus(PlaylistStatus.EXPANDED);
                  if(expandedPl != null)
                  {
                     Intent expandIntent = new Intent();
                     expandIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPl;
                     expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                     sendBroadcast(expandIntent);
                  }
                  if(saveAfter)
                  {
                     // savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING.
                     savePlaylist(expandedPl, filename);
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
               broadcastError(null, null);        
            }
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.SAVE".equals(action))
         {
            // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when
            // there is no current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancellation is handled in onStartCommand().
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread as each intent arrives, before it is handed to
         // the worker, so CANCEL takes effect while an earlier job is still running.
         if("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if(playlistStore != null)
            {
               // Marking the loader cancelled makes a load in progress report isCancelled, which
               // LOAD checks afterwards.
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
               expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
            stopSelf();
         }
      }
      // CANCEL is still passed to the superclass like every other intent.
      return super.onStartCommand(intent, flags, startId);
   }
}
