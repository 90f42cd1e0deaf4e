/*
 * Shows one fixed playlist of audio tracks in a list and drives playback through a bound
 * AudioService: play, pause, skip, seek, shuffle and repeat controls, plus per-track context
 * actions for system sounds, sharing, caching and a track-info dialog. When the list can't be
 * expanded it is built straight from resource arrays; otherwise Audio283027_PlaylistManager is
 * asked by service intents to load, expand or save a JSON file, and it answers through broadcasts
 * that PlaylistManagerReceiver turns into a new local playlist, which is then synced into the
 * player. Player events come back through AudioServiceReceiver and are acted on only while the
 * player holds a list matching the local one. onStart binds the player and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the broadcast handlers run
 * only between those two calls. Shuffle and repeat choices are stored in a shared preferences file
 * and read back whenever the controls or menus are drawn.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener. Rows report plain indices, which onItemClick and onCreateItemContextMenu
 * read against the local playlist.
 */
public class Audio283027 extends AndromoActivity 
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	// Member data
	
	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the literal "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means unset, and onCreate fills it from DisplayNames.getDefaultId. Share messages fall
	 * back to the name DisplayNames gives for this id when no track text is available.
	 */
	int brandId = -1;
	/**
	 * Written only by onToolbarSwatchReady when it receives a background other than -1, and
	 * painted onto the music controls there.
	 */
	private int toolbarColor;								// Cached toolbar color

	// Pending request stuff
	
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this carries one system-sound request across the settings
	 * screen and the permission prompt. The code is 1, 2 or 3 for ringtone, notification or alarm,
	 * and this field holds the track index, not a sound type. -1 in both means nothing is pending,
	 * and the flow resets both to -1 when it finishes or is refused.
	 */
	private int pendingRingtoneType = -1;

	// Player objects
	
	private boolean playlistExpandable;					// Whether playlist can expand
	/**
	 * When true, the next refreshAdapter call that finds a bound player, or the next player
	 * connection, starts track 0 and clears the flag; onCreate sets it to false.
	 */
	private boolean pendingRefresh;						// Whether we are waiting to refresh the adapter data
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is destroyed to
	 * be recreated, and cleared in onPause.
	 */
	private boolean retainingInstance;					// Whether activity is being destroyed to be recreated or not

	protected RecyclerView recyclerView;				// Recycler view
	protected LinearLayoutManager layoutManager;		// Layout manager

	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the menu drops the refresh action;
	 * showRefreshButton and hideRefreshButton check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;					// Refresh menu item in the options menu

	/**
	 * Remembers a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
	 * shows the spinner when it finds this set, and the value survives recreation through the
	 * saved state.
	 */
	private boolean showProgressWhenReady;				// Show progress indicator when refresh button is ready
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
	 * playlist can be expanded, and it is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;					// Indicates we should show a refresh menu in the options menu

	/**
	 * Cancelled and dropped in onStop; its doInBackground checks isCancelled between playlist
	 * items.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True while the track-info dialog (id 2) should be on screen. Its OK and cancel listeners
	 * clear it, and onSaveInstanceState stores it so onCreate can tell a dialog to bring back from
	 * a closed one.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. onContextItemSelected sets it before showing dialog 3,
	 * onPrepareDialog reads it to start the lookup, and onTrackInfoReady, a dialog cancel or
	 * onDestroy clears it.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup for pendingItem; it is cancelled with interruption when dialog 3 is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream uri compared by isNewBadHtml: a live item whose uri equals it is shown with empty
	 * metadata instead of starting a fetch. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the track-info scroll view. It is read back in onSaveInstanceState
	 * while the dialog shows, applied after the description is filled in onPrepareDialog, and
	 * reset to 0 for each new result.
	 */
	int scrollY;
	/**
	 * The trackInfo strings hold the text of dialog 2. setTrackInfoText fills them and
	 * onPrepareDialog shows them; a null or empty value hides that field's heading, divider line
	 * and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// UI objects and variables
	
	private int activeColor = -536870913;
	/**
	 * activeColor tints the play, pause and skip buttons and the time labels, and inactiveColor
	 * tints the shuffle and repeat indicators while their mode is off. Both start equal, and
	 * applyThemeColors recomputes them.
	 */
	private int inactiveColor = -536870913;
	
	/**
	 * Null until onCreate builds it or a manager broadcast delivers one. onServiceConnected may
	 * replace it with the player's own object when both describe the same list.
	 */
	private Playlist playlist;							// Local playlist backing the visible list

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view isn't found, so
	 * onSaveInstanceState can store it, and the stop paths compare it with R.string.no_track to
	 * decide whether to blank the title.
	 */
	private String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on first use and then retargeted with setText, so a new message replaces the one
	 * showing rather than queueing another toast; null and empty messages never reach it.
	 */
	private Toast toastMessage = null;					// For displaying short messages

	// Player variables
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound follows the connection callbacks, while serviceStarted is set as soon as
	 * bindService is called, so onStart doesn't bind twice while the connection is still pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;				// true if service is bound, false otherwise
	private boolean serviceStarted = false;				// true if service has been started, false otherwise
	/**
	 * Set by playerConnection.onServiceConnected and cleared in onDestroy. Callers check it for
	 * null, either directly or through isPlayingThisPlaylist or the receiver's matching flag.
	 */
	private AudioService audioService;					// Stores a local reference to the service
	private AudioServiceReceiver audioServiceReceiver;	// Receiver that handles player events
	
	/**
	 * Set by cacheConnection. The download and delete actions fall back to an intent to
	 * AudioCacheService when cacheService is null, and CacheSyncTask does nothing without it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheState;					// Caching session with current cache service

	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu. shareMenuShown decides whether the toolbar keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	// Blink variables

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view. blinkVisible starts false, so the first tick hides
	 * the time, the second shows it, and so on. Callers that stop the blink set the view back to
	 * VISIBLE themselves, because stopping may leave it hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime, so ticks that come before that
			// lookup do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Handler for progress bar and blinks
	
	private final Handler handler = new Handler();

	// Orientation helper
	
	private int lastRotation = -1;
	
	// Nested classes

	/**
	 * @class PlaylistManagerReceiver
	 * 
	 * This class handles messages broadcast from PlaylistManager.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Public methods
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// matching says whether the player should take the new list as well. It is true when
			// the player has no playlist or its playlist matches the local one, and false when
			// there is no player. It is worked out before the local list is replaced.
			boolean matching = false;
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			// A saved playlist was read. It is adopted with the saved modes, synced into the
			// player, redrawn, written back to the file, and then the seek bar and blink are
			// brought up to date.
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null) {
					matching = false;
				}
				else {
					if (audioService.getPlaylist() == null) {
						matching = true;
					}
					else {
						if (audioService.getPlaylist().matches(playlist)) {
							matching = true;
						}
					}
				}

				// Load saved repeat and shuffle mode

				repeatMode = loadRepeatMode();
				// The saved preferences win over whatever modes the loaded list carried.
				shuffleMode = loadShuffleMode();

				// Get the loaded playlist and sync the service
				
				loadedPlaylist = Audio283027_PlaylistManager.getCurrentPlaylist();
				// getCurrentPlaylist can be null, in which case this broadcast changes nothing.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncPlaylist hands the list to the player only when the player has none or
					// holds the same list, carrying over its position and state.
					syncPlaylist(playlist);

					refreshAdapter();
					refreshControls();

					// Save playlist
					
					savePlaylistToFile();

					if (matching) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();

					if (audioService != null) {
						// A paused player on this playlist restarts the blinking current time.
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}			
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports it loaded nothing, the playlist is expanded from the
				// resource arrays instead, which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, minus the file write and the seek bar update;
				// saving is asked for by the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
				if (audioService == null) {
					matching = false;
				}
				else {
					if (audioService.getPlaylist() == null) {
						matching = true;
					}
					else {
						if (audioService.getPlaylist().matches(playlist)) {
							matching = true;
						}
					}
				}

				// Load saved repeat and shuffle mode

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				// Get the loaded playlist and sync the service
				
				loadedPlaylist = Audio283027_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);

					refreshAdapter();
					refreshControls();

					if (matching) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}			
				
				// The spinner goes away even when no playlist came back.
				hideRefreshButton();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf turns the status name into a PlaylistStatus and throws
				// IllegalArgumentException for a name that isn't one of its constants.
				String statusCode = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						// Only a failed expansion changes the UI, by stopping the spinner; other
						// error statuses are ignored here.
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}		
	}

	/**
	 * @class SetRingtoneReceiver
	 * 
	 * This class receives events broadcast from SetRingtone service.
	 */
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}
	
	/**
	 * @class AudioCacheServiceReceiver
	 * 
	 * This receiver handles messages sent by audio cache service.
	 */
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Public methods
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache events are ignored
		}
	}

	/**
	 * @class AudioServiceReceiver
	 * 
	 * This class receives events sent by audio player service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String state;

			// Events are acted on only while the player's playlist matches this screen's list, so
			// broadcasts about another list leave these controls alone.
			if (isPlayingThisPlaylist()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								// Preparing shows the new title, switches to the pause button,
								// stops any blink and rewinds the seek bar and time label to zero.
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseVisibility(true);
	
	                		if (blinkTimer != null && currentTimeView != null) {
	                			blinkTimer.stop();
	                			currentTimeView.setVisibility(View.VISIBLE);
	                		}
	                		
	                		if (seekBar != null) {
		                		seekBar.setProgress(0);
	                		}
                			setCurrentTime("0:00");
							break;
							
						case Playing:
	                		// Playing refreshes the maximum, position and total time, and
	                		// schedules progressUpdater through updateSeekBar.
	                		updateSeekBar();

	                		updatePlayPauseVisibility(true);
	                		
	                		if (blinkTimer != null && currentTimeView != null) {
	                			blinkTimer.stop();
	                			currentTimeView.setVisibility(View.VISIBLE);
	                		}
	                		break;
	                		
	                	case Paused:
	                		// Paused shows the play button and blinks the current time.
	                		updatePlayPauseVisibility(false);
	                		startBlinking();
							break;
							
	                	case Stopped:
	                		// Stopped rewinds the seek bar and time label and stops the blink.
	                		resetSeekBar();

	                		updatePlayPauseVisibility(false);

	                		if (blinkTimer != null && currentTimeView != null) {
	                			blinkTimer.stop();
	                			currentTimeView.setVisibility(View.VISIBLE);
	                		}
	                		
		                	// The title is blanked unless it already reads the no-track text.
		                	// Example: "Song A" becomes "", while the no-track string is left as
		                	// it is.
		                	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                		setTrackTitle("");
		                	}

	                		break;
		                    
		            	default:
		            		break;			    
					}
					
                    // Redraws all rows so their per-track indicators follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
						adapter.notifyDataSetChanged();
                    }
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
		        	if (seekBar != null) {
		        		// The position is in the same unit as the seek bar maximum, which
		        		// updateSeekBar takes from getDuration, and TimeFormatter turns it into
		        		// the label.
		        		int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
	            		seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.format(position));
	            	}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            // Update UI to reflect the new track title
		            
		            String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
		            
		            // An empty title becomes the no-track text. A real title that arrives after
		            // the player stopped is replaced by "" unless the label already shows the
		            // no-track text, so a late update doesn't bring back a finished track's name.
		            if (nowPlayingText == null || nowPlayingText.length() == 0) {
		                nowPlayingText = getString(R.string.no_track);
		            }
		            else {
		            	if (audioService != null) {
			                if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
			                }
		            	}
		            }

		            setTrackTitle(nowPlayingText);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
					
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					// Errors show their message in the title area; a broadcast without a message
					// leaves the title unchanged.
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
            }
        }
	}
	
	/**
	 * @class CacheSyncTask
	 * 
	 * This task iterates through all items in playlist and syncs their cached status.
	 */
	
	final class CacheSyncTask extends AsyncTask<Object,Void,Object> {
		// Member data
		Audio283027 activity;

		// Protected methods

		@Override
		protected final Object doInBackground(Object... params){
			// Runs on a worker thread and reads the activity's fields directly through activity,
			// which must be set before execute. The result is a Boolean telling onPostExecute
			// whether any cache entry changed.
			boolean itemChanged = false;

			// With no playlist or no bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autenticated = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the player plays another list, AudioItem.empty() serves as the current
					// item, so no item of this list counts as current.
					AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					// Iterate through all items in playlist
					int index;
					int count = activity.playlist.size();
					for (index = 0; index < count; index++) {
						// Cancellation is seen only between items, so a cancelled task can still
						// finish the item in hand.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
	
							// Check if this item is in the cache service
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								
								// If it is marked as downloaded but is not authenticated or its file is missing, mark it as not downloaded.
								if (cacheItem.downloaded) {
									// An entry is purged when caching is turned off or its cached
									// file no longer exists. Example: with caching on but the file
									// deleted, isCachedFile gives false, so the entry is marked
									// not downloaded.
									boolean itemNeedsPurge = !(autenticated && activity.isCachedFile(itemUri));
									if (itemNeedsPurge) {
										activity.cacheService.setItemDownloaded(itemUri, false);
										itemChanged = true;
									}
								}
								
								// Sync cache status
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With auto-download on, queued items are downloaded unless they
								// are live or not downloadable.
								if (autodownload && cacheStatus == CacheItem.CacheState.QUEUED) {
									// Automatically download items that are queued
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && 
										(!playlistsMatch || !isCurrentItem)) {

									// If item is no longer playing, set status to STOPPED
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							
							// If it's a current item and it's playing or paused change the status to reflect this
							if (playlistsMatch && isCurrentItem) {
								// Checked for the current item whether or not the cache knows its
								// uri; a current item that is neither playing nor paused keeps
								// whatever status it has.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
										itemChanged = true;
									}
									else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
										itemChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				else {
					// Iterate through all items in playlist
					int index;
					// Without a bound player only the downloaded flags are checked; play states
					// are left alone.
					int count = activity.playlist.size();
					for (index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
	
							// Check if this item is in the cache service
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								
								// If it is marked as downloaded but is not authenticated or its file is missing, mark it as not downloaded.
								if (cacheItem.downloaded) {
									boolean itemNeedsPurge = !(autenticated && activity.isCachedFile(itemUri));
									if (itemNeedsPurge) {
										activity.cacheService.setItemDownloaded(itemUri, false);
										itemChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so it fits the Object result type.
			return new Boolean(itemChanged);
		}
	
		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. The list is redrawn only when something changed and the
			// task was not cancelled.
			Boolean itemChanged = (Boolean)result;
			
			boolean cancelled = isCancelled();
			if (!cancelled && itemChanged && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
					adapter.notifyDataSetChanged();
	            }
			}
		}
	}

	// Overridden methods

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    	// Each entry uses its group id for the action and the track index as its item id;
    	// onContextItemSelected decodes that pair.
    	AudioItem track;
    	String contextMenuTitle;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			track = playlist.getItem(trackIndex);
			if (track != null) {
	    		contextMenuTitle = track.title;
	    		menu.setHeaderTitle(contextMenuTitle);
				// Track info is offered only when the track exists; a null track gets the generic
				// header instead.
				menu.add(6/*GROUP_TRACK_INFO*/, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	
	    	// The ringtone entry also needs a phone-capable device, as reported by
	    	// hasPhoneService.
	    	if (ringtoneEnabled && hasPhoneService()) {
		    	menu.add(1/*GROUP_RINGTONE*/, trackIndex, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationEnabled) {
	    		menu.add(2/*GROUP_NOTIFICATION*/, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmEnabled) {
	    		menu.add(3/*GROUP_ALARM*/, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareEnabled) {
	    		menu.add(4/*GROUP_SHARE*/, trackIndex, 0, R.string.audio_context_menu_share);
	    	}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283027_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when checkWriteSettingsPermission opens the write-settings
		// screen. The result code is not consulted; the permission is tested again directly.
		switch (requestCode) {
		case 50:
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					// Once granted, the flow goes on to the storage-permission step with the
					// request saved before the settings screen opened.
					checkWriteStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				// Couldn't get permission, clear state
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;
		
    	if (view != null) {
    		id = view.getId();

    		// Play hands the local playlist to the player and starts at its current index, or at 0
    		// when there is no playlist.
    		if (id == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;

            		Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            		startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
	            	startService(startIntent);

	    			getEventName();
	    			getActivityTitleForAnalytics();
            	}
            }
    		else if (id == R.id.pause) {
            	if (audioService != null) {
            		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            	startService(pauseIntent);
            	}
            }
    		else if (id == R.id.stop) {
            	if (audioService != null) {
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(stopIntent);
            	}
            }
    		else if (id == R.id.prev) {
            	// When the player isn't on this playlist, previous and next only move the local
            	// selection and redraw; nothing starts playing.
            	if (isPlayingThisPlaylist()) {
            		Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            	startService(prevIntent);
                }
            	else {
	            	if (playlist != null) {
	            		playlist.previous();
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	}
	            	else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
                }
            }
    		else if (id == R.id.next) {
            	if (isPlayingThisPlaylist()) {
            		Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            	startService(nextIntent);
                }
            	else {
	            	if (playlist != null) {
	            		playlist.advance(Playlist.AdvanceReason.MANUAL);
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	}
	            	else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
                }
            }
    		else if (id == R.id.indicator_shuffle) {
    			// The toggle reads the saved preference, not the playlist field, so it agrees with
    			// the menu checks in onPrepareOptionsMenu.
    			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat) {
    			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
    			// the new mode.
    			Playlist.RepeatMode repeatMode = loadRepeatMode();
    			switch (repeatMode) {
    			case OFF:
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
    			}
    		}
    	}
	}

    @Override    
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled;
		
		// The group id picks the action and the item id carries the track index, as set in
		// onCreateItemContextMenu.
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();

		// -1 is not a track index from this screen's menu, so the item goes to the superclass.
		if (trackIndex != -1) {
			switch (groupId) {
			case 1/*GROUP_RINGTONE*/:
				if (ringtoneEnabled) {
					// Without permission to write system settings, the settings step runs first.
					// checkWriteSettingsPermission saves the code and track so onActivityResult
					// can resume with the storage step.
					if (canWriteSystemSettings()) {
						checkWriteStoragePermission(1, trackIndex);
					}
					else {
						checkWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2/*GROUP_NOTIFICATION*/:
	        	if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						checkWriteStoragePermission(2, trackIndex);
					}
					else {
						checkWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3/*GROUP_ALARM*/:
	        	if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						checkWriteStoragePermission(3, trackIndex);
					}
					else {
						checkWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4/*GROUP_SHARE*/:
		        if (shareEnabled) {
		            Intent intent = null;

		        	// Shares a plain-text description of the track through ACTION_SEND. A null
		        	// playlist or a null track is reported by toast, and no share screen opens.
		        	if (playlist != null) {
		        		AudioItem track = playlist.getItem(trackIndex);
		        		if (track != null) {
		        			String message = describeItem(track);
		        			if (message.length() == 0) {
			                    message = getString(R.string.listening_to, DisplayNames.getName(this, brandId));
		        			}
			        		intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
		        		}
		        		else {
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        		}
		        	}
		        	else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	
		        	if (intent != null) {
		                startActivity(intent);
		        	}
		        }
				break;
			case 6/*GROUP_TRACK_INFO*/:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
		    		if (track != null) {
		    			track.type.isLive();
		    			// pendingItem must be set before showDialog(3), because onPrepareDialog
		    			// reads it to start the lookup.
		    			pendingItem = track;
		    			showDialog(3);
		    		}
				}
				break;
			case 11/*GROUP_DOWNLOAD_AND_PLAY*/:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
		    		// Only downloadable, non-live tracks download. With a bound cache service the
		    		// call goes straight to it; otherwise a DOWNLOAD intent with the uri and
		    		// AUTOPLAY true starts AudioCacheService.
		    		if (track != null && track.isDownloadable() && !track.type.isLive()) {
		    			if (cacheService != null) {
							cacheService.download(track.uri, false, true);
						}
						else {
			    			Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
			    			downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
			    			startService(downloadIntent);
						}

		    			getEventName();
		    			getActivityTitleForAnalytics();
		    		}
				}
				break;
			case 12/*GROUP_DOWNLOAD*/:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
		    		// Same path as download-and-play, with AUTOPLAY false.
		    		if (track != null && track.isDownloadable() && !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, false);
						}
						else {
			    			Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
			    			downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
			    			startService(downloadIntent);
						}
		    		}
				}
				break;
			case 13/*GROUP_CANCEL_DOWNLOAD*/:
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
		    		if (track != null) {
		    			cacheService.cancelDownload(track.uri);
		    		}
				}
				break;
			case 14/*GROUP_PLAY*/:
	            // Both play entries start the chosen track through playTrackAt.
	            playTrackAt(trackIndex);

    			getEventName();
    			getActivityTitleForAnalytics();
				break;
			case 15/*GROUP_PLAY_AS_INDEX*/:
    			playTrackAt(trackIndex);

    			getEventName();
    			getActivityTitleForAnalytics();
				break;
			case 16/*GROUP_PAUSE*/:
            	// Pause and stop act only when the chosen row is the current track of the list the
            	// player holds; for any other row they do nothing. Auto-play is switched off
            	// before the intent is sent.
            	if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
	        		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            	startService(pauseIntent);
                }
				break;
			case 17/*GROUP_STOP*/:
            	if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
	            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(stopIntent);
            	}
				break;
			case 18/*GROUP_POSITION*/:
        		if (audioService != null && playlist != null) {
            		boolean refreshList = false;
        			// When the chosen row is the player's current track, the player seeks to 0 and
        			// its cache progress is reset. Otherwise only the cache progress is reset,
        			// which needs a bound cache service; with neither, the list isn't redrawn.
        			if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
        				// Update player
        				
	                	audioService.startIndex = 0;
	                	audioService.setAutoPlay(false);
	            		audioService.seekTo(0);

	            		// And cache object
	            		
	            		if (cacheService != null) {
		            		cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
	            		}
	            		refreshList = true;
        			}
        			else if (cacheService != null) {
        				// Track is not currently selected
        				// only update the cache
        				
        				cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
        				refreshList = true;
        			}

	        		if (refreshList) {
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
				        	adapter.notifyDataSetChanged();
		                }
	        		}
        		}
				break;
			case 19/*GROUP_DELETE_FROM_CACHE*/:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
		    		if (track != null) {
		    			if (cacheService != null) {
		    				// Deleting goes to the bound cache service, or to AudioCacheService
		    				// through a DELETE intent when none is bound.
		    				cacheService.deleteItem(track.uri);
		    			}
		    			else {
			    			Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
			    			startService(deleteIntent);
		    			}
		    		}
				}
				break;
			default:
				// Groups this screen doesn't know return the superclass result directly, skipping
				// handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
        	handled = super.onContextItemSelected(item);
		}

        return handled;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title
		
		setToolbarTitle(R.string.Audio283027_activity_title);

		// Inflate music controls
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// An inflated id of -1 leaves the inflated root with the id given in its own layout.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View controls = viewStub.inflate();
    		if (controls == null) {
    			viewStub.setVisibility(View.GONE);
    		}
		}
		
		if (playButton == null) {
			// Cached here so updatePlayPauseVisibility can toggle the buttons without another
			// lookup.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set up player controls
		
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set up shuffle and repeat indicators
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set up recycler view
		
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	// The layout must provide R.id.recycler; this line and later calls use the view without a
    	// null check.
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

		// Default brand id
		
		if (brandId == -1) {
			brandId = DisplayNames.getDefaultId(this);
		}

		// True when a lookup was in flight or the info dialog was open at save time; it forces a
		// zero file age below.
		boolean needToShowTrackInfo = false;
		
		// Restore activity state

		if (savedInstanceState != null) {
			// Track info stuff
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Restored so onPrepareDialog can start the lookup again when dialog 3 is brought
			// back.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needToShowTrackInfo = true;
			}
			else {
				needToShowTrackInfo = showingTrackInfo;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Top bar
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the restored title right away, before the player reconnects.
				setTrackTitle(statusText);
			}
			
			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		
		// IF playlist manager is busy...

		if (!Audio283027_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if we can potentially expand the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283027_track_types, R.array.Audio283027_track_files);
			if (playlistExpandable) {
				// We can expand the playlist, so make a request to PlaylistManager
				
				needRefreshAction = true;
				
				// 86,400,000 ms is 24 hours. When the info dialog is or was open, the age passed
				// is 0 instead.
				long maxFileAge = !showingTrackInfo && !needToShowTrackInfo ? 86400000L : 0L;
				loadPlaylistFromFile(maxFileAge);
			}
			else {
				// The playlist can't be expanded, create a one off playlist.
				
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// A playlist that can't be expanded is built straight from the resource arrays
				// with the saved modes, without going through the manager.
				builder.playlistId = "Audio283027/playlist_768836_703316_283027";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio283027_track_files, R.array.Audio283027_track_titles, R.array.Audio283027_track_descriptions, R.array.Audio283027_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = this.getClass().getName();
				playlist = trackBuilder.build();
				
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy no new request is sent. On a first start, expandability is
			// worked out again and mirrored into needRefreshAction, while a recreated activity
			// keeps its restored flags.
			if (savedInstanceState == null) {
				// Activity is starting for the first time.
				// Set playlistExpandable flag based on permissions
				
				if (Playlist.isExpandable(this, R.array.Audio283027_track_types, R.array.Audio283027_track_files)) {
					needRefreshAction = true;
				}
				playlistExpandable = needRefreshAction;
			}
			
			// The spinner is shown for an expansion only, not for a file load.
			if (Audio283027_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		
		// Set volume controls to adjust media stream by default
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init ad manager
		
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember rotation
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set theme colors
		
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 shows track info and dialog 3 shows progress while that info is fetched. The
		// content of dialog 2 is filled in onPrepareDialog each time it is shown.
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can find its child views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK and on cancel keeps a later save and restore from
					// reopening the dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog so it is rebuilt next
					// time; with no task running, the cancel changes nothing here.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuShown) {
			// The share action is forced into the toolbar with its icon; shareMenuShown false
			// removes it.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					mi = item;
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops any lookup and the blink, then drops the player reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
    	
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.goto_current_track:
       		// This action only shows a toast.
       		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position and playlist state before a fresh expansion replaces the
			// list.
			savePlaybackState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;

		case R.id.share:
			String message = "";
			boolean didSetMessage = false;
			
			// A prepared player supplies the text: its now-playing title wrapped in listening_to,
			// plus the uri of a remote current item. Example: title "Song A" with a remote item
			// gives the listening_to text for "Song A", a space, then the uri.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
				didSetMessage = true;
			}
			
			// Without a prepared player the local current track is described; with no current
			// track the message starts empty and then falls back to the brand name.
			if (!didSetMessage) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				else {
					message = "";
				}
			}
			
            if (message.length() == 0) {
                message = getString(R.string.listening_to, DisplayNames.getName(this, brandId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
			itemHandled = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle entries leave itemHandled false, so the superclass is also asked.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
        	if (audioService != null) {
        		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	startService(stopIntent);
        	}
        	itemHandled = true;
			break;
		}

        return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshAdapter can restore the scroll position.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only while showingTrackInfo is set, and each field's heading, divider
		// and text are shown or hidden together.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View heading;
					View line;
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title is replaced by the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.artist_heading);
					line = (View)trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.album_heading);
					line = (View)trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View)trackInfoView.findViewById(R.id.year_heading);
					line = (View)trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = (View)trackInfoView.findViewById(R.id.description_heading);
					line = (View)trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Reset the scroll location of the scroll view
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the new text has
								// been laid out.
								scrollView.post(new Runnable() { 
									public void run() { 
										scrollView.scrollTo(0, scrollY); 
									} 
								});
					        }
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts a lookup for pendingItem and stays up until onTrackInfoReady or a
			// failure removes it.
			final AudioItem item = pendingItem;
			if (item != null) {
		        // Live items fetch stream metadata unless their uri equals lastBadHtml, in which
		        // case the dialog shows empty metadata at once.
		        if (item.type.isLive()) {
	        		// Get track info from shoutcast server
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						MetadataFetchTask.Listener onMetadataReady = new Audio283027TrackInfoDownloadListener(this, item);
			            MetadataFetchTask metadataTask = new MetadataFetchTask(onMetadataReady);
						infoTask = metadataTask;
			            metadataTask.execute(item.uri);
					}
					else {
	                    onTrackInfoReady(item, StreamMetadata.empty());
					}
		        }
		        else {
					// Get ID3 tag
		        	pendingItem = item;

	                TrackInfoListener onTrackInfo = new TrackInfoReadyListener(this, item);

	        		// Assets are opened under the playlist folder when one is set. Example: folder
	        		// "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder leaves
	        		// the uri as it is.
	        		if (item.isAsset()) {
			            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onTrackInfo);
						infoTask = assetTask;
		                try {
			        		String streamUri = item.uri;
		                	String folder = playlist != null ? playlist.folder : null;
							String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + streamUri : streamUri;
							assetTask.execute(getAssets().openFd(assetFilename));
			            }
						catch (IOException ex) {
							// If the asset can't be opened, the lookup state is cleared and, on
							// the handler, the progress dialog is removed and a toast names the
							// track.
							ex.printStackTrace();

		            		infoTask = null;
		            		pendingItem = null;

		            		if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
					                    removeDialog(3);
				                    	showToast(getString(R.string.unable_to_get_info_for, item.title));
									}
								});
		                    }
		                }
					}
					else {
						// Start background info task
		                
		                RemoteInfoTask remoteTask = new RemoteInfoTask(onTrackInfo);
                		// Other items are read from their uri by RemoteInfoTask.
                		infoTask = remoteTask;
		                remoteTask.execute(item.uri);
					}
		        }
	        }
			else {
				// Without a pending item there is nothing to look up, so
				// UnableToGetTrackInfoRunnable is posted.
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoRunnable(this));
		        }
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		SubMenu submenu;
		
		// Display checks for shuffle and repeat
		
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			submenu = mi.getSubMenu();
			if (submenu != null) {
				// The checks come from the saved preferences, matching the indicator icons.
				int itemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			submenu = mi.getSubMenu();
			if (submenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					// An unknown mode checks the off entry.
					itemId = R.id.repeat_mode_off;
				}
				
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from checkWriteStoragePermission, and pendingRingtoneType carries the
		// track index to use.
		switch (requestCode) {
		case 1:
			// Received permission result for ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE); 
			}
			break;
		case 2:
			// Received permission result for notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// Received permission result for alarm
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// The pending state is cleared after any result, granted or not, and for codes this screen
		// didn't send.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return: an EXPANDED status expands again, a
		// SAVED one reloads the file with the 24-hour age limit, and other statuses do nothing.
		if (playlistExpandable) {
	    	AdManager.refresh();

	    	PlaylistStatus status = Audio283027_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylistFromFile(86400000L);
	    	}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup runs; onCreate uses its presence to restart the
		// lookup.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is read only while the dialog shows; otherwise the key is
					// left out and onCreate restores 0.
					scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Set up and start the player service

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
	    	Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
	    	// The START intent carries player type 0, the same value the play requests send.
	    	intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register player broadcast receiver if it is not already registered
		
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and nulls the field, so registrations stay paired.
			filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED"); 
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
	        }
		}

		// Register ringtone receiver if it is not already registered
		
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register playlist manager receiver if not already registered
		
        if (playlistReceiver == null) {
        	filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver(); 
	        if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, filter);
	        }
        }

        // Ensure seek bar is up to date
        
        updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Don't save anything if the playlist manager is saving or expanding the playlist

		if (playlistExpandable && !Audio283027_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancel cache sync task
		
		if (cacheSyncTask != null) {
            // Interrupts the sync task; its result is then not applied.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
		}

		// Unbind player service if it has been bound
		
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister player broadcast receiver
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister playlist manager
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove references to UI objects
		
		trackTitleView = null;
		// The title view and seek bar are looked up again by setTrackTitle and updateSeekBar after
		// a restart.
		seekBar = null;
		
		// Stops the refresh spinner and clears any deferred spinner request.
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// Apply background color to the music controls

		if (backgroundColor != -1) {
			// -1 means no background color came with the swatch; the title color is applied in
			// every case.
			toolbarColor = backgroundColor;
			LinearLayout musicControlers = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlers != null) {
				musicControlers.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, adds the uri for a remote
	 * item, and wraps the result in listening_to. Example: title "Song", no artist, album "LP",
	 * year "1999" gives "Song (LP, 1999)". A track without a title is described by its uri alone,
	 * or by "" when that is empty too.
	 */
	private String describeItem(AudioItem item) {
    	String description;

		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one detail is present.
				if (hasArtist || hasAlbum || hasYear) {
					String details = description + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					description = details + ")";
				}
				
				if (item.isRemote()) {
	    			if (description.length() > 0) {
	    				description += " ";
	    			}
	    			description += item.uri;
	    		}
			}
			else {
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
	    			description = item.uri;
    			}
    			else {
    				description = "";
    			}
			}
		}
		else {
			description = "";
		}

		String message = getString(R.string.listening_to, description); 
		return message;
	}
	
	private void applyThemeColors(int textColor) {
		ImageView imageView;
		TextView textView;

		// -1 means the text color is derived from the toolbar theme; a theme attribute of 0 leaves
		// activeColor as it was.
		if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
	            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
		}
		else {
			activeColor = textColor;
		}

		// Calculate "inactive" color

		inactiveColor = activeColor;
        // The inactive color is the theme's secondary form of the active one, or equal to it when
        // no toolbar theme is set.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
             inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply colors
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// switch them to active when their mode is on.
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * First step of setting a system sound when system settings can't be written yet: it records
	 * the request, then asks the user before opening the system write-settings screen.
	 */
	private void checkWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Remember request and set state for permission granting
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
    	
		// Display a dialog to get user permission to change system settings.

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showPermissionDialog gives OK and Cancel this same listener, so which tells them
				// apart. OK opens the settings screen for this package with request code 50, and
				// anything else clears the pending request.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
			    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
					startActivityForResult(intent, 50);
					break;

				default:
					
					// Clear state
					
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}			
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				// Clear state
				
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(message, okListener, cancelListener);
	}
	
	/**
	 * Second step. With storage permission the sound is set right away and the pending request
	 * cleared. Without it, a rationale comes first when shouldShowRequestPermissionRationale
	 * returns true, and the answer arrives in onRequestPermissionsResult under the same code.
	 */
	private void checkWriteStoragePermission(final int requestCode, int trackIndex) {
		// Store current pending request
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		// Check if we have write external storage permission
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission.

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK requests the permission under pendingRequestCode, read at click time;
						// Cancel and other buttons clear the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// show permission dialog
							
							ActivityCompat.requestPermissions(Audio283027.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
							
						default:
							
							// Clear state
							
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}			
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Clear state
						
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
			    
				showPermissionDialog(message, okListener, cancelListener);
			} else {
			    // No explanation needed, we can request the permission.
				
			    ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// We have permission
			
    		switch (requestCode) {
    		// A code other than 1 to 3 sets nothing but still clears the pending state.
    		case 1:
    			setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
    			break;

    		case 2:
    			setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
    			break;

    		case 3:
    			setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
    			break;
    		}
			
			// Clear state
			
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        // Below API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
    		canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	private void expandPlaylist() {
		// Seeds the manager's current playlist with the id, source, saved modes and class name,
		// then sends the resource array ids and the file name. The answer comes as
		// PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks for the result to be written
		// to the file.
		Intent expandIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283027_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio283027/playlist_768836_703316_283027";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio283027_PlaylistManager.setCurrentPlaylist(builder.build());

		// Add parameters

		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283027_track_files);
		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283027_track_titles);
		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283027_track_descriptions);
		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283027_track_types);
		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283027_playlist.json");
		expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshButton();
	}
	
	/**
	 * Reinitializes the recycler view adapter
	 */

	void refreshAdapter() {
        if (recyclerView != null) {
        	// Create an adapter or update an existing one
        	
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter; later calls only swap its playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283027));
            }
            else {
	            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.setPlaylist(playlist);
	            }
            }
            
            // Restore saved list state (current scroll position)
            
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved by savePlaybackState under "listIndex", or row 0 when
                // none was saved.
                int scrollIndex = prefs.getInt("listIndex", 0);
	            if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollIndex);
	            }
            }
            
            // A pending start plays track 0 when the player is stopped, or when it is paused on
            // another list; a playing player is left alone. The flag is cleared in every case.
            if (pendingRefresh && playlist != null && audioService != null) {
            	boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
            	if (audioService.isStopped()) {
            		// Player is stopped, update it right away
            		
            		playTrackAt(0);
            	}
            	else if (audioService.isPaused() && !isPlaylistPlaying) {
            		// Player is paused and current track is different than playlist, update it right away
            		
            		playTrackAt(0);
            	}

            	pendingRefresh = false;
            }
        }
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Both modes live in the shared file named for AudioActivity, so every screen using that
		// file sees the same choice.
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// An absent key gives OFF, while a stored name that isn't a RepeatMode constant makes
			// valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// This fallback chain runs only when no preferences object came back.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// An absent key gives SEQUENTIAL; a name that isn't a ShuffleMode constant makes
			// valueOf throw IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void loadPlaylistFromFile(long maxAgeMillis) {
		// Asks the manager to read the JSON file, passing maxAgeMillis as the age limit; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.LOAD", null, this, Audio283027_PlaylistManager.class);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283027_playlist.json");
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, 
		DialogInterface.OnCancelListener onCancel) {
		
		// Both buttons share onClick, so that listener must branch on which; onCancel handles a
		// cancelled dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create();
		dialog.show();
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The local selection moves first, even when nothing can be played.
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The track is taken from the adapter, so recyclerView must exist. Without a track or a
		// player, only the selection changes.
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    	if (track != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);

    		Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
        	startService(startIntent);

			// Clearing the cached view makes the next updateSeekBar take the title from the
			// player.
			trackTitleView = null;

    		// An unbound player is bound with the same intent, while a bound one has its seek bar
    		// refreshed right away.
    		if (!serviceBound) {
				serviceStarted = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
    		else {
	        	updateSeekBar();
	        }
    	}
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Exactly one of play and pause is visible, and pause shows only when playing and the
		// player holds this list. Example: while another screen's list plays, play stays visible
		// here.
		boolean shouldShowPauseButton = isPlaying && isPlayingThisPlaylist(); 
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(shouldShowPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(shouldShowPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean matches = false;
		
		// False when either the player or the local list is null.
		if (audioService != null && playlist != null) {   		
    		if (playlist.matches(audioService.getPlaylist())) {
    			matches = true;
    		}
    	}
		
		return matches;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String successMessage) {
		// Set shuffle mode in the playlist
		
		if (playlist != null) {
			// The local list is reshuffled each time SHUFFLE is chosen; switching back to
			// SEQUENTIAL only sets the mode.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode in the service playlist

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The player's list is shuffled only when its order differs from the local list,
				// or when there is no local list.
				boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle) {	
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI
		
		updateShuffleIcon(mode);
		
		// Persist current mode on disk
		
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// commit writes synchronously, so a loadShuffleMode call right after sees the new
				// mode.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
        }

        if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
        }
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
		// Update service

		if (audioService !=  null) {
			// The player, the local list, the indicator and the preference are updated, in that
			// order.
			audioService.setRepeatMode(mode);
		}

		// Update playlist
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update UI
		
		updateRepeatIcon(mode);

		// Persist current mode on disk
		
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
        }

        if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
        }
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// Set appropriate icon based on shuffle mode

			Drawable drawable;
			// SEQUENTIAL and any other value restore the plain icon in the inactive color; SHUFFLE
			// only recolors it.
			switch (mode) {
			case SEQUENTIAL:
				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				btn.setImageDrawable(drawable);
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				btn.setImageDrawable(drawable);
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Set proper repeat mode icon

		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			Drawable drawable;
			// OFF and ALL_TRACKS share the plain repeat icon and differ by color, while ONE_TRACK
			// switches to the repeat-one icon.
			switch (mode) {
			case OFF:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				img.setImageDrawable(drawable);
				img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				img.setImageDrawable(drawable);
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				img.setImageDrawable(drawable);
				img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				img.setImageDrawable(drawable);
				img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void refreshControls() {
		// The indicators follow the saved preferences, not the playlist fields.
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and -1, meaning no row is fully visible, is
            // stored as 0.
            int currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (currentVisibleItem == -1) {
        		currentVisibleItem = 0;
        	}
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor ed = prefs.edit();
        		if (ed != null) {
        			ed.putInt("listIndex", currentVisibleItem);
        			
	                // Save playlist state
	                
	                if (playlist != null) {
	                	// The playlist's playback state name and current index go into the same
	                	// commit.
	                	String statusText = playlist.playbackState.name();
	                	ed.putString("playerState", statusText);
						ed.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                
	                // Done
	                
        			ed.commit();
        		}
        	}
        }
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283027.PlaylistManager.action.SAVE", null, this, Audio283027_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283027_playlist.json");

		// The list travels through the manager's static current playlist; the intent itself
		// carries only the file name.
		Audio283027_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void showRefreshButton() {
		// With the menu item present the spinner replaces its icon; otherwise the request waits in
		// showProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showProgressWhenReady = false;
		}
		else {
			showProgressWhenReady = true;
		}
	}

	void hideRefreshButton() {
		if (refreshMenuItem != null) {
			// A null action view restores the item's normal icon.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		showProgressWhenReady = false;
	}

	private void resetSeekBar() {
		// Try to get seek bar
		
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
    		seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void showToast(String message) {
		// Display message as toast, if valid
		
		if (message != null && message.length() > 0) {
			if (toastMessage == null) {
				toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toastMessage != null) {
				toastMessage.setText(message);
				toastMessage.show();
			}
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is kept even when no title view is found, so it can be saved and restored.
		statusText = newTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
    		trackTitleView.setText(newTitle);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void updateSeekBar() {
		// Try to get seek bar
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Looked up on every call because onStop nulls the field. The bar is enabled only while
		// the player holds this list; otherwise it is disabled and left as it is.
		if (seekBar != null) {
    		if (audioService != null && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
    	    		// The maximum is the track duration, so positions from getPosition map
    	    		// straight onto progress.
    	    		seekBar.setMax(audioService.getDuration());

                	// The title is read from the player only while the title view hasn't been
                	// cached.
                	if (trackTitleView == null) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
        			int position = audioService.getPosition();
        			// A position of -1 means the player has none yet and shows as 0:00, and a
        			// duration of -1 likewise shows 0:00.
        			if (position != -1) {
        	    		seekBar.setProgress(position);
        	    		setCurrentTime(TimeFormatter.format(position));
        			}
        			else {
        	    		seekBar.setProgress(0);
        	    		setCurrentTime("0:00");
        			}

        			int duration = audioService.getDuration();
        			if (duration != -1) {
        	    		setTotalTime(TimeFormatter.format(duration));
        			}
        			else {
        	    		setTotalTime("0:00");
        			}

        			// Start updater if we are playing
        			
        			if (audioService.isPlaying()) {
        				// While the player plays, progressUpdater takes over the updates once a
        				// second.
        				seekBar.postDelayed(progressUpdater, 1000L);
        			}
        		}
	    		else {
                	seekBar.setProgress(0);
	    		}
	    		
	    		// Start listening to the user's progress change events

	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				// A new listener replaces the old one on each updateSeekBar call. Dragging
	    				// seeks the player only while it holds this list, but the time label
	    				// follows the drag either way.
	    				if (fromUser && audioService != null) {
                        	if (isPlayingThisPlaylist()) {
	    						audioService.seekTo(progress);
                        	}
	    					setCurrentTime(TimeFormatter.format(progress));
	    				}
	    			}

	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    			}

	    			@Override
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    			}
				});
	    		
	    		// Show the Play or Pause button based on player state
	    		
	            updatePlayPauseVisibility(audioService.isPlaying());
			}
    		else {
                seekBar.setEnabled(false);
    		}
		}
	}

	// Utils
	
	/**
	 * @property progressUpdater
	 * @description Updates progress bar while playing and calculates and sets current time string.
	 */
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Repeats every second by posting itself again while the player plays; it stops when
			// playback stops or when onStop has nulled seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
			        }
					else {
						// A position of -1 is clamped to 0 by setProgress and shown as 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

        			if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000L);
        			}
				}
			}
		}
	};

	private String getSoundTypeName(int type) {
		String name;
		// Only the three RingtoneManager types have names; anything else throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static String getEventName() {
		// Returns "audio_event": "Audio" lower-cased, then "_event".
		return ("Audio".toLowerCase() + "_" + "event");
	}	

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports that there is
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, a valid index
	 * with a track, that the track is not a live stream, and, for ringtones, that there is a
	 * phone. The first failure is reported by toast; otherwise SetRingtoneService gets the track,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setSystemSound(int trackIndex, int type) {
		AudioItem track;

		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	
				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {	        			
						Intent setSoundService = new Intent(this, SetRingtoneService.class);
						setSoundService.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", track);
						setSoundService.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setSoundService.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setSoundService);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Let user know we can't do this
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @method startBlinking
	 * @description Starts the blink timer of the current time text view.
	 */
	
	private void startBlinking() {
		if (blinkTimer != null) {
    		blinkTimer.start();
    	}
	}

	/**
	 * @method stopBlinking
	 * @description Stops the blink timer of the current time text view.
	 */
	
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
	}

	private boolean isCachedFile(String uri) {
		boolean isCachedFile = false;
		
		// A null or empty uri, or no bound cache service, gives false; otherwise the file at the
		// cache service's path must exist.
		if (cacheService != null && uri != null && uri.length() > 0) {
			String fileUri = cacheService.getItemPath(uri);
            File localFile = new File(fileUri);
            if (localFile.exists()) {
            	isCachedFile = true;
            }
		}
		
		return isCachedFile;
	}

	/**
	 * Hands the given playlist to the player service, carrying over the current track and state
	 * from the service playlist when it is the same list.
	 */

	private void syncPlaylist(Playlist newPlaylist) {
		// Without a player or a new list nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The player's list is compared with the local field. When they are equal the
				// index search is skipped and only the playback state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A player holding a different list is left untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept while the new list's item at it is the item the
					// service is playing. Otherwise the playing item is searched for in the new
					// list, first as an item and then by uri. Example: the service list is at index
					// 3 playing X, and the new list holds X at 5, so the new list becomes current
					// at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state, then replaces the player's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Media player client variables

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
			
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the running service, read here with get.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Update player face

		   	updateSeekBar();

		   	// A paused player restarts the blink as soon as the screen connects.
		   	if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
			}
		   	
		   	if (playlist != null && audioService != null) {
		   		Playlist servicePlaylist = audioService.getPlaylist();
		   		// An empty or null player playlist takes the local list without auto-play.
		   		if (servicePlaylist == null || servicePlaylist.size() == 0) {
		   			// Player has no playlist yet, set ours
		   			
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
		   		}
                else {
                	// Player already has a playlist. If it is the same as the current one, use the player's copy.
                	
                	if (playlist.matches(servicePlaylist)) {
                		// Copy playlist from player
                		
                		playlist = servicePlaylist;
                		
                		// From here on the activity and the player share one list object, so index
                		// changes made by either side show up in both.
                		audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update adapter

	    	            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	            if (adapter != null) {
	    	            	adapter.setPlaylist(servicePlaylist);
	    	            }
                    }
                }
                
		   		// A pending start plays track 0 now that a player exists.
		   		if (pendingRefresh) {
		   			playTrackAt(0);
		   			
		   			pendingRefresh = false;
		   		}
		   	}
            
            refreshControls(); 
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; playTrackAt then sees serviceBound false and binds again on
			// the next play.
			serviceBound = false;
		}
	};
	
	/**
	 * @property cacheConnection
	 * @description Handles connection to cache service.
	 */

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is switched to this screen's cache file on every connection.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            
            // Switch to default cache file
            
            cacheService.switchCache("Audio283027_cache.dat");
	    }
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheState = null;
		}
	};
	
	// State
	
	private boolean isNewBadHtml(String uriString) {
		// False for a null uri and for the uri stored in lastBadHtml; any other uri counts as new.
		return uriString != null && !uriString.equals(lastBadHtml);
	}
	
	// Track info helper
	
	private void setTrackInfoText(AudioItem item, StreamMetadata metadata) {
    	// Metadata counts only when it is non-null and not the object StreamMetadata.empty()
    	// returns, compared by reference. The title then gets the current song after a blank line,
    	// and the listener block gets five lines: online state, current and unique listeners,
    	// peak, maximum and bitrate.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			trackInfoShoutcast = 
				(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + 
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + 
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + 
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + 
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always cleared here, so those rows stay hidden for this
		// result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}

	void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
		// The lookup state is cleared at once on the calling thread, while the dialog switch is
		// posted to the handler.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
                    // Dialog 3 is removed before dialog 2 opens at the top of its text.
                    removeDialog(3);
                    setTrackInfoText(item, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
	                showDialog(2);
	                isNewBadHtml(item.uri);
				}
			});
        }
	}

	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * restore starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		infoTask = null;
		pendingItem = null;
		scrollY = 0;
	}
}
