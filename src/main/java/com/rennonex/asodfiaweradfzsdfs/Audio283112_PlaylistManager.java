/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work from each intent's action string and reporting each outcome as a broadcast. The current
 * playlist is held in a static field shared with the rest of the process. Each step's status is
 * written through setStatus to shared preferences, so the static helpers such as getStatus and
 * isExpanding can read it from any context. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flags this instance and cancels any running loader or expander; the worker
 * checks those flags after each step.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283112_PlaylistManager extends IntentService
{
	/**
	 * Process-wide playlist, set by a successful load or expand and read by SAVE and EXPAND; it
	 * lives only in memory.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audio283112_PlaylistManager()
	{
		super("Audio283112_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in the status. The time is taken before loading, so age is that time minus the stored
	 * timestamp. With maxAge 86,400,000 and a file saved 90,000,000 ms earlier, the age exceeds
	 * the limit and the status becomes STALE. A timestamp later than now gives a negative age and
	 * is STALE too. A maxAge of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist pl = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// If the loader is cancelled or reports failure without throwing, no status is set
				// here, so the LOADING status set by the caller remains.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					long age = currentTime - playlistFile.timestamp;
					
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else
					{
						pl = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Reads the status last saved by setStatus in any instance and returns UNKNOWN when none is
	 * saved; valueOf throws if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		
		return status;
	}

	static void setPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName)
	{
		if (pl != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(pl);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast success
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					
					// Returning here keeps the failure broadcast below from following a success.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Broadcast failure
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the status both in the field and in shared preferences; commit writes synchronously,
	 * so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    
		    if (prefsEditor != null)
		    {
		    	prefsEditor.putString("STATUS", status.name());
		        prefsEditor.commit();
		    }
		}
	}
	
	/**
	 * The STATUS extra is the status field at the moment of the call, so callers set the status
	 * first; a null fileName or playlistId is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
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
		// A loader that is saving is left to finish so the file write goes through; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// The default of 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the int
				// product stays well inside the int range before it widens to long.
				final long maxAgeMilliseconds = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);
				
				if (fileName != null && !"".equals(fileName))
				{
					Playlist pl = loadPlaylist(fileName, maxAgeMilliseconds);

					// Cancellation is checked first, so a playlist loaded before a CANCEL arrived
					// is dropped rather than published.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							// Broadcast success
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getPlaylist see the new list.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast failure
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, using the status
						// loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

			    Playlist playlist = currentPlaylist;
			    
			    if (playlist != null)
			    {
			    	// The id is captured before expansion so that error broadcasts can name the
			    	// playlist even when no expanded list is built.
			    	final String playlistId = playlist.id;
			    	// Missing resource ids default to 0, which is never a valid resource id, so
			    	// getStringArray then throws Resources.NotFoundException; callers must pass
			    	// all four.
			    	final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
			    	final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	final int descResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    final String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				    final boolean save;
				    
					// An empty file name turns saving off whatever SAVE_AFTER_EXPANDING says; a
					// null name still reads the extra, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName))
						save = false;
					else
						save = intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 

			    	Playlist pl = null;
					
					// cancelled is only ever set to true, in onStartCommand, so once a CANCEL has
					// arrived every later EXPAND on this instance ends here.
					if (cancelled)
					{
						// Broadcast cancellation
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] desc = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								// The new playlist is built from the four parallel string arrays
								// and carries the current playlist's author, artwork, description
								// and category.
								pl = playlistExpander.expand(files, titles, desc, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion wins over any playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (pl != null)
						{
							// Broadcast success
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the success broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the saving error.
						if (save)
							savePlaylist(pl, fileName);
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
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.SAVE".equals(action))
			{
				// The status is SAVING before any input is checked. The static current playlist is
				// saved, so a SAVE before any load or expand reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	
			    final String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
	
			    savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued for the worker, so a CANCEL can reach a
	 * load or expand that is already in progress. The CANCEL intent is still passed to the
	 * superclass and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// After stopSelf, onDestroy cancels again any loader or expander that is still pending
			// or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
