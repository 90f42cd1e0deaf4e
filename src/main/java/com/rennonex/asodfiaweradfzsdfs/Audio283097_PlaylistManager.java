/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action string of each intent, and reports each outcome as a broadcast. Progress is kept
 * as a PlaylistStatus in a volatile field and in a private SharedPreferences entry, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can query it through any context. The
 * loaded or expanded playlist lives in a static field shared across the process, which later
 * expand and save jobs read. A cancel intent is caught in onStartCommand before queuing, so it can
 * flag the loader and expander of the job already running.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283097_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it and SAVE writes it
	 * out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset here, so every later job on this instance sees it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is young enough. A
	 * maxAgeMillisecs of zero or less turns the age check off. Example: with the default 86400000
	 * ms, a file stamped 90000000 ms before now is STALE; a timestamp in the future gives a
	 * negative age and is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();;
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load writes no status here, leaving LOADING, and returns
				// null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = timeNow - playlistLoader.timestamp;
					boolean expired = (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs));
					if (!expired) {
						p = playlistLoader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager", MODE_PRIVATE);		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success PLAYLIST_SAVED is sent and the early return skips the error path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);					
				sendBroadcast(intent);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus that follows sees the new
	 * value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the field's value at send time, which callers set through writeStatus
	 * just before.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio283097_PlaylistManager() {
		super("Audio283097_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; otherwise only a pending or running loader is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Put the loader into its cancelled state, unless we are saving.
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
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.action.LOAD".equals(action)) {
				
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than 86400000 ms (one day) are rejected as STALE.
				final long maxAgeMillisecs = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				if (filename != null && !"".equals(filename)) {
					Playlist p = null;
					p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, through the service flag and both
					// workers' states; any of them yields CANCELLED_LOADING instead of a result.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}							
						} else {
							// A null result without cancellation reports whatever status
							// loadPlaylist left, such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.action.EXPAND".equals(action)) {
				
				writeStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				Playlist pl = Audio283097_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// Kept so error broadcasts name the playlist even after pl is replaced by the
					// expanded one.
					String oldId = pl.id;
					
					// An absent extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than empty; a null filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
					
					if (cancelled) {
						
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
						
					} else if (pl != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] filesArr = r.getStringArray(filesResId);
								String[] titlesArr = r.getStringArray(titlesResId);
								String[] descriptionsArr = r.getStringArray(descriptionsResId);
								String[] trackTypesArr = r.getStringArray(trackTypesResId);
								
								// Metadata the expander constructor does not take is copied over
								// before building.
								playlistExpander.description = pl.description;
								playlistExpander.artwork = pl.artwork;
								playlistExpander.author = pl.author;
								playlistExpander.category = pl.category;
								
								pl = playlistExpander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
								
								if (pl != null) {
									p = pl;
								}
								
							}
						}
					}
					
					// A cancel during expansion wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);					
								
					} else if (p != null) {
						
						writeStatus(PlaylistStatus.EXPANDED);
						
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = p;
							broadcastIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Runs on the same worker thread after EXPANDED is broadcast; status then
						// moves to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
						
					} else {
						
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);					
						
					}
					
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.action.SAVE".equals(action)) {
				
				// Saves the shared playlist; if none has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a job already running; the intent still goes to super and later arrives at
			// onHandleIntent, which does nothing with it.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283097.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service runs onDestroy, which cancels pending or running workers
				// again.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
