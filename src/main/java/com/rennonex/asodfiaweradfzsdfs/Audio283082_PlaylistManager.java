/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService, choosing
 * the work by the intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in a private SharedPreferences file under the key STATUS, so static helpers
 * such as isLoading can read progress from any context. Results are sent out as broadcasts. The
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work on that field,
 * so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand, on
 * the main thread, where it sets flags that the running work checks.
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

public class Audio283082_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; getCurrentPlaylist and setCurrentPlaylist
     * share it with other code.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio283082_PlaylistManager() {super("Audio283082_PlaylistManager");}

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Returns null unless the loader ends neither cancelled nor failed and the stored timestamp is
     * within maxAge. A maxAge of zero or less turns the age check off. For example, with maxAge
     * 86400000 and a file saved 25 hours ago, age is 90000000, so the status becomes STALE and
     * null is returned. A timestamp in the future gives a negative age and also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so the time spent loading does not count
    			// toward the file's age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// On cancel or failure no status is set here, so the caller's LOADING stays as it
    			// is and null is returned.
    			if (!(loader.isCancelled() || loader.isFailed())) {
    				long age = now - loader.timestamp;
    				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
    					setStatus(PlaylistStatus.STALE);
    				else {
    					playlist = loader.getPlaylist(this);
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

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is no longer a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs =
    		context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager", Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
    	// error broadcast.
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// This return keeps a successful save out of the error path below; an IOException
				// falls through to that path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs =
    		getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so a getStatus call made right after this sees the
    			// new value.
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError for
		// receivers to see which failure happened.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {return (getStatus(context) == PlaylistStatus.EXPANDING);}

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and in isSaving below it counts as saving too.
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

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not cut short by
		// the service stopping.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
            	long maxAge = intent.getLongExtra(
					"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hours
            	// A missing or empty filename never reaches the loader and is reported as
            	// ERROR_LOADING.
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
                	// A cancel that arrives during loading wins, and any playlist that was loaded
                	// is thrown away.
                	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
    						broadcastIntent.putExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
        					sendBroadcast(broadcastIntent);
        				}
    				} else {
						// Here the status set by loadPlaylist is sent: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
    				}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			// Expands whatever LOAD or setCurrentPlaylist left in the static field; if it is
    			// null, the result is ERROR_EXPANDING with neither a filename nor an id.
    			Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        			String playlistID = playlist.id;
        			// Each ID must name a string-array resource; the default 0 names none, and
        			// getStringArray throws Resources.NotFoundException for it.
        			int filesResID = intent.getIntExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
        			int titlesResID = intent.getIntExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", 0);
        			int descriptionsResID = intent.getIntExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			int trackTypesResID = intent.getIntExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			String filename = intent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
        			// A null filename passes this check when the extra is true; savePlaylist then
        			// rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
        			boolean save = !"".equals(filename) &&
        				intent.getBooleanExtra(
							"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
        			} else if (playlist != null) {
            			Resources res = getResources();
            			if (res != null) {
            				// The expander takes its id and title from the constructor and the
            				// other metadata from fields; build creates the playlist that replaces
            				// the one being expanded.
            				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            				if (expander != null) {
        						String[] files = res.getStringArray(filesResID);
        						String[] titles = res.getStringArray(titlesResID);
        						String[] descriptions = res.getStringArray(descriptionsResID);
        						String[] trackTypes = res.getStringArray(trackTypesResID);
        						expander.description = playlist.description;
        						expander.language = playlist.language;
        						expander.author = playlist.author;
        						expander.version = playlist.version;
        						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            				} else playlist = null;
                		} else playlist = null;
        			} else playlist = null;
        			// A cancel during expansion wins over any result; playlistID was taken before
        			// expansion, so it names the original playlist.
        			if ((expander != null) && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistID);
        			} else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(
								"com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
    						broadcastIntent.putExtra(
								"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					sendBroadcast(broadcastIntent);
        				}
        				// Saving runs only after the EXPANDED broadcast, so status moves through
        				// SAVING to SAVED or ERROR_SAVING.
        				if (save) savePlaylist(playlist, filename);
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistID);
        			}
                } else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the static playlist; if nothing has been loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(
					currentPlaylist, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME"));
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// an earlier intent is still being handled. stopSelf asks the system to stop the service,
		// which leads to onDestroy. The CANCEL intent still goes to super and is queued, where
		// onHandleIntent ignores it.
		if ((intent != null) && "com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
