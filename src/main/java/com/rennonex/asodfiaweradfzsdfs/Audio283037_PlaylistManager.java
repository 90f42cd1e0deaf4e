/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: each queued intent
 * reaches onHandleIntent in turn, while CANCEL is caught first in onStartCommand so it can flag
 * the work already running. Load and expand results go into the static currentPlaylist, which a
 * later SAVE or EXPAND intent reads. Each step writes a PlaylistStatus both to a field and to
 * shared preferences, so the static query methods can report progress without a service instance.
 * Outcomes reach other components only as broadcasts.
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

public class Audio283037_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile boolean cancelled;
	/**
	 * Read by broadcastError and the not-loaded broadcast, so setStatus must run before either is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives the service instance, which stops after its queue empties; it persists
	 * until replaced or the process ends.
	 */
	private static Playlist currentPlaylist;
	
	public Audio283037_PlaylistManager() {
		super("Audio283037_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancellation, failure, a stale file or an I/O error, and sets the status for
	 * each of these cases except cancellation and failure without an exception, which leave
	 * LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// The time is taken before loading so the time spent reading the file does not
				// count toward its age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					result = null;
				} else {
					final long fileAge = now - playlistLoader.timestamp;
					// A maxAge of zero or less turns off the age check, and a timestamp later than
					// now counts as stale. With maxAge 86400000 and a file written 90000000 ms
					// before now, fileAge exceeds maxAge, giving STALE and null.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is told apart from other I/O errors so receivers can distinguish
			// NOT_FOUND from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Reads the value that setStatus commits, so it works from any ContextWrapper. It gives
	 * UNKNOWN when nothing was ever written, and valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reaches SAVED and the saved broadcast only when save returns without an IOException. A null
	 * playlist, a null or empty filename, or an exception each end in ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					success = true;

					Intent broadcast = new Intent();
					broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it stands now, so callers set the failure status first. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while SAVING, so destroying the service does not flag a
		// save that is under way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			// The status is set to LOADING before the filename is checked, so even an empty
			// filename is briefly reported as loading.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //default max age is one day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
			        // Cancellation is checked before the result, so a playlist loaded just before
			        // a CANCEL is dropped and reported as CANCELLED_LOADING.
			        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        } else if (playlist == null) {
			        	Intent broadcast = new Intent();
			        	broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
			        	broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcast);
			        } else if (playlist != null) {
			        	Intent broadcast = new Intent();
			        	broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The current playlist is replaced before the broadcast is sent, so a
			        	// receiver that calls getCurrentPlaylist gets the new one.
			        	setCurrentPlaylist(playlist);
			        	broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcast);
			        }
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND builds on whatever an earlier load or expansion left here. With none, it
				// ends at once in ERROR_EXPANDING with no id.
				Playlist defaultPlaylist = getCurrentPlaylist();
				if (defaultPlaylist != null) {
					Playlist expandedPlaylist = null;
					// The id is captured up front so both failure broadcasts below can name the
					// playlist even when no expanded playlist is built.
					String playlistID = defaultPlaylist.id;
					
					// Missing extras default to resource id 0, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int fileList = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleList = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionList = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeList = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false. The
					// later save then fails inside savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A CANCEL that arrived before this intent was handled stops the work before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
						return;
					} else if (defaultPlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(fileList);
								String[] titles = resources.getStringArray(titleList);
								String[] descriptions = resources.getStringArray(descriptionList);
								String[] trackTypes = resources.getStringArray(trackTypeList);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander gets its id and title from the constructor and the
								// remaining metadata from these fields, so the expanded playlist
								// keeps the source playlist's details.
								expander.description = defaultPlaylist.description;
								expander.info = defaultPlaylist.info;
								expander.infoDescriptionUrl = defaultPlaylist.infoDescriptionUrl;
								expander.previewUrl = defaultPlaylist.previewUrl;
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}		
					
					// An expander cancelled mid-run is reported as CANCELLED_EXPANDING even if
					// build still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
			        } else if (expandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);

			        	Intent broadcast = new Intent();
			        	broadcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	setCurrentPlaylist(expandedPlaylist);
			        	broadcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			        	sendBroadcast(broadcast);	        	
			        	
						// The save runs only after EXPANDED has been broadcast, and it moves the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current at the time this intent is handled, not
				// at the time it was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.CANCEL".equals(action)) {
				//cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//CANCEL is acted on here, before it would be queued behind the running work
		if (intent != null) {
			final String action = intent.getAction();			
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.CANCEL".equals(action)) {
				// This flag belongs to this instance only. After stopSelf, a later request starts
				// a new instance with the flag cleared.
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Asks the service to stop after the intent being handled. onDestroy then cancels
				// any loader or expander still pending or running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and its later delivery to
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
