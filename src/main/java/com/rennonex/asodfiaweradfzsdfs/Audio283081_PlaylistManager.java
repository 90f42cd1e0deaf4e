/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with category DEFAULT. Each step records a
 * PlaylistStatus twice: in a volatile field, which the broadcasts read, and in a private
 * preferences file, which the static helpers read from any ContextWrapper without a service
 * instance. The loaded or expanded playlist is kept in a static field, so an expand works on
 * whatever the last load or setPlaylist left there, and a save writes that same playlist. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it sets a flag and cancels the
 * loader and expander that a running onHandleIntent may be using.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283081_PlaylistManager extends IntentService {
	
	/**
	 * Single preferences file shared by setStatus and getStatus. The status is stored here so the
	 * static helpers can read it without a service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager";
	
	/**
	 * Handled in onHandleIntent on the worker thread. CANCEL is acted on only in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent with sendBroadcast. LOADED and SAVED carry the filename, EXPANDED
	 * carries the playlist id, and NOT_LOADED and ERROR carry the status name plus whichever of
	 * filename or id is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Keys shared by request intents and result broadcasts. FILENAME is read by LOAD, EXPAND and
	 * SAVE and is sent back in most result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each names a string-array resource that the EXPAND branch reads with getStringArray and
	 * hands to the expander in this order.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, EXPAND also saves the expanded playlist to EXTRA_FILENAME. It defaults to false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Currently loaded and displayed {@link Playlist}.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * {@link Playlist.PlaylistLoader} that reads and writes playlist files.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	
	/**
	 * {@link Playlist.PlaylistExpander} that expands empty {@link Playlist}s.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Status of the current operation performed asynchronously.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag used to cancel an in-progress operation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * IntentService uses the name passed here for its worker thread.
	 */
	public Audio283081_PlaylistManager() {
		super("Audio283081_PlaylistManager");
	}
	
	/**
	 * @return Currently loaded and displayed {@link Playlist}.
	 */
	static Playlist getPlaylist() {
		// Returns what the last successful load, expansion or setPlaylist stored, and null until
		// one of them has run.
		return Audio283081_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Loads a playlist from file if the playlist has been refreshed recently
	 * enough.
	 * 
	 * @param faveFile Name of file to load from.
	 * @param maxAgeMilliSecs Maximum number of milliseconds old the playlist
	 * may be.
	 * @return {@link Playlist} created from the file, or
	 * <tt><b>null</b></tt> if the playlist is older than the max age or
	 * could not be loaded.
	 */
	private Playlist loadPlaylist(String faveFile, long maxAgeMilliSecs) {
		// Stays null for every outcome except FRESH.
		Playlist playlist = null;
		
		// Each load replaces the previous loader, so onDestroy and a cancel only reach the latest
		// one.
		fileLoader = new Playlist.PlaylistLoader();
		
		if(fileLoader != null) {
			try {
				Long fileRefresh = 0L;
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				Long currentTime = System.currentTimeMillis();
				
				// A cancel from onStartCommand or onDestroy marks this same loader object, because
				// it is the one held in the field.
				fileLoader.load(this, faveFile);
				
				// If the loader was cancelled or failed without throwing, the status is left as
				// the caller set it (LOADING) and null is returned.
				if(!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// Age of the file, e.g. now 1,000,000 and last refresh 400,000 gives 600,000
					// ms. That is fresh when the max age is at least 600,000.
					fileRefresh = currentTime - fileLoader.timestamp;
					// A max age of zero or less turns off the age check. A negative age (refresh
					// time after now) counts as stale.
					if(maxAgeMilliSecs <= 0L || (fileRefresh >= 0L && fileRefresh <= maxAgeMilliSecs)) {
						// The playlist is fetched only on the fresh path, so a STALE result
						// returns null even though the file was read.
						playlist = fileLoader.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				// The stack trace is the only record of the cause. The status keeps only
				// ERROR_LOADING.
				e.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * @param context Context of the calling component.
	 * @return Current status of this service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Returns UNKNOWN if no status has been written yet.
		preferences = context.getSharedPreferences(Audio283081_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if(preferences != null && preferences.contains("STATUS")) {
			// valueOf throws for a stored name that matches no constant, so renaming a
			// PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets current {@link Playlist}.
	 * 
	 * @param playlist {@link Playlist} to set.
	 */
	static void setPlaylist(final Playlist playlist) {
		// Replaces the static playlist that EXPAND reads and SAVE writes. Passing null makes both
		// of them report an error.
		Audio283081_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to file.
	 * 
	 * @param playlist <tt>Playlist</tt> to save.
	 * @param faveFile Name of file to save to.
	 */
	private void savePlaylist(Playlist playlist, final String faveFile) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if(playlist != null && faveFile != null && !"".equals(faveFile)) {
			// Set again here because the EXPAND path calls this method directly after EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			
			// The loader is built around the playlist to write and replaces any earlier loader in
			// the field.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if(fileLoader != null) {
				try {
					// A failure must surface as an IOException. If save returns normally, that
					// counts as success.
					fileLoader.save(this, faveFile);
						
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, faveFile);
					
					sendBroadcast(intent);
					
					// Only the success path returns early. Every other path reaches the error
					// report below.
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// For example, a SAVE with an empty filename ends here and sends ERROR with status
		// ERROR_SAVING and a filename extra of "".
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(faveFile, null);
	}
	
	/**
	 * Updates current status of this service.
	 * 
	 * @param newStatus New status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field feeds the broadcasts. commit() writes synchronously, so the static getters see
		// the new value as soon as this returns.
		this.status = newStatus;
		
		SharedPreferences preferences = this.getSharedPreferences(Audio283081_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null) {
				// Stored by enum name so that getStatus can read it back.
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast with the current status.
	 */
	private void broadcastError(final String faveFile, final String playlistId) {
		// The status comes from the field, so callers must call setStatus before this.
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status name so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		// Extras are added only when they are known. EXPAND errors pass the playlist id and no
		// filename, and LOAD and SAVE errors pass the filename.
		if(faveFile != null) {
			intent.putExtra(EXTRA_FILENAME, faveFile);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * @param context Context of the caller.
	 * @return <b><tt>true</tt></b> if this service is expanding an empty
	 * {@link Playlist}, or <b><tt>false</tt></b> otherwise. 
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the last committed value, which stays in the preferences file across service
		// instances until another status is written.
		return Audio283081_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context Context of the caller.
	 * @return <b><tt>true</tt></b> if this service is loading the playlist
	 * or expanding an empty {@link Playlist}, or <b><tt>false</tt></b> otherwise. 
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio283081_PlaylistManager.getStatus(context);
		
		// CANCELLED_*, ERROR_* and finished statuses such as FRESH or SAVED all count as not busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context Context of the caller.
	 * @return <b><tt>true</tt></b> if this service is saving the playlist
	 * or expanding an empty {@link Playlist}, or <b><tt>false</tt></b> otherwise. 
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio283081_PlaylistManager.getStatus(context);
		
		// An EXPAND with saving turned on moves from EXPANDING through SAVING, so both steps count
		// here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a write in progress can finish. Loads are
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		// The base class quits the worker looper here, so queued intents that have not been
		// handled yet are dropped.
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one at a time in arrival order, so a SAVE queued after
		// a LOAD sees the playlist that load stored.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so a bad request briefly
				// reports LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String faveFile = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 86,400,000 ms, which is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(faveFile != null && !"".equals(faveFile)) {
					/*
					 * Load the playlist.
					 */
					Playlist playlist = this.loadPlaylist(faveFile, maxAgeMilliSecs);
					
					// Any one of the three cancel signals drops the result, even if a playlist was
					// loaded.
					if(!this.cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent playlistIntent = new Intent();
								
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static current playlist changes only on a successful,
								// uncancelled load.
								Audio283081_PlaylistManager.currentPlaylist = playlist;
								
								playlistIntent.putExtra(EXTRA_FILENAME, faveFile);
								
								// The status stays FRESH as set by loadPlaylist. There is no
								// separate loaded status.
								sendBroadcast(playlistIntent);
							}
						}
						else {
							// The status sent here comes from loadPlaylist: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader failed without an
							// exception.
							Intent intentBroadcast = new Intent();
							
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, faveFile);
							
							sendBroadcast(intentBroadcast);
						}
					}
					else {
						// Overwrites whatever status loadPlaylist set, even FRESH, so the ERROR
						// broadcast reports CANCELLED_LOADING.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(faveFile, null);
					}
				}
				else {
					// Reached when the filename extra is null or empty. A null filename leaves the
					// ERROR broadcast without a filename extra, and an empty one is sent as it is.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(faveFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Written before any checks. The final status is EXPANDED, CANCELLED_EXPANDING or
				// ERROR_EXPANDING, or, after a save, SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the current playlist. With none set, the result is
				// ERROR_EXPANDING with no id.
				final Playlist emptyPlaylist = Audio283081_PlaylistManager.currentPlaylist;
				
				if(emptyPlaylist != null) {
					// Captured early so that error broadcasts can name the playlist even when
					// expansion produces nothing.
					final String id = emptyPlaylist.id;
					// All four resource ids are required. The default 0 is never a valid resource
					// id, so getStringArray throws when an extra is missing.
					final int faveAllItemsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistItemsId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int detailItemsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeItemsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					/*
					 * Get the filename for saving the resulting playlist.
					 * 
					 * If the filename is empty, don't save the playlist.
					 */
					final String faveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(faveFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					// Set from the main thread by onStartCommand. It is checked here only before
					// expansion starts.
					if(cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, emptyPlaylist.id);
						return;
					}
					else if(emptyPlaylist != null) {
						Resources res = this.getResources();
						
						if(res != null) {
							// A new expander replaces any earlier one in the field, so a later
							// cancel reaches only the expander of this run.
							expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
							
							if(expander != null) {
								/*
								 * Expand the playlist.
								 */
								final String[] faveAlls = res.getStringArray(faveAllItemsId);
								final String[] playlistItems = res.getStringArray(playlistItemsId);
								final String[] detailItems = res.getStringArray(detailItemsId);
								final String[] typeItems = res.getStringArray(typeItemsId);
								
								/*
								 * Copy the settings of the empty playlist to the expander.
								 */
								expander.description = emptyPlaylist.description;
								expander.author = emptyPlaylist.author;
								expander.category = emptyPlaylist.category;
								expander.artwork = emptyPlaylist.artwork;
								
								playlist = expander.expand(faveAlls, playlistItems, detailItems, typeItems).build();
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expander reports cancel even
					// if it produced a playlist.
					if(expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null) {
							Intent playlistIntent = new Intent();
							
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the static playlist, so a later SAVE writes the expanded
							// one.
							currentPlaylist = playlist;
							
							// Only the id is sent. The playlist itself is available through
							// getPlaylist.
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(playlistIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get the new
						// playlist before any save result.
						if(save) {
							this.savePlaylist(playlist, faveFile);
						}
					}
					else {
						// Reached when no playlist was produced, for example when getResources
						// returned null.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else {
					// There is no current playlist, so the ERROR broadcast carries neither id nor
					// filename.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if(Audio283081_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input and then overwrites it with SAVED
				// or ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				final String faveFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves the static playlist, which may have come from an earlier load, expand or
				// setPlaylist call.
				this.savePlaylist(Audio283081_PlaylistManager.currentPlaylist, faveFile);
			} else if(Audio283081_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be busy. That is why a cancel can
		// reach a running load or expand.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so any later intent handled by this instance counts as cancelled.
			this.cancelled = true;
			
			if(fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			// Stopping the service triggers onDestroy, which repeats the loader and expander
			// cancellation.
			this.stopSelf();
		}
		// Still queues the cancel intent for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
