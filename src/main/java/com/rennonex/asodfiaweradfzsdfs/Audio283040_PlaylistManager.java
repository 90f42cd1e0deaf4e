/*
 * An IntentService that loads, expands and saves a single shared playlist, and broadcasts each
 * outcome to the app. Intents are handled one at a time on the worker thread: LOAD reads a file
 * and checks its age, EXPAND rebuilds the current playlist from string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so static helpers can read progress from other
 * components. CANCEL is acted on in onStartCommand on the main thread. It sets flags and loader or
 * expander state that the worker checks after each job.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283040_PlaylistManager extends IntentService {

	/**
	 * Static, so the result of a load or expand outlives this service instance; getCurrentPlaylist
	 * and setCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The fields below are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled = false;

	public Audio283040_PlaylistManager() {
		super("Audio283040_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the stored status keeps whatever an earlier
		// instance last wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {	
					// Cancelled or failed - don't do anything further
				
				} else {
					long age = now - playlistLoader.timestamp;
					// A maxage of zero or less turns the check off. A timestamp in the future
					// gives a negative age, which also counts as stale. With the default 86400000
					// ms, a playlist saved 90000000 ms ago is STALE.
					if ((maxage > 0) && ((age < 0) || (age > maxage))) {
						// Playlist is stale - do not use it
						setStatus(PlaylistStatus.STALE);
					
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match setStatus. The stored value is
		// only ever written as an enum name, so valueOf can resolve it.
		SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load. onDestroy leaves a loader alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Let others know that the playlist has been saved
					Intent loaded = new Intent();
					loaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.broadcast.PLAYLIST_SAVED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(loaded);
					
					// Only a successful save returns here. A null or empty filename, a null
					// playlist and an IOException all fall through to ERROR_SAVING and an error
					// broadcast.
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Let others know how we failed
		Intent notLoaded = new Intent();
		notLoaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.broadcast.ERROR");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so receivers can tell a cancel from a
		// failure.
		notLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(notLoaded);	
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops a running loader (unless it is saving) and a running expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours.
				long maxage = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// The result is used only if none of the three cancel paths fired: the service
					// flag, the loader state or the expander state.
					if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (playlist != null) {
							// The playlist is fresh
							if (playlist != null) {
								// Let the app know it's loaded and ready
								Intent loaded = new Intent();
								loaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loaded);
							}						
						} else {
							// Let the app decide what to do
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays
							// LOADING when the loader reported failure without throwing.
							notLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(notLoaded);							
						}
						
					} else {
						// Cancelled - don't do anything further
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.action.EXPAND".equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				
				// "Expand" according to the resource IDs passed in.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Taken before playlist is replaced by the expanded result or by null, so that
					// error broadcasts can still name it.
					String id = playlist.id;	// We need this later
					
					// Each ID must name a string-array resource. A missing extra gives 0, which
					// getStringArray cannot resolve.
					int filesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean doSave = (!"".equals(filename)) ? intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// Cancelled - don't do anything further
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] types = res.getStringArray(trackTypesResID);
								
								playlistExpander.url = playlist.url;
								playlistExpander.description = playlist.description;
								playlistExpander.lastModified = playlist.lastModified;
								playlistExpander.version = playlist.version;

								// The expander gets the source playlist's metadata copied in
								// first, so the built playlist keeps its url, description,
								// lastModified and version.
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}					
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// Checked before the result, so the output of a cancelled expander is dropped
					// even if it is not null.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {	
							// Let the app know it's expanded and ready
							Intent loaded = new Intent();
							loaded.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loaded.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(loaded);
		
							// Save the expanded playlist
							if (doSave) {
								// savePlaylist overwrites EXPANDED with SAVING, then SAVED or
								// ERROR_SAVING, and sends its own broadcast.
								savePlaylist(playlist, filename);
							}
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded, currentPlaylist is null and this
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ("com.rennonex.asodfiaweradfzsdfs.Audio283040.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// This is never cleared in this instance, so any later LOAD or EXPAND it handles also
			// ends as cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
