/*
 * Loads a playlist from a file, expands it with string arrays from resources, and saves it back,
 * all on the IntentService worker thread, and reports each outcome by broadcast. LOAD, EXPAND and
 * SAVE run one at a time in onHandleIntent. CANCEL is also caught in onStartCommand on the main
 * thread, so it can flag the running loader or expander before its own queued intent is reached.
 * The last loaded or expanded playlist sits in a static field that package code reads and replaces
 * through static accessors. Every status change is stored in a volatile field and also in shared
 * preferences, so package code can query it without a service instance.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283106_PlaylistManager extends IntentService {

	//////////////////////////////////////////////////////////////////////
	// Variables
	private static Playlist							currentPlaylist;	
	/**
	 * Replaced by every load and save; onDestroy and CANCEL set its state from the main thread
	 * while the worker thread uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Set for each EXPAND and cancelled from the main thread by onDestroy or CANCEL.
	 */
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Set only in onStartCommand when a CANCEL intent arrives, and checked by LOAD and EXPAND on
	 * the worker thread.
	 */
	private volatile boolean						cancelRequested;
	/**
	 * Mirrors the last value given to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	
	
	///////////////////////////////////////////////////////////////////
	// Constructor
	public Audio283106_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio283106_PlaylistManager.class.getSimpleName());

	} // END Constructor


	///////////////////////////////////////////////////////////////////
	// Methods - Framework methods 
	@Override
	public void onCreate() {
		super.onCreate();
		
	} // END onCreate
	
	
	///////////////////////////////////////////////////////////////////
	@Override 
	public void onDestroy() {
		// While saving, the loader is left alone so its state is not switched to CANCELLED; in any
		// other status a running or pending load is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
		
	} // END onDestroy
	
	
	///////////////////////////////////////////////////////////////////
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Determine intent parameters (default max age is one day)
				final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// 86400000 = 24 × 60 × 60 × 1000 milliseconds.
				final long maxAgeMilliseconds = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename skips loading and gives ERROR_LOADING; the error
				// broadcast has a FILENAME extra only when the name is non-null.
				if(filename != null && "".equals(filename) == false) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist loaded just as a
					// cancel arrived is discarded and currentPlaylist keeps its old value.
					if( cancelRequested || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if(playlist != null) {
						// Send success broadcast
						if(playlist != null) {
							Intent myintent = new Intent();
							myintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_LOADED");
							myintent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one; the status stays FRESH
							// as loadPlaylist set it.
							currentPlaylist = playlist;
							myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(myintent);
						}					
					} else {
						// Send error 
						Intent myintent = new Intent();
						myintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						myintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
						// when the loader reported a failure without throwing.
						myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
						myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(myintent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get current playlist
				final Playlist basePlaylist = currentPlaylist;
				// EXPAND needs a playlist left by an earlier LOAD or by setCurrentPlaylist.
				if(basePlaylist != null) {
					// Determine intent parameters
					final String basePlaylistId = basePlaylist.id;
					// A missing resource-id extra defaults to 0, which is not a valid resource id,
					// so getStringArray would throw Resources.NotFoundException; callers must
					// supply all four ids.
					final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"); 
					// Saving happens only if requested. An empty filename turns it off, but a null
					// one still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean bAlsoSave = "".equals(filename) ? false : intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Expand the playlist
					Playlist playlist = null;
					// A CANCEL received before this intent was handled ends the expansion before
					// any work is done.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
						
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if(expander != null) {
								// Retrieve arrays from resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] track_types = res.getStringArray(trackTypesResId);
								
								// Seeds the expander with the base playlist's fields and entries
								// before expand is given the four resource arrays.
								expander.lastModified = basePlaylist.lastModified;
								expander.title = basePlaylist.title;
								expander.name = basePlaylist.name;
								expander.entries = basePlaylist.entries;
								
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							} // END if
						} // END if 
					} // END if 
						
					// Cancellation wins over a null or non-null result, so a cancelled expansion
					// always reports CANCELLED_EXPANDING.
					if( (expander != null && expander.isCancelled() == true) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						
					} else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
						
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send success broadcast
						if(playlist != null) {
							Intent myintent = new Intent();
							myintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the shared one, and the optional save
							// below writes this new playlist.
							currentPlaylist = playlist;
							myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(myintent);
						}
						
						// Save new playlist as well?
						if(bAlsoSave == true) {
							// Runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					}
					
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist checks its inputs; a null current playlist or
				// an empty filename then ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Determine intent parameters
				final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");

				// Save the playlist to file
				savePlaylist(currentPlaylist, filename);
				
			} else if("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here.
				
			} // END if/else 		
		} // END if 
				
	} // END onHandleIntent

	
	///////////////////////////////////////////////////////////////////
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread, not in the queue, so a load or expansion in progress on the
			// worker thread can see the flags set here.
			if("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.CANCEL".equals(action)) { 
				cancelRequested = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				
				// Stopping the service makes IntentService quit its worker looper, which drops
				// intents still queued behind the running one.
				stopSelf();
			}
		} // END if 
		
	    // The CANCEL intent is still queued by the superclass, and onHandleIntent takes no action
	    // for it.
	    return super.onStartCommand(intent, flags, startId);
		
	} // END onStartCommand
	

	///////////////////////////////////////////////////////////////////
	// Methods - Private methods 
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist rc = null;
		
		// Stored in the field rather than a local so onDestroy and CANCEL can reach the running
		// loader.
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long nowMillis = System.currentTimeMillis();
				
				// Attempt to load playlist
				this.loader.load(this, filename);

				// A cancelled or failed load returns null and leaves the status as LOADING.
				if( this.loader.isCancelled() == false && this.loader.isFailed() == false) {
					// Check the age of the playlist
					long playlistAge = nowMillis - this.loader.timestamp;
					// A maxAge of 0 or less turns off the age check. With maxAge 86400000 and a
					// timestamp 2 hours old, the age 7200000 is within range, giving FRESH; a
					// timestamp in the future gives a negative age, which counts as STALE and
					// returns null.
					if(maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
						rc = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} // END if 
		
		return rc;
		
	} // END loadPlaylist


	///////////////////////////////////////////////////////////////////
	// Methods - Package methods 
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		// Reads the same preferences file that setStatus writes.
		final SharedPreferences settings = contextWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager", MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			rc = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return rc;
		
	} // END getStatus 


	///////////////////////////////////////////////////////////////////
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		
	} // END getCurrentPlaylist

	
	///////////////////////////////////////////////////////////////////
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean rc = false;
		
		// Uses the stored status, so a LOADING or EXPANDING value stays true until the next
		// setStatus call, even after the service is gone.
		PlaylistStatus status = getStatus(contextWrapper);
		if(	status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			rc = true;
		}
		
		return rc;
		
	} // END isLoadingOrExpanding


	///////////////////////////////////////////////////////////////////
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean rc = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if( status == PlaylistStatus.EXPANDING) {
			rc = true;
			
		}
		
		return rc;
		
	} // END isExpanding
	
	
	///////////////////////////////////////////////////////////////////
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean rc = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			rc = true;
			
		}
		
		return rc;
		
	} // END isSavingOrExpanding

	
	///////////////////////////////////////////////////////////////////
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE intents use.
		currentPlaylist = playlist;
	}
		

	///////////////////////////////////////////////////////////////////
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && "".equals(filename) == false) {	
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader wraps the playlist and replaces the field, so a later onDestroy under
			// SAVING leaves it untouched.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					// Store playlist in the given file
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send success broadcast
					Intent myintent = new Intent();
					myintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_SAVED");
					myintent.addCategory(Intent.CATEGORY_DEFAULT);
					myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(myintent);
					
					// Returning here skips the shared error path below.
					return;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} 
			} // END if 
		} // END if 
		
		// Send error broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for invalid inputs or an IOException; the FILENAME extra is added only when the
		// name is non-null.
		broadcastError(filename, null);
		
	} // END savePlaylist
	
	
	///////////////////////////////////////////////////////////////////
	private void setStatus(PlaylistStatus aStatus) {
		// Store in a member variable
		status = aStatus;

		// Store in a shared preferences
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager", MODE_PRIVATE);
		// commit writes synchronously, so the stored status is up to date before any broadcast
		// that follows, and receivers calling getStatus see it.
		if(settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if(prefsEditor != null) {
			    prefsEditor.putString("STATUS", aStatus.name());
			    prefsEditor.commit();
			}
		}
		
	} // END setStatus
	
	
	///////////////////////////////////////////////////////////////////
	private void broadcastError(String filename, String playlistId) {
		// Send error broadcast
		Intent myintent = new Intent();
		myintent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.ERROR");
		myintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the STATUS extra to tell a cancellation from a failure, since both share
		// this action.
		myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
        	myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
        	myintent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(myintent);

	} // END broadcastError
	
	
} // END class Audio283106_PlaylistManager
