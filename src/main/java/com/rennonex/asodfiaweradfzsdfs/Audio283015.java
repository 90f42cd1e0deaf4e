package com.rennonex.asodfiaweradfzsdfs;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

////////////////////////////////////////////////////////////////////////////////////////////////////
// CLASS:	Audio283015
// PURPOSE:	Music player activity class
////////////////////////////////////////////////////////////////////////////////////////////////////
public class Audio283015 extends AndromoActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC CONSTANTS
	////////////////////////////////////////////////////////////////////////////////////////////////
	static final String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE CLASSES
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// PUBLIC METHODS
		////////////////////////////////////////////////////////////////////////////////////////////
		
					 						/*
 											 | ONRECEIVE
		 									 |
											 */
		@Override public void onReceive(Context context, Intent intent) {
			
			// get intent action
			String action = intent.getAction();
			
			// if activity is processing track list
			if (isPlayingPlaylist()) {

				// Every broadcast below is ignored unless the service is playing this activity's
				// list, so playback of another list never changes these controls.
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {

					// get encoded state and type
					String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					
					// STATE must be a PlaybackState name. valueOf throws IllegalArgumentException
					// for an unknown name and NullPointerException when the extra is missing.
					switch (AudioService.PlaybackState.valueOf(state)) {

					case Preparing:
						
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						// stop blinking timer display
						if (titleBlinker != null) {
							
							if (currentTimeView != null) {
							
								// Stopping the blinker can leave the time text invisible
								// mid-blink, so it is forced visible again. The blinker is stopped
								// only when the time view exists.
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// stop and reset seekbar
						if (seekBar != null) {
							// A new track starts at zero; otherwise the old position would linger
							// until the first POSITION_CHANGED arrives.
							seekBar.setProgress(0);
						}
						
						// reset timer display
						setCurrentTimeText("0:00");
						
						break;

					case Stopped:
						
						// if seek bar is not initialized
						if (seekBar == null) {
							
							// get reference to music controls seekbar
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						// if we got the seek bar
						if (seekBar != null) {
							
							// reset seek bar
							seekBar.setProgress(0);
						}
						
						// reset timer display
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						
						// stop blinking timer display
						if (titleBlinker != null) {
							
							if (currentTimeView != null) {
							
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// if track title display not already updated
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// This clears the title unless it already shows the no-track text.
							// setTrackTitle also stores the empty text in statusText for
							// recreation.
							setTrackTitle("");
						}
						
						break;

					case Playing:
						
						// update seekbar
						updateSeekBar();
						
						updatePlayPauseButtons(true);

						// stop blinking timer display
						if (titleBlinker != null) {
							
							if (currentTimeView != null) {
							
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
						
					case Paused:
						
						updatePlayPauseButtons(false);
						
						// start blinking timer display
						if (titleBlinker != null) {

							// While paused, the elapsed time blinks instead of the play button
							// changing.
							titleBlinker.start();	
						}
						
						break;
						
					default:
						break;
					}
					
					// update list view
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						// Row icons depend on playback state, so every state change redraws the
						// list. recyclerView is the one set in onCreate.
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {

					// update seek bar
					if (seekBar != null) {
						
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration.
						int nSeekPos = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(nSeekPos);
						setCurrentTimeText(TimeFormatter.format(nSeekPos));
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
					// get now playing text
					String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					
					// A missing or empty text shows the no-track string instead of a blank title.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						
						// if player is stopped and we have a real status
						if ((audioService != null) && 
								(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								
							// clear it
							nowPlaying = "";
						}
					}
					
					// set track title
					setTrackTitle(nowPlaying);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					
					String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the current title in place.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);	
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// PUBLIC METHODS
		////////////////////////////////////////////////////////////////////////////////////////////
		
					 						/*
 											 | ONRECEIVE
		 									 |
											 */
		@Override public void onReceive(Context context, Intent intent) {

			// get intent action
			String action = intent.getAction();
			
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// PUBLIC METHODS
		////////////////////////////////////////////////////////////////////////////////////////////
		
					 						/*
 											 | ONRECEIVE
		 									 |
											 */
		@Override public void onReceive(Context context, Intent intent) {
			
			// get intent action
			String action = intent.getAction();
			
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This must be computed before `playlist` is replaced below, because it compares
				// against the old list. A service with no list at all also counts as playing ours.
				boolean bWasPlayingPlaylist = 
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().matches(playlist));
				
				// The modes come from preferences and overwrite whatever the loaded file held, so
				// the user's last toggle always wins.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio283015_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// give audio service updated playlist
					syncServicePlaylist(playlist);
					
					// copy list data into the activity display
					refreshList();

					// update shuffle and repeat indicator icons
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// save into our pref file
					savePlaylist();
					
					// The list is handed to the service again only in this case; a service playing
					// some other list is left alone.
					if (bWasPlayingPlaylist) {
					
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// update seekbar
					updateSeekBar();
					
					// update play and pause buttons
					if ((audioService != null) &&
						isPlayingPlaylist()) {

						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							
							// start blinking timer display
							if (titleBlinker != null) {

								titleBlinker.start();	
							}						
						}
					}
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean bWasPlayingPlaylist = 
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio283015_PlaylistManager.getCurrentPlaylist();
				// A null result still falls through to stopping the progress wheel below. No
				// savePlaylist follows here, because expandPlaylist asks the manager to save after
				// expanding.
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// give audio service updated playlist
					syncServicePlaylist(playlist);
				
					// copy list data into the activity display
					refreshList();

					// update shuffle and repeat indicator icons
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// if we are still playing the playlist
					if (bWasPlayingPlaylist) {
					
						// Same rule as for a loaded list: the service gets the list again only if
						// it was playing the previous version or had none.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop progress wheel
				hideRefreshAction();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// get error code
				String code = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				// The code must be a PlaylistStatus name; valueOf throws IllegalArgumentException
				// on anything else. Only ERROR_EXPANDING needs handling, to stop the spinner
				// started by expandPlaylist.
				if (code != null) {
					
					// convert to playlist status value
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					
					switch (status) {
					
					case ERROR_EXPANDING:
						
						// stop progress wheel
						hideRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}	
	
	// ------------------------------------------------------------------------------------------ //
	// CLASS:	CacheSyncTask
	// PURPOSE:	Asynchronous task to synchronize cache elements with playlist
	// ------------------------------------------------------------------------------------------ //
	
	final class CacheSyncTask extends AsyncTask {
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// PUBLIC OBJECTS
		////////////////////////////////////////////////////////////////////////////////////////////
		
		Audio283015 activity;

		////////////////////////////////////////////////////////////////////////////////////////////
		// PROTECTED INTERFACE
		////////////////////////////////////////////////////////////////////////////////////////////

					 						/*
		 									 | DOINBACKGROUND
		 									 |
											 */
		@Override protected Object doInBackground(Object[] args) {
			
			// store result here
			boolean bChangedCache = false;
			
			// if we have valid classes
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				
				// get preferences
				boolean bKeepCachedTracks = CacheSettings.isCacheEnabled();
				// When this is set, tracks left QUEUED are handed back to the cache service for
				// download.
				boolean bCacheQueuedTracks = CacheSettings.isAutoDownloadEnabled();

				// if we have a valid audio service object
				if (activity.audioService != null) {
					
					// see if we are playing the playlist
					boolean bPlayingThisPlaylist = 
							activity.playlist.matches(activity.audioService.getPlaylist());

					// get playing item, if any
					AudioItem currentCacheItem = 
							(bPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// This runs off the UI thread and reads the activity's fields directly, so
					// `activity` must be assigned before execute. A cancel stops the loop between
					// tracks; changes already made stay, and the result reports them.
					int nPlaylistCount = 
							activity.playlist.size();

					// for each playlist element
					for (int i = 0; i < nPlaylistCount && !this.isCancelled(); ++i) {

						// get track at this index
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {

							// get track URL
							String trackUrl = track.uri;
							
							// see if it is the current track, if any
							boolean bIsCurrentCacheItem = 
									track.matches(currentCacheItem);
							
							// if we know anything about this track
							if (activity.audioCacheService.containsItem(trackUrl)) {
								
								// get cache item
								CacheItem cacheRecord = 
										activity.audioCacheService.getItem(trackUrl);

								// decache it unless preferences keep it and its file is still around
								if (cacheRecord.downloaded && 
										!(bKeepCachedTracks && activity.isTrackFileCached(trackUrl))) {
										
									// A cached flag is dropped unless keeping is enabled and the
									// file still exists, so a track whose file is gone never stays
									// marked as cached.
									activity.audioCacheService.setItemDownloaded(trackUrl, false);
									bChangedCache = true;
								}
								
								// reset queued tracks if preferences say so
								CacheItem.CacheState cacheState = cacheRecord.state;
								// Live streams and non-cacheable tracks stay QUEUED; only real
								// downloads restart, and without autoplay.
								if (bCacheQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {

									// this needs to be restarted, as appropriate
									if (track.isDownloadable() && !track.type.isLive()) {
										activity.audioCacheService.download(track.uri,
												false,
												false);		// dont play
									}
								}
								
								// if it is marked as playing or streaming and shouldnt be
								else if (((cacheState == CacheItem.CacheState.PLAYING) || 
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!bPlayingThisPlaylist || !bIsCurrentCacheItem)) {
									
									// A record left PLAYING or STREAMING is reset unless it is the
									// service's current item in this list. This branch is skipped
									// when the record was QUEUED and queued downloads are being
									// resumed.
									activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
									bChangedCache = true;
								}
							}
							
							// if it is the current track
							if (bPlayingThisPlaylist && bIsCurrentCacheItem) {

								// if playing
								if (activity.audioService.isPlaying()) {
									
									// if streaming
									if (activity.audioService.isStreaming()) {
										
										// Only the current item of this list gets a live state:
										// STREAMING or PLAYING while playing, PAUSED while paused.
										// A stopped service leaves the record as it was.
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
										bChangedCache = true;
									}
									else {
									
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
										bChangedCache = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									
									activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
									bChangedCache = true;
								}
							}
						}
					}
				}
				else {
					
					// Without a service no track can be current, so only the cached flags are
					// reconciled and states are left untouched.
					int nPlaylistCount = 
							activity.playlist.size();

					// for each playlist element
					for (int i = 0; i < nPlaylistCount && !this.isCancelled(); ++i) {

						// get track at this index
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							
							// get track URL
							String trackUrl = track.uri;

							// decache it unless preferences keep it and its file is still around
							if (activity.audioCacheService.containsItem(trackUrl) &&
									activity.audioCacheService.getItem(trackUrl).downloaded &&
									!(bKeepCachedTracks && activity.isTrackFileCached(trackUrl))) {
								
								activity.audioCacheService.setItemDownloaded(trackUrl, false);
								bChangedCache = true;
							}
						}
					}
				}
			}
			
			// return result object
			return new Boolean(bChangedCache);
		}

		@Override protected void onCancelled() {
		}
	
					 						/*
		 									 | ONPOSTEXECUTE
		 									 |
											 */
		@Override protected void onPostExecute(Object data) {

			// convert result
			Boolean bChangedObject = (Boolean) data;
				
			// if not cancelled and we changed the cache
			if (!this.isCancelled() && bChangedObject && (activity.recyclerView != null)) {
						
				// doInBackground always returns a non-null Boolean, so the unboxing above cannot
				// fail. The list is redrawn only when a record changed.
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
		
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// PUBLIC METHODS
		////////////////////////////////////////////////////////////////////////////////////////////
		
					 						/*
 											 | ONRECEIVE
		 									 |
											 */
		@Override public void onReceive(Context context, Intent intent) {
			
			// cache events need no handling here
		}
	}	

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE OBJECTS
	////////////////////////////////////////////////////////////////////////////////////////////////
	private String statusText;
	private int toolbarColor;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * isNewTrackInfoHtml compares against this value, and a live stream URL equal to it gets empty
	 * metadata instead of a fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackInfoTask;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean configChangeRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * This stays -1 until onCreate fills in the default id from DisplayNames.
	 */
	int stationId = -1;
	/**
	 * Both are -1 when nothing is pending. Otherwise they hold the request code (1 ringtone, 2
	 * notification, 3 alarm) and the track index waiting for a permission answer.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	private CacheSession cacheRecord;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarTextColor = -536870913;
	private int toolbarTintColor = -536870913;

	/**
	 * serviceStarting blocks a second bindService between the bind call and onServiceConnected.
	 * Unbinding in onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * The handler is created with the activity on the UI thread, so runnables posted from task
	 * callbacks run there.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE CONSTANTS
	////////////////////////////////////////////////////////////////////////////////////////////////
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These are managed dialog ids for showDialog and removeDialog; the second one is the spinner
	 * shown while track info is fetched.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * This is kept apart from the permission request codes 1 to 3, which
	 * onRequestPermissionsResult matches.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;

	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////////////

				 						/*
	 									 | DESCRIBETRACK
	 									 |
										 */
	private String describeTrack(AudioItem track) {
		
		// if we got a valid track object
		String trackDesc = "";
		// Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; with only an
		// album "B" it gives "Song (B)". Without a title, the URL alone is used and no artist,
		// album, year or second URL is added. The result is always wrapped in the listening_to
		// string.
		if (track != null) {
		
			trackDesc = track.title;
			if (trackDesc == null || trackDesc.length() == 0) {
				
				trackDesc = track.uri;
				if (trackDesc == null || trackDesc.length() == 0) {
					trackDesc = "";
				}
				else {
					trackDesc = track.uri;
				}
			}
			else {
			
				// if it has more info
				String trackInfo = "";
					
				String strArtist = track.artist;
				String strAlbum = track.album;
				String strYear = track.year;
				
				boolean bValidArtist = (strArtist != null && strArtist.length() > 0);
				boolean bValidAlbum = (strAlbum != null && strAlbum.length() > 0) ;
				boolean bValidYear = (strYear != null && strYear.length() > 0);
			
				// if we have any extra info
				if (bValidArtist || bValidAlbum || bValidYear) {
					
					// add left paren to title
					trackInfo = trackDesc + " (";
					
					// if we have a valid artist link
					if (bValidArtist) {
						
						// add artist name
						trackInfo += strArtist;
						
						// if we have a valid album
						if (bValidAlbum) {
							
							// add album
							trackInfo +=", ";
							trackInfo += strAlbum;
						}
						
						// if we have a valid year
						if (bValidYear) {

							// add separator and year
							trackInfo += ", " + strYear;
						}
					}
					else {
					
						// if we have a valid album
						if (bValidAlbum) {
							
							// add album
							trackInfo += strAlbum;
							
							// if we have a valid year
							if (bValidYear) {

								// add separator and year
								trackInfo += ", " + strYear;
							}
						}
						else {

							// add track year
							trackInfo += strYear;
						}
					}
					
					// add right paren to title
					trackInfo += ")";
				}
				else {

					// just use track name
					trackInfo = trackDesc;
				
				}
	
				// add URL to info
				if (track.isRemote()) {

					// add leading space
					if (trackInfo.length() > 0) {
						trackInfo += " ";	
					}
					
					// Only titled tracks get the URL appended, after one space.
					trackInfo += track.uri;
				}
				
				// set track description text
				trackDesc = trackInfo;
			}
		}
		
		// return formatted string
		return getString(R.string.listening_to, trackDesc);
	}

				 						/*
	 									 | CHECKPERMISSIONANDSETRINGTONE
	 									 |
										 */
	private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
		
		// remember state
		pendingRequestType = requestCode;
		// The pending pair outlives this call. The permission result and the return from the
		// write-settings screen both read it back, and every outcome resets it to -1.
		pendingTrackIndex = trackIndex;
		
		// if permission not yet granted
		int permissionCheck = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			
			// After an earlier denial, the user first sees an explanation. Only the positive
			// button asks again, and it reuses the stored request code so the answer maps back to
			// the same ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// ask user again
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:

							// just clear pending action
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:

							// request permission again
							ActivityCompat.requestPermissions(Audio283015.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;

						default:
			
							// just clear pending action
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						// just clear pending action
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						clickListener, cancelListener);
			}
			else {

				// ask for permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {

			// set specified ringtone
			switch (requestCode) {
			// Request codes are the same numbers as the context menu group ids: 1 ringtone, 2
			// notification, 3 alarm.
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
					
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// reset pending state
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	                     			/*
	 								 | STARTPLAYLISTLOAD
	 								 |
	                                 */
    private void startPlaylistLoad(long maxAgeMillis) {
    
    	// create Intent object
    	Intent loadService = 
    		new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.LOAD",
    			      null,
    			      this,
    			      Audio283015_PlaylistManager.class);
	
		// add specific arguments
		loadService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283015_playlist.json");
		loadService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		
		// start the service
		startService(loadService);
    }
    
				 						/*
	 									 | ONTRACKINFOREADY
	 									 |
										 */
	void onTrackInfoReady(final AudioItem track, final StreamMetadata metaData) {
	
		// forget task object
		pendingTrackInfoTask = null;
		// Fetch task callbacks call this method, so the UI work is posted to uiHandler to run on
		// the UI thread.
		pendingTrackItem = null;
		
		// post processing on UI thread
		if (uiHandler != null) {
			
			Runnable showTrackInfo = new Runnable() {
				
				@Override
				public void run() {

					// close getting track info dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// prepare info to display
					if (metaData == null || metaData == StreamMetadata.empty()) {
						// A failed fetch (null) and the shared empty instance are treated alike:
						// just the track title, with no stream section.
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					else {
						String crlfStr = System.getProperty("line.separator");
						if (metaData.getSongTitle().length() > 0) {
							// Example: track title "Radio" and song "Tune" give "Radio", two line
							// separators, then "Tune".
							trackInfoTitle = track.title + crlfStr + crlfStr + metaData.getSongTitle();
						}
						else {
							trackInfoTitle = track.title;
						}							

						String status;
						// A status of 0 reads as offline; any other value reads as online.
						if (metaData.online == 0) {
							status = getString(R.string.metadata_status_offline);
						}
						else {
							status = getString(R.string.metadata_status_online);
						}
						trackInfoShoutcast = status + crlfStr +
								getString(R.string.metadata_current_listeners, 
									metaData.currentListeners, metaData.uniqueListeners) + crlfStr +
								getString(R.string.metadata_peak_listeners, 
									metaData.peakListeners) + crlfStr +
								getString(R.string.metadata_max_listeners, 
										metaData.maxListeners) + crlfStr +
								getString(R.string.metadata_bitrate, 
										metaData.bitrate);
					}
					// Artist, album and year are always cleared here, so their sections stay
					// hidden in the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = track.description;
					
					// reset scroll value
					trackInfoScrollY = 0;
					
					// show info
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the trackInfo fields, so they must be
					// set before this call.
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfoHtml(track.uri);
				}
			};
			
			uiHandler.post(showTrackInfo);
		}
	}
	
				 						/*
	 									 | SETSHUFFLEMODE
	 									 |
										 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String cue) {
		
		// if shuffling
		if (playlist != null) {
			
			// remember mode
			playlist.shuffleMode = shuffleMode;
			
			// Shuffling reorders our list in place. Switching back to SEQUENTIAL only records the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				
				playlist.shuffle();
			}
		}
		
		// update audio service object if present
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null) {
			
			// remember shuffle status
			audioServicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// if different playlist
				if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {

					// A service list with the same tracks as ours is not shuffled again. After
					// onServiceConnected the two can be the very same object, which the shuffle
					// above already reordered.
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		// update indicator icon
		updateShuffleIndicator(shuffleMode);
		
		// save into our pref file
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", shuffleMode.name());
	            // onClick toggles shuffle by reading this key back through loadShuffleMode, so it
	            // must be stored on every change.
	            editor.commit();
	        }
		}
		
		// show cue if given
		if (cue != null && cue.length() > 0) {
			
			showToast(cue);
		}
	}
	
				 						/*
	 									 | UPDATESHUFFLEINDICATOR
	 									 |
										 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		
		// get reference to icon and update it
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {

			// An active mode uses the toolbar text color; an inactive one uses the tint color from
			// applyToolbarColors.
			switch (shuffleMode) {
			
			case SEQUENTIAL:

				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				
				indicatorView.setColorFilter(toolbarTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:

				indicatorView.setColorFilter(toolbarTextColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				
				indicatorView.setColorFilter(toolbarTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
				 						/*
	 									 | UPDATEREPEATINDICATOR
	 									 |
										 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		// get reference to icon and update it
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {

			switch (repeatMode) {
			
			case OFF:

				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				indicatorView.setColorFilter(toolbarTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:

				// ONE_TRACK swaps in the repeat-one icon; every other mode uses the plain repeat
				// icon.
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				
				indicatorView.setColorFilter(toolbarTextColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:

				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(toolbarTextColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				
				indicatorView.setColorFilter(toolbarTintColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

				 						/*
	 									 | SETREPEATMODE
	 									 |
										 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String cue) {
		
		// let the audio service do this for us
		if (audioService != null) {
			// The service applies the mode to its own list. The field copy is updated too, so a
			// later savePlaylist stores the same mode.
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// update indicator icon
		updateRepeatIndicator(repeatMode);
		
		// save into our pref file
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", repeatMode.name());
	            editor.commit();
	        }
		}
		
		// show cue if given
		if (cue != null && cue.length() > 0) {
			
			showToast(cue);
		}
	}
	
				 						/*
	 									 | SHOWCONFIRMDIALOG
	 									 |
										 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
				 						/*
	 									 | UPDATEPLAYPAUSEBUTTONS
	 									 |
										 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Pause shows only while this activity's list is playing; playback of another list leaves
		// play visible. Exactly one of the two buttons is visible.
		boolean bHidePlay = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			
			if (bHidePlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {

			if (bHidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

				 						/*
	 									 | ISTRACKFILECACHED
	 									 |
										 */
	private boolean isTrackFileCached(String trackUrl) {

		// see if the cached file for this track still exists
		return audioCacheService != null && trackUrl != null && trackUrl.length() > 0 &&
				new File(audioCacheService.getItemPath(trackUrl)).exists();
	}
	
				 						/*
	 									 | ISNEWTRACKINFOHTML
	 									 |
										 */
	private boolean isNewTrackInfoHtml(String strStatusText) {
		
		// see if new HTML is present
		return (strStatusText != null &&
				!strStatusText.equals(lastBadHtml));
	}
	
				 						/*
	 									 | REQUESTWRITESETTINGSPERMISSION
	 									 |
										 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		
		// remember state
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		
		// ask user again
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:

					// just clear pending action
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:

					// open write settings screen
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen returns to onActivityResult under
					// REQUEST_CODE_WRITE_SETTINGS, which resumes the pending request.
					intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				default:
	
					// just clear pending action
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				// just clear pending action
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				clickListener, cancelListener);
	}

				 						/*
	 									 | SYNCSERVICEPLAYLIST
	 									 |
										 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		// if we have a valid audio service object and list
		if ((audioService != null) && (newPlaylist != null)) {

			// get current playlist
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {

				Playlist.prepare();

				// Both receivers assign the field before calling, so `playlist` is normally the
				// new list itself here. When the service's list already equals it, no index
				// remapping is needed; only the state copy and the hand-over below run.
				if (!audioServicePlaylist.isEqualTo(playlist)) {

					// if it is not our list, leave the service alone
					if (!audioServicePlaylist.matches(newPlaylist)) {
						// Returning here also skips setPlaylist, so a service holding an unrelated
						// list keeps it.
						return;
					}

					// if the current track is not the same
					int nCurrentTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service list's index can be -1, or the new list can hold a different item
					// at it than the one the service is actually playing. In either case the
					// playing track is looked up again in the new list.
					if ((nCurrentTrackIndex == -1) || !newPlaylist.isValidIndex(nCurrentTrackIndex) ||
							!newPlaylist.getItem(nCurrentTrackIndex).matches(audioService.getCurrentItem())) {

						// get current track from audio service
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {

							// find track in new list
							nCurrentTrackIndex = newPlaylist.indexOf(currentTrack);
							// A track that no longer matches by identity can still be found by its
							// URL. If both lookups fail, the index stays -1.
							if (nCurrentTrackIndex == -1) {

								// couldn't find it, but maybe URL has changed?
								nCurrentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else {
							nCurrentTrackIndex = -1;
						}
					}

					// switch to current track
					if (newPlaylist.isValidIndex(nCurrentTrackIndex)) {
						// isValidIndex rejects -1, so an unmatched track leaves the new list's own
						// current index as it was.
						newPlaylist.setCurrentIndex(nCurrentTrackIndex);
					}
				}

				// save playing state from the audio service
				newPlaylist.playbackState = audioService.getState();
			}

			// give audio service updated playlist
			audioService.setPlaylist(newPlaylist);
			// This is also reached when the service has no list yet; the service then adopts the
			// new one. The playbackState copied above is what savePlaybackPosition later stores
			// under "playerState".
			audioService.startIndex = 0;
		}
	}
		
				 						/*
	 									 | SHOWTOAST
	 									 |
										 */
	private void showToast(String message) {

		// if we have a cue to display
		if (message != null && message.length() > 0) {
			
			// if we havent allocated toast yet
			if (toast == null) {
				
				// The Toast is created once, lazily, and reused for every cue.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				
				// display the cue
				toast.setText(message);
				toast.show();
			}
		}
	}
	
				 						/*
	 									 | APPLYTOOLBARCOLORS
	 									 |
										 */
	private void applyToolbarColors(int colorText) {
		
		// calculate text color from the toolbar theme
		if (colorText == -1) {
			
			// new (tinted) toolbars
			int themeId = 
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			// -1 means no swatch color was supplied, so the text color is derived from the
			// toolbar_theme attribute. A theme id of 0 means none is set, and the previous text
			// color stays.
			if (themeId != 0) {
				
				toolbarTextColor =
					ThemeUtils.getTextColor
							(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
		
			// classic color calculated for us
			toolbarTextColor = colorText;
		}
		
		// Tint defaults to the text color and is replaced only when a toolbar theme exists. The
		// shuffle and repeat indicators start in tint; the other controls use the text color.
		toolbarTintColor = toolbarTextColor;

		// new (tinted) toolbars
		int themeId = 
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (themeId != 0) {
			
			toolbarTintColor =
					ThemeUtils.getSecondaryColor
							(ThemeUtils.getThemedContext(this, themeId),
									toolbarTextColor);
		}
		
		ImageView playButtonIcon = 
			(ImageView) findViewById(R.id.play);
		if (playButtonIcon != null) {
			
			playButtonIcon.setColorFilter(toolbarTextColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonIcon = 
			(ImageView) findViewById(R.id.pause);
		if (pauseButtonIcon != null) {
			
			pauseButtonIcon.setColorFilter(toolbarTextColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleText = 
				(TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			
			trackTitleText.setTextColor(toolbarTextColor);
		}

		TextView currentTimeText = 
			(TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			
			currentTimeText.setTextColor(toolbarTextColor);
		}

		ImageView prevButtonIcon = 
			(ImageView) findViewById(R.id.prev);
		if (prevButtonIcon != null) {
			
			prevButtonIcon.setColorFilter(toolbarTextColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButtonIcon = 
			(ImageView) findViewById(R.id.next);
		if (nextButtonIcon != null) {
			
			nextButtonIcon.setColorFilter(toolbarTextColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicatorIcon = 
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorIcon != null) {
			
			shuffleIndicatorIcon.setColorFilter(toolbarTintColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicatorIcon = 
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorIcon != null) {
			
			repeatIndicatorIcon.setColorFilter(toolbarTintColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = 
			(TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			
			totalTimeText.setTextColor(toolbarTextColor);
		}
	}

				 						/*
	 									 | SETASRINGTONE
	 									 |
										 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {

		// make sure external storage is present
		String state = Environment.getExternalStorageState();
		// The checks run in order: storage mounted, list present, valid index, not a live stream,
		// telephony for the ringtone type. Each failure shows its own toast and starts nothing.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			// if we have a valid list
			if (playlist != null) {
				
				// get track object
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					
					track = playlist.getItem(trackIndex);
				}
				
				if (track != null) {
					
					// validate track
					if (track.type.isLive()) {
						
						// show error message
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && 
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						
						// show error message
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {				

						// make intent object for the ringtone service
						Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						
						// populate intent object
						setRingtoneServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
								track);
						setRingtoneServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						
						// The outcome comes back as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						startService(setRingtoneServiceIntent);
					}
				}
				else {
					
					// show error message
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				
				// show error message
				Toast.makeText(this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			// show error message
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
				 						/*
	 									 | SETTOTALTIMETEXT
	 									 |
										 */
	private void setTotalTimeText(String strTime) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(strTime);
		}
	}
	
				 						/*
	 									 | PLAYTRACKAT
	 									 |
										 */
	private void playTrackAt(int index) {
		
		// select track in our playlist
		if (playlist != null) {
			// Our list's selection moves even when no service is available.
			playlist.setCurrentIndex(index);
		}

		// see if we know the selected item
		AudioItem item = null;
		PlaylistAdapter listAdapter = 
				(PlaylistAdapter) recyclerView.getAdapter();

		if (listAdapter != null) {
			// The item comes from the adapter. With no adapter item or no service, nothing happens
			// beyond the selection change.
			item = (AudioItem) listAdapter.getItem(index);
		}

		if (item != null && audioService != null) {
			
			// pass list and parameters to the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// prepare Intent object
			Intent intent = new Intent(audioService.getPlayAction(), 
					              null,						// package will be determined using class
					              this,				// context
					              audioService.getClass());	// class
			
			// put track index to be played into intent extra
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
						
			// start player service
			startService(intent);
		
			// dont need this anymore
			trackTitleView = null;

			// audioService stays set after onStop unbinds, so playing from here rebinds using the
			// same play intent.
			if (!serviceBound) {
			
				// set flag before starting service
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
			
				// When already bound, the seek bar is refreshed now; otherwise onServiceConnected
				// does it.
				updateSeekBar();
			}
		}
	}
	
				 						/*
	 									 | SETCURRENTTIMETEXT
	 									 |
										 */
	private void setCurrentTimeText(String strTime) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(strTime);
		}
	}
	
				 						/*
	 									 | ANALYTICSEVENTNAME
	 									 |
										 */
	private static String analyticsEventName() {
		
		// lowercase activity type
		String name =	"Audio";
		name = name.toLowerCase();
		
		// add suffix
		name += "_event";
		
		return name;
	}

				 						/*
	 									 | GETRINGTONETYPENAME
	 									 |
										 */
	private String getRingtoneTypeName(int ringtoneType) {
		
		String ringtoneTypeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types that setAsRingtone uses are valid.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}

				 						/*
	 									 | SETTRACKTITLE
	 									 |
										 */
	private void setTrackTitle(String strTitle) {
		
		// remember for re-creation
		statusText = strTitle;
		
		// onSaveInstanceState saves statusText, and onCreate reapplies it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(strTitle);
		}
	}

				 						/*
	 									 | EXPANDPLAYLIST
	 									 |
										 */
	private void expandPlaylist() {
		
		// The base list reaches the manager through its static setter before the service starts;
		// the intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING makes the
		// manager write the expanded list itself.
		Intent playlistService = 
			new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.EXPAND",
				      null,
				      getApplicationContext(), 
				      Audio283015_PlaylistManager.class);

		// create Playlist.PlaylistExpander object
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		
		// specify needed data
		expander.playlistId =
			"Audio283015/playlist_768836_703316_283015";
		expander.source =
			Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode =
				loadShuffleMode();
		expander.repeatMode =
				loadRepeatMode();
		expander.className =
			this.getClass().getName();	// use class name to store playing state

		// hand the base playlist to the manager
		Audio283015_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// specify argument values
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283015_track_files);
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283015_track_titles);
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283015_track_descriptions);
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283015_track_types);
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283015_playlist.json");
		playlistService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// start service
		startService(playlistService);
		
		// start progress wheel
		showRefreshAction();
	}

				 						/*
	 									 | REFRESHLIST
	 									 |
										 */
	void refreshList() {
		
		if (recyclerView != null) {
			
			// The adapter is created once; later calls only give it the new list.
			if (recyclerView.getAdapter() == null) {
				
				// initialize adapter
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
						R.layout.audio_list_row_audio283015));
			}
			else {

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// reset list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// This restores the row stored by savePlaybackPosition. That row lives in the
				// activity's own preferences, not in PREFS_NAME.
				int savedPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedPosition);
				}
			}
	
			if (refreshPending && playlist != null && audioService != null) {
				
				boolean bSamePlaylist =
						playlist.matches(audioService.getPlaylist());

				// A pending refresh starts the first track only when the service is stopped, or
				// paused on a different list. Active playback is not interrupted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !bSamePlaylist)) {
					
					// get the audio service playing the new list
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}		
	}

				 						/*
	 									 | LOADREPEATMODE
	 									 |
										 */
	private Playlist.RepeatMode loadRepeatMode() {
		
		// load repeat mode from preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			
			// valueOf never returns null, so the fallbacks below run only when no preferences
			// object was returned. A stored name that is not a RepeatMode throws
			// IllegalArgumentException.
			repeatMode = 
					Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			
			if (playlist != null) {
				
				// return current playlist object repeat mode
				repeatMode = 
						playlist.repeatMode;
			}
			else if (audioService != null) {
				
				// return audio object repeat mode
				repeatMode = 
						audioService.getRepeatMode();
			}
			else {
				
				// return default mode
				repeatMode = 
						Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

				 						/*
	 									 | LOADSHUFFLEMODE
	 									 |
										 */
	private Playlist.ShuffleMode loadShuffleMode() {
		
		// load shuffle mode from preferences
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			
			// The same rule as for repeat: the fallbacks apply only without a preferences object,
			// and an unknown stored name throws.
			shuffleMode = 
					Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			
			if (playlist != null) {
				
				// return current playlist object shuffle
				shuffleMode = 
						playlist.shuffleMode;
			}
			else if (audioService != null) {
				
				// return audio object shuffle
				shuffleMode = 
						audioService.getShuffleMode();
			}
			else {
				
				// return default mode
				shuffleMode = 
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

				 						/*
	 									 | SAVEPLAYBACKPOSITION
	 									 |
										 */
	private void savePlaybackPosition() {

		if (layoutManager != null) {
	
			int nPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, as with an empty list, so row 0 is stored
			// instead.
			if (nPosition == -1) {
				nPosition = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
		        SharedPreferences.Editor editor = settings.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", nPosition);
		            
		            // save player state
		            if (playlist != null) {
		            	// syncServicePlaylist copies playbackState from the service.
		            	editor.putString("playerState", playlist.playbackState.name());	            	
		            
		            	// save current track too
		            	editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            
		            editor.commit();
		        }
			}
		}
    }

	private boolean isPlayingPlaylist() {
		
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {

		boolean bCanWrite = true;
		
		// Settings.System.canWrite exists from API 23; earlier versions grant this access at
		// install.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			bCanWrite = Settings.System.canWrite(this);
		}
		
		return bCanWrite;
	}

	private boolean isTelephonyAvailable() {
		
		// a device without phone type is wifi only
		boolean phonePresent = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phonePresent = false;
		}
		
		return phonePresent;
	}

				 						/*
	 									 | SHOWREFRESHACTION
	 									 |
										 */
	private void showRefreshAction() {
		
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			// Before onCreateOptionsMenu has found the refresh item, the request is remembered and
			// replayed there.
			progressWhenReady = true;
		}
	}
	
				 						/*
	 									 | HIDEREFRESHACTION
	 									 |
										 */
	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		pendingTrackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	void hideRefreshAction() {
		
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		// This also cancels a remembered request, so a spinner never starts after its work has
		// finished.
		progressWhenReady = false;
	}

				 						/*
	 									 | SAVEPLAYLIST
	 									 |
										 */
	private void savePlaylist() {

		Intent saveService =
			new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.action.SAVE",
				      null,
				      this,
				      Audio283015_PlaylistManager.class);
		saveService.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283015_playlist.json");

		// hand the current playlist to the manager
		Audio283015_PlaylistManager.setCurrentPlaylist(playlist);
		// The manager saves whatever list was set statically just before, so the set must come
		// before the start.
		startService(saveService);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PROTECTED INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////////////
	
				 						/*
	 									 | ONSTART
	 									 |
										 */
	@Override protected void onStart() {

		// Each receiver is registered here and unregistered in onStop. A null field means not
		// registered, so repeated onStart calls never register twice.
		super.onStart();
				
		// load player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// if service not bound
		if (!serviceBound && !serviceStarting) {

			// set flag before starting service
			serviceStarting = true;

			// bind to service, just a reference
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
									   null,
									   this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// if we havent locally registered broadcast receiver
		if (audioServiceReceiver == null) {

			// setup intent filter to detect events we're interested in
			IntentFilter receiverFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create receiver object and register it
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
			
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		
		// if we havent locally registered broadcast receiver
		if (ringtoneReceiver == null) {

			// setup intent filter to detect events we're interested in
			IntentFilter receiverFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create receiver object and register it
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
			
				registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}

		// if we havent locally registered broadcast receiver
		if (playlistManagerReceiver == null) {

			// setup intent filter to detect events we're interested in
			IntentFilter receiverFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283015.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create receiver object and register it
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
			
				registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		
		// load seek bar
		updateSeekBar();
	}
	
				 						/*
	 									 | ONRESTOREINSTANCESTATE
	 									 |
										 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

				 						/*
	 									 | ONACTIVITYRESULT
	 									 |
										 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// if returning from the write settings screen
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {

			// With write access granted, the storage permission step runs next and may still ask
			// the user.
			if (canWriteSettings()) {

				// continue pending action
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
				}
			}
			else {

				// just clear pending action
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

				 						/*
	 									 | ONCREATEDIALOG
	 									 |
										 */
	@Override protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog;
		
		switch (dialogId) {
		
		case DIALOG_GETTING_TRACK_INFO:
		    ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {

					// Cancelling the spinner stops the fetch and removes the dialog, so the next
					// showDialog builds a fresh one.
					if (pendingTrackInfoTask != null) {
					
						pendingTrackInfoTask.cancel(true);
						pendingTrackInfoTask = null;
						pendingTrackItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
			
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					showingTrackInfo = false;					
				}
			})
			.create();

			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
	
		return dialog;
	}
	
				 						/*
	 									 | ONCREATEOPTIONSMENU
	 									 |
										 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {

		// inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// set share menu item icon and action behavior
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// if we need refresh action
        if (needRefreshAction) {

    		// get reference to menu item
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		// This replays a spinner that was requested before the menu item existed.
    		if (progressWhenReady) {
    	
    			showRefreshAction();
    		}
		}
		else {
			
			// remove menu items
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

				 						/*
	 									 | ONCLICK
	 									 |
										 */
	@Override public void onClick(View view) {

		if (view != null) {

			// find out which button has been clicked
			int buttonId = view.getId();

			if (buttonId == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// prepare Intent object
					Intent intent = new Intent(audioService.getPlayAction(), 
							              null,						// package will be determined using class
							              this,				// context
							              audioService.getClass());	// class
					// Play starts at this list's current index, or at index 0 when there is no
					// list.
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(intent);

					// for analytics
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (buttonId == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (buttonId == R.id.prev) {

				// Prev and next steer the service only when it plays this list; otherwise they
				// just move the selection in our copy.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {

					// just move selection in our list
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
			else if (buttonId == R.id.next) {

				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {

					// just move selection in our list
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
			else if (buttonId == R.id.indicator_shuffle) {

				// toggle shuffle mode
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// The toggle reads the stored mode rather than the list field, so it follows
					// what setShuffleMode saved.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat) {

				// cycle repeat mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

				 						/*
	 									 | ONCONTEXTITEMSELECTED
	 									 |
										 */
	@Override public boolean onContextItemSelected(MenuItem item) {

		boolean handled;

		int itemId =
				item.getItemId();
		// The item id carries the track index from onCreateItemContextMenu, and the group id selects the
		// action.
		if (itemId != -1) {

			// get context menu group
			switch (item.getGroupId()) {

			case 1:

				// set as ringtone
				if (ringtoneEnabled) {
					
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemId);
						// With write-settings access, this break skips the request below;
						// otherwise the user is sent to grant access first.
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;

			case 2:

				// set as notification sound
				if (notificationSoundEnabled) {
					
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;

			case 3:

				// set as alarm sound
				if (alarmSoundEnabled) {
					
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;

			case 4:
			{
				// share track
				if (shareEnabled) {
					
					Intent intent = null;
					if (playlist != null) {
						
						// The index came from onCreateItemContextMenu, which only adds entries for valid
						// indexes.
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							
							String strDescription = 
								describeTrack(shareItem);
							
							if (strDescription.length() == 0) {
								strDescription = 
									getString(R.string.listening_to, DisplayNames.getName(this, stationId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
					        intent.putExtra(android.content.Intent.EXTRA_TEXT, strDescription);
						}
						else {
							
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						
						Toast.makeText(this, 
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						
						startActivity(intent);
					}
				}
				break;
			}

			case 6:
			{
				// show track info
				if (playlist != null) {
					
					AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						
						infoItem.type.isLive();
						// Only the item is stored here; onPrepareDialog starts the fetch when the
						// spinner appears.
						pendingTrackItem = infoItem;
						
						// show progress spinner, info is fetched when it is prepared
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11:
			{
				// download to cache and play
				if (playlist != null) {
					
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
						
						// Without a bound cache service, the same download is requested through an
						// intent to AudioCacheService.
						if (audioCacheService != null) {
		
							audioCacheService.download(cacheItem.uri, 
									false,
									true);			// play, and add to playlist
						}
						else {
				
							// prepare Intent object
							Intent buttonIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", 
									null,					// package will be determined using class
									getApplicationContext(),// context
									AudioCacheService.class);			// class
							buttonIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									cacheItem.uri);
							buttonIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
									true);			// play, and add to playlist
							startService(buttonIntent);
						}
						
						// for analytics
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
			{
				// download to cache without playing
				if (playlist != null) {
					
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
						
						if (audioCacheService != null) {
		
							audioCacheService.download(cacheItem.uri, 
									false,
									false);			// dont play
						}
						else {
				
							// prepare Intent object
							Intent buttonIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", 
									null,					// package will be determined using class
									getApplicationContext(), 	// context
									AudioCacheService.class);			// class
							buttonIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									cacheItem.uri);
							buttonIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
									false);			// dont play
							startService(buttonIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// cancel cache download
				if (playlist != null && audioCacheService != null) {

					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			}
					
			case 14:
			case 15:

				// play track
				playTrackAt(itemId);
			
				// for analytics
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:

				// pause current track
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					
					// Pause and stop apply only when the chosen row is the service's current track
					// in this list.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					// send pause message
					startService(new Intent(audioService.getPauseAction(), 
							null,						// package will be determined using class
							this,				// context
							audioService.getClass()));	// class
				}
				break;

			case 17:

				// stop current track
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					// send stop message
					startService(new Intent(audioService.getStopAction(), 
							null,						// package will be determined using class
							this,				// context
							audioService.getClass()));	// class
				}
				break;

			case 18:

				// restart playback from the beginning
				if (audioService != null && playlist != null) {
					
					boolean bApply = false;
					
					// if playing this item
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						
						// restart track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Restarting the playing track also seeks the service. For other tracks,
						// only the stored cache position is reset, and nothing changes without a
						// cache service.
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						
						bApply = true;
					}
					else if (audioCacheService != null) {
						
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);					
						bApply = true;
					}
					
					if (bApply) {

						// update track list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
			{
				// remove from cache
				if (playlist != null) {
					
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						
						if (audioCacheService != null) {
							
							audioCacheService.deleteItem(cacheItem.uri);
						}
						else {
					
							// prepare Intent object
							Intent buttonIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", 
									null,					// package will be determined using class
									getApplicationContext(), 	// context
									AudioCacheService.class);			// class
							buttonIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									cacheItem.uri);
							startService(buttonIntent);
						}
					}
				}
				break;
			}

			default:
				
				// Unknown groups return super's answer directly, bypassing handled = true.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {

			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

				 						/*
	 									 | ONCREATE
	 									 |
										 */
	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// set toolbar title
		setToolbarTitle(R.string.Audio283015_activity_title);

		// initialize playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			// If inflation yields nothing, the stub is hidden, and the control lookups below find
			// no views.
			if (stub.inflate() == null) {
			
				// hide it
				stub.setVisibility(View.GONE);
			}
		}
		
		// set onClickListeners for playback controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
	
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
			
		// set up recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = DisplayNames.getDefaultId(this);		
		}
		
		// initialize hold over
		boolean trackInfoOpen = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog both count as open; the playlist load below
			// then uses a maximum age of 0.
			trackInfoOpen = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {	
				setTrackTitle(statusText);
			}
			progressWhenReady = 
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
		refreshPending = false;
		
		// if playlist loading service is running
		if (Audio283015_PlaylistManager.isLoadingOrExpanding(this)) {
		
			// if tracks are expandable
			if (savedInstanceState == null) {
				
				// A manager still running is left to finish, and its broadcast reaches the
				// receiver registered in onStart. Expandability is recomputed only without saved
				// state, since otherwise it was restored above.
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio283015_track_types,
								R.array.Audio283015_track_files);

				// need refresh button if expandable
				needRefreshAction = playlistExpandable;
			}
			
			// if refreshing
			if (Audio283015_PlaylistManager.isExpanding(this)) {
			
				// show progress wheel
				showRefreshAction();
			}
		}
		else {
			
			// if tracks are expandable
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio283015_track_types,
							R.array.Audio283015_track_files);
			if (playlistExpandable) {
				
				// Expandable lists arrive from the manager asynchronously; fixed lists are built
				// synchronously in the branch below.
				needRefreshAction = true;
				
				// load saved list, or load immediately while track info is open
				startPlaylistLoad((!showingTrackInfo && !trackInfoOpen) ? 
						86400000L : 				// 24 hours
						0L);						// immediately
			}
			else {
				
				// create Playlist.PlaylistExpander object
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				
				// specify needed data
				expander.playlistId =
					"Audio283015/playlist_768836_703316_283015";
				
				// add the tracks
				Playlist.PlaylistExpander trackExpander =
					expander.fromResources(this, 
							R.array.Audio283015_track_files,
							R.array.Audio283015_track_titles,
							R.array.Audio283015_track_descriptions,
							R.array.Audio283015_track_types);
				trackExpander.source =
					Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode =
					loadShuffleMode();
				trackExpander.repeatMode =
					loadRepeatMode();
				trackExpander.className =
					this.getClass().getName();
				
				// create the list
				playlist = trackExpander.build();
				
				// copy list data into the activity display
				refreshList();
			}
		}
		
		// set stream to use
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // layout ads
    	LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdManager.attach(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// we need to calculate dynamically after the activity has loaded
		applyToolbarColors(-1);
	}

				 						/*
	 									 | ONSAVEINSTANCESTATE
	 									 |
										 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so that, after recreation, onPrepareDialog can restart the
		// fetch for the restored spinner.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll position is read only while the info dialog shows; otherwise the last
				// stored value is restored.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

				 						/*
	 									 | ONSTOP
	 									 |
										 */
	@Override protected void onStop() {

		// While the manager is expanding it is left alone, since it saves the expanded list
		// itself; otherwise the current list is written out below.
		super.onStop();

		// if we retrieved an expandable track list
		if (playlistExpandable) {
		
			// if not expanding
			if (!Audio283015_PlaylistManager.isExpanding(this)) {
	
				// remember data
				savePlaylist();
			}
		}
		
		// cancel cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// forget service, saving is now handled by it
		if (serviceBound) {
	        // Both flags are cleared so that the next onStart binds again.
	        unbindService(playerConnection);
	        serviceBound = false;
	        serviceStarting = false;
		}
		
		// if we previously locally registered broadcast receiver
		if (audioServiceReceiver != null) {

			// unregister locally registered receiver
			unregisterReceiver(audioServiceReceiver);
			
			// forget receiver (will be recreated as appropriate)
			audioServiceReceiver = null;
		}

		// if we previously locally registered broadcast receiver
		if (ringtoneReceiver != null) {

			// unregister locally registered receiver
			unregisterReceiver(ringtoneReceiver);
			
			// forget receiver (will be recreated as appropriate)
			ringtoneReceiver = null;
		}

		// if we previously locally registered broadcast receiver
		if (playlistManagerReceiver != null) {

			// unregister locally registered receiver
			unregisterReceiver(playlistManagerReceiver);
			
			// forget receiver (will be recreated as appropriate)
			playlistManagerReceiver = null;
		}
		
		// reset views
		trackTitleView = null;
		// The next lookups fetch these views again: updateSeekBar finds the seek bar and
		// setTrackTitle finds the title view.
		seekBar = null;

		hideRefreshAction();
	}

				 						/*
	 									 | ONDESTROY
	 									 |
										 */
	@Override protected void onDestroy() {
		
		super.onDestroy();
		
		// if getting track info
		if (pendingTrackInfoTask != null) {
			
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackItem = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		// onStop already unbound the service; the reference is kept until here.
		audioService = null;
	}

				 						/*
	 									 | ONUSERLEAVEHINT
	 									 |
										 */
	@Override protected void onUserLeaveHint() {
	}

				 						/*
	 									 | ONRETAINCUSTOMNONCONFIGURATIONINSTANCE
	 									 |
										 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
        
        // remember it
        configChangeRetained = true;

		// tell super to retain non configuration instance
        return super.onRetainCustomNonConfigurationInstance();
	}
	
				 						/*
	 									 | ONRESTART
	 									 |
										 */
	@Override protected void onRestart() {
		super.onRestart();
		
		// if expandable
		if (playlistExpandable) {
			
			// update counter values
			AdManager.refresh();

			// get playlist status
			PlaylistStatus status = Audio283015_PlaylistManager.readStatus(this);
			
			// EXPANDED lists are expanded again. SAVED lists are reloaded if they are no older
			// than 86400000 ms, the same 24 hours used in onCreate.
			if (status == PlaylistStatus.EXPANDED) {
				
				// refresh list
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				
				// reload saved list if it is recent enough
				startPlaylistLoad(86400000L);
			}
		}
	}

				 						/*
	 									 | ONRESUME
	 									 |
										 */
	@Override
	protected void onResume() {

		super.onResume();
	}

				 						/*
	 									 | ONPAUSE
	 									 |
										 */
	@Override
	protected void onPause() {

		super.onPause();

		// The first visible row is stored each time the activity leaves the foreground, for
		// refreshList to scroll back to.
		savePlaybackPosition();
		
		configChangeRetained = false;
	}

				 						/*
	 									 | ONBACKPRESSED
	 									 |
										 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

				 						/*
	 									 | ONPREPAREDIALOG
	 									 |
										 */
	@Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
				    
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == DIALOG_TRACK_INFO) {

			// Each section's heading, rule and text are shown only when its field is non-empty.
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					// show hidden views
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);			
						textView.setVisibility(View.VISIBLE);			
					}
				}
				else {
					
					// hide heading and text views
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);			
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					
					// show hidden views
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);			
						textView.setVisibility(View.VISIBLE);			
					}
				}
				else {
					
					// hide heading and text views
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);			
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					
					// show hidden views
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);			
						textView.setVisibility(View.VISIBLE);			
					}
				}
				else {
					
					// hide heading and text views
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);			
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					
					// show hidden views
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);			
						textView.setVisibility(View.VISIBLE);			
					}
				}
				else {
					
					// hide heading and text views
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);			
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					// show hidden views
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);			
						textView.setVisibility(View.VISIBLE);			
						
						// scroll to old position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after this call returns and the new
							// text is in place.
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					
					// hide heading and text views
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);			
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			
			// if we need this
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				
				// Live streams get a metadata fetch unless their URL equals lastBadHtml, in which
				// case empty metadata is shown instead.
				if (item.type.isLive()) {
				
					// make sure its not HTML
					if (isNewTrackInfoHtml(item.uri)) {

						pendingTrackItem = item;
		
						// get metadata
						MetadataFetchTask.Listener listener = new Audio283015MetadataListener(this, item);
						
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						
						pendingTrackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else {
						
						// show empty stream metadata
						onTrackInfoReady(item, StreamMetadata.empty());
					}
				}
				else {
					
					//
					// it is not a live stream, so we can just use the normal method
					//
					pendingTrackItem = item;

					TrackInfoListener listener = new Audio283015TrackInfoListener(this, item);
					
					// Asset tracks are read from the app's assets; all other tracks go through
					// RemoteInfoTask.
					if (item.isAsset()) {
						
						// use asset metadata task
						AssetTrackInfoTask fetchTask = new AssetTrackInfoTask(listener);
						
						pendingTrackInfoTask = fetchTask;
						
						// send the file to open
						try {
							
							// get file info
							String name = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "F" and url "t.mp3" open "F/t.mp3"; a null or empty
							// folder opens the URL as it is.
							if (folder != null && !"".equals(folder)) {
								
								name = folder + "/" + name;
							}
							fetchTask.execute(getAssets().openFd(name));
						}
						catch (IOException e) {
							e.printStackTrace();
							
							// forget state
							pendingTrackInfoTask = null;
							pendingTrackItem = null;
							
							// A failure still closes the spinner and shows the item's own title and
							// description, posted just like the callback path.
							if (uiHandler != null) {
								
								uiHandler.post(new Audio283015BasicTrackInfoRunnable(this, item));
							}

						}
					}
					else {
						
						RemoteInfoTask fetchTask = new RemoteInfoTask(listener);
						
						pendingTrackInfoTask = fetchTask;
						
						fetchTask.execute(item.uri);
					}
				}
			}
			else {
				
				// With no pending item there is nothing to fetch, and the spinner is removed after
				// this call returns.
				if (uiHandler != null) {
					
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {

							// reset progress wheel
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

				 						/*
	 									 | ONPREPAREOPTIONSMENU
	 									 |
										 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		
		// set shuffle mode menu item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				
				// get current shuffle mode
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Only SEQUENTIAL checks the off entry; every other mode checks the on entry.
				MenuItem currentItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		
		// set repeat mode menu item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				
				// get current repeat mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				int nMode = R.id.repeat_mode_off;
				switch (repeatMode) {
				
				case OFF:
					nMode = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					nMode = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					nMode = R.id.repeat_mode_all;
					break;

				default:
					nMode = R.id.repeat_mode_off;
					break;
				}
				MenuItem currentItem = subMenu.findItem(nMode);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

				 						/*
	 									 | ONOPTIONSITEMSELECTED
	 									 |
										 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
	    // handle item selection
	    switch (item.getItemId()) {

		case R.id.refresh:
			
			// reexpand list
			savePlaybackPosition();
			// The list position is saved before re-expanding so that refreshList can scroll back
			// to it.
			expandPlaylist();

			// for analytics
			analyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:

			// set shuffle mode
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:

			// set shuffle mode
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			
			// if valid playlist
			if (playlist != null) {
				
				// set repeat mode
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			
			// if valid playlist
			if (playlist != null) {
				
				// set repeat mode
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			
			// if valid playlist
			if (playlist != null) {
				
				// set repeat mode
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;
			
		case R.id.stop:

			// stop playback, if any
			if (audioService != null) {
				
				// prepare Intent object
				Intent intent = new Intent(audioService.getStopAction(), 
						              null,						// package will be determined using class
						              this,				// context
						              audioService.getClass());	// class
				
				// start player service
				startService(intent);
			}

			handled = true;
			break;
			
        case R.id.goto_current_track:
        	
        	Toast.makeText(this, 
        			R.string.no_current_track, 
        			Toast.LENGTH_LONG).show();
        	
        	handled = true;
        	break;
        	
		case R.id.share:
		{
			String strDescription = "";
			
			// get description of current track, if any
			if (audioService != null && audioService.isPrepared()) {
				
				// While the service is active, its now-playing text is shared, skipping the
				// no-track placeholder, followed by a shareable URL.
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) &&
						(trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track))) {
					
					strDescription = 
						getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					
					// add leading space
					if (strDescription.length() > 0) {
						strDescription += " ";	
					}
					
					strDescription += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				
				// get description of selected track
				AudioItem selectedItem = playlist.getCurrentItem();
				strDescription = 
					describeTrack(selectedItem);
			}
				
			// if nothing to share
			if (strDescription.length() == 0) {
				// When there is nothing to share, the station name from DisplayNames is used.
				strDescription = 
					getString(R.string.listening_to, DisplayNames.getName(this, stationId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, strDescription);
	        startActivity(intent);
			
			handled = true;
			break;
		}

		default:
			break;
	    }
	    
	    // if not handled
	    if (!handled) {
	    	
	    	// call default processing
	    	handled =
	    		super.onOptionsItemSelected(item);
	    }
	    
	    return handled;
	}

				 						/*
	 									 | ONREQUESTPERMISSIONSRESULT
	 									 |
										 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1 to 3 come from checkPermissionAndSetRingtone. A denial only clears the pending
		// request below.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// reset pending state
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

				 						/*
	 									 | ONTOOLBARSWATCHREADY
	 									 |
										 */
	@Override protected void onToolbarSwatchReady(int colorBackground, int colorText) {

		// -1 means no background color, so the controls keep theirs.
		if (colorBackground != -1) {

			// color music controls like the toolbar
			toolbarColor = colorBackground;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorText);
	}

				 						/*
	 									 | ISPARENTREACHABLE
	 									 |
										 */
	@Override protected boolean isParentReachable() {

		boolean isReachable =
				parentResolver.isReachable(this, "material");
		
		return isReachable;
	}

				 						/*
	 									 | ISTOOLBARENABLED
	 									 |
										 */
	@Override protected boolean isToolbarEnabled() {

		return true;
	}

				 						/*
	 									 | GETPARENTCLASSNAMESARRAY
	 									 |
										 */
	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
				 						/*
	 									 | ISDETAILACTIVITY
	 									 |
										 */
	@Override protected boolean isDetailActivity() {

		return false;
	}
	
				 						/*
	 									 | GETACTIVITYTITLEFORANALYTICS
	 									 |
										 */
	@Override protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio283015_activity_title);
	}
	
				 						/*
	 									 | GETACTIVITYTYPEFORANALYTICS
	 									 |
										 */
	@Override protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}

				 						/*
	 									 | GETHANDLECUSTOMWINDOWCOLOR
	 									 |
										 */
	@Override protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override protected void setContentView() {
		
        setContentView(R.layout.audio_main);
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////////////

	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // We've bound to the player service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceStarting stays true until onStop resets it, which keeps onStart from binding
            // again while this connection lives.
            serviceBound = true;
            
            updateSeekBar();
            
            // set initial button state
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
    			// start blinking timer display
    			if (titleBlinker != null) {

    				titleBlinker.start();	
    			}						
            }

            // see if the attached service is playing this exact playlist
    		if (playlist != null && audioService != null) {
    				
				// get current playlist
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one is given ours. One holding the same list
				// is kept, and the activity adopts its object so both share one instance.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					
					// if it is our current list
    				if (playlist.matches(audioServicePlaylist)) {

	    				playlist = 
    					audioServicePlaylist;

    	    			// copy list data into the activity display
	    				audioService.startIndex = 0;
    	    			audioService.setAutoPlay(false);
    	    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	    			if (adapter != null) {
    	    				adapter.setPlaylist(audioServicePlaylist);
	    				}
	    			}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				if (refreshPending) {
					
					playTrackAt(0);
					refreshPending = false;
				}
    		}
    		
    		// get and set shuffle value
    		updateShuffleIndicator(loadShuffleMode());
    		updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	
            // Only the bound flag drops; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The cache service switches to this activity's own state file on every connection.
            cacheServiceBound = true;
            
            // read saved state
            audioCacheService.switchCache("Audio283015_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	
            cacheServiceBound = false;
            cacheRecord = null;
        }
    };
    
	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE INTERFACE
	////////////////////////////////////////////////////////////////////////////////////////////////

    private BlinkController titleBlinker = 
			new BlinkController(new Runnable() {
		
				@Override
				public void run() {
				
					if (currentTimeView != null) { 
						
						// invert current visibility
						if (blinkVisible) {
						
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else {
							
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						
						// Each tick flips the time text between visible and invisible; without the
						// view, the phase stays where it was.
						blinkVisible =
								!blinkVisible;
					}
				}
			});

	/// slider wiring
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
		
			if (audioService != null) {
				
				if (seekBar != null) {
					
					int nCurrentTime = audioService.getPosition();
					// -1 means no position is known yet, and the label then reads 0:00.
					if (nCurrentTime != -1) {

						seekBar.setProgress(nCurrentTime);
						setCurrentTimeText(TimeFormatter.format(nCurrentTime));
					}
					else {
						seekBar.setProgress(nCurrentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						// The updater reschedules itself every 1000 ms only while playing, so
						// pausing or stopping ends the loop.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
					 						/*
	 										 | UPDATESEEKBAR
	 										 |
											 */
	private void updateSeekBar() {
	
		// get reference to slider
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call, since onStop clears the reference.
		if (seekBar != null) {

			// if we are playing this playlist
			if ((audioService != null) && 
					isPlayingPlaylist()) {
				
				// update state
				seekBar.setEnabled(true);
				
				// if player is in playing state
				if (audioService.isPrepared()) {
					
					// initialize seekbar
					seekBar.setMax(audioService.getDuration());
		
					// The title is taken from the service only when no title view is cached, as
					// after onStop or playTrackAt cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// initalize timer display bar
					int nTime = 
							audioService.getPosition();
					if (nTime != -1) {
		
						seekBar.setProgress(nTime);
						setCurrentTimeText(TimeFormatter.format(nTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int nTotalTime = 
							audioService.getDuration();
					// A total of -1 shows 0:00.
					if (nTotalTime != -1) {
		
						setTotalTimeText(TimeFormatter.format(nTotalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
	
					// if music is playing (vs. stopped, paused, suspended or whatever)
					if (audioService.isPlaying()) {
						
						// start receiving progress updates
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
	
					// The bar stays enabled but at zero when the service holds this list without
					// being active.
					seekBar.setProgress(0);
				}
				
				// wire up listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {		
						// Only user drags seek; the setProgress calls from broadcasts arrive with
						// fromUser false. The label follows the drag even when this list is not
						// playing.
						if (fromUser) {
							if (audioService != null) {
								
								// notify audio service only if current list
								if (isPlayingPlaylist()) {
									
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				
				// and update playing button
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {

				// inactive, will activate with first play

				// update state
				seekBar.setEnabled(false);
			}
		}
	}

				 						/*
	 									 | ONITEMCLICK
	 									 |
										 */
	@Override
	public void onItemClick(int index) {

		// if valid index
		if (index >= 0) {
					
			// play track at this index
			playTrackAt(index);
		
			// for analytics
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

				 						/*
	 									 | ONITEMCONTEXTMENU
	 									 |
										 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {

		// Group ids added here must match the cases in onContextItemSelected, and the item id
		// carries the track index.
		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			
			AudioItem selectedItem = 
					playlist.getItem(itemId);
			if (selectedItem != null) {
			
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// check for phone support
			if (ringtoneEnabled && isTelephonyAvailable()) {

				// The ringtone entry needs telephony, the same check setAsRingtone makes.
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled) {
				
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled) {
				
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
