package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to handle playlist related tasks in the background.
 * 
 */
public class Audio283008_PlaylistManager extends IntentService
{
	/** Current playlist. */
	private static Playlist currentPlaylist;
	
	/** A PlaylistLoader to load or save playlists in the background. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Set to true if cancelled. */
	private volatile boolean cancelled;
	
	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** A PlaylistExpander to expand playlists in background. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Get currently loaded playlist from whole app's point of view. */
	static Playlist getCurrentPlaylist()
	{
		// Shared by the whole process; LOAD and EXPAND replace it only on success, and SAVE and
		// EXPAND read it.
		return currentPlaylist;
	}
	
	/**
	 * Set currently loaded playlist from whole app's point of view.
	 */
	static void setCurrentPlaylist(Playlist newList)
	{
		currentPlaylist = newList;
	}
	
	
	/**
	 * Read current status from private SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and key that setStatus writes, so any component can read the last
		// status without reaching this service instance.
		SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager", 
            Context.MODE_PRIVATE);
		// With no stored status, UNKNOWN is returned.
		if (prefs != null && prefs.contains("STATUS"))
		{
			res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return res;
	}
	
	/**
	 * Has this PlaylistManager been asked to expand the current playlist? 
	 * @see PlaylistStatus#EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this PlaylistManager currently loading or expanding a playlist?
	 * @see PlaylistStatus#EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both this check and isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Is this PlaylistManager currently saving or expanding a playlist?
	 * @see #isLoadingOrExpanding(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio283008_PlaylistManager()
	{
		super("Audio283008_PlaylistManager");
	}

	/**
	 * Load playlist, if it's not too old.
	 * @param filename Name of the saved playlist file.
	 * @param maxAgeMillisecs What is the maximum age of the saved playlist to consider as being still fresh enough. 
	 * If the playlist is too old, the status will be set to STALE and the playlist will not be loaded. 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist res = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading, so the load itself does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// Cancelled or failed: nothing to return.
				}
				else
				{
					// Example: with the default limit of 86,400,000 ms, a playlist saved
					// 90,000,000 ms ago is STALE and null is returned.
					long age = now - loader.timestamp;
					// A limit of 0 or less turns the age check off. A negative age, meaning a save
					// time later than now, also counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						res = loader.getPlaylist(this);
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
		
		return res;
	}	
	
	/**
	 * Save the given playlist. Once saved, a message will be broadcast.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		// The break after a successful save skips the error path at the end of this block.
		SetStatusErr:
		{
			if (list != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(list);
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						// Send broadcast that we're done saving.
						Intent bc_intent = new Intent();
						bc_intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_SAVED");
						bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
						bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bc_intent);
						
						break SetStatusErr;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					return;
				}
			}
			
			// Reached for a null list, a null or empty filename, or an IOException while saving.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}	// end SetStatusErr
	}
	
	/**
	 * Write the given status to private SharedPreferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is kept in step with the stored value because broadcastError and onDestroy
		// read it.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a readStatus call right after this one sees
				// the new value.
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error or cancellation.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bc_intent = new Intent();
		bc_intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.ERROR");
		bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus before this method.
		bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bc_intent);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Unless saving, cancel a loader that is still pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// The expander is cancelled even while a save is running.
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 or less loads
				// regardless of age.
				long maxAgeMillisecs = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// 1 day
				if (filename != null && !"".equals(filename))
				{
					Playlist list = loadPlaylist(filename, maxAgeMillisecs);
					// If cancelled while loading, report the cancellation instead of the result.
					if (cancelled || (loader != null && loader.isCancelled()) || 
            (expander != null && expander.isCancelled()))
					{
						// A playlist loaded before the cancellation was seen is dropped, and
						// currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (list != null)
						{
							// Send broadcast that we're done loading.
							if (list != null)
							{
								Intent bc_intent = new Intent();
								bc_intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers get the new list from
								// getCurrentPlaylist().
								currentPlaylist = list;
								bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bc_intent);
							}
						}
						else
						{
							Intent bc_intent = new Intent();
							bc_intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING; LOADING when the loader reported
							// cancellation or failure without throwing.
							bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bc_intent);
						}
					}
				}
				else
				{
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding;
				String filename;
				int mediaFilesId, titlesId, descriptionsId, trackTypesId;
				Playlist list = null;
				
				// Get unexpanded list of files to expand.
				Playlist unexpandedList = currentPlaylist;
				// EXPAND works only on currentPlaylist, so a LOAD or setCurrentPlaylist must come
				// first. Without one, ERROR_EXPANDING is broadcast with no playlist id.
				if (unexpandedList != null)
				{
					String playlistId = unexpandedList.id;
					mediaFilesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// If cancelled, don't do anything, just send result.
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedList.id);
						return;
					}
					else if (unexpandedList != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(unexpandedList.id, unexpandedList.name);
							if (expander != null)
							{
								String[] mediaFiles = res.getStringArray(mediaFilesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								// The expander is created with only id and name; the other fields
								// of the unexpanded list are copied here.
								expander.lastModified = unexpandedList.lastModified;
								expander.title = unexpandedList.title;
								expander.filename = unexpandedList.filename;
								expander.description = unexpandedList.description;
								
								list = expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the expander was cancelled, report the cancellation instead of the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (list != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send broadcast that we're done expanding.
						if (list != null)
						{
							Intent bc_intent = new Intent();
							bc_intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read
							// the expanded list.
							currentPlaylist = list;
							bc_intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", list.id);
							sendBroadcast(bc_intent);
						}
						
						// Saving runs after the EXPANDED broadcast and overwrites that status with
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(list, filename);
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
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.SAVE".equals(action))
			{
				// If the filename or the current playlist is missing, savePlaylist replaces this
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand runs on the main thread, while onHandleIntent handles queued
				// intents one at a time on the worker thread. Setting this flag here therefore
				// reaches a job that is already running. It is never reset, so later intents
				// handled by this instance also see it.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop ourselves.
				stopSelf();
			}
		}
		
		// Let IntentService queue the intent for onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
}
