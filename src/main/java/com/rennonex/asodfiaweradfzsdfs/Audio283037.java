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

/**
 * Serves as its own list click listener, context menu listener and button click listener, so row
 * taps, long presses and control buttons all end up in this instance.
 */
public class Audio283037 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Keys in the activity's private preferences from getPreferences: savePlaybackState writes all
	 * three, and refreshList reads LISTINDEX back to scroll the list.
	 */
	private static final String LISTINDEX = "listIndex";
	private static final String PLAYERSTATE = "playerState";
	private static final String CURRENTTRACK = "currentTrack";

	/**
	 * Save request types double as permission request codes, so onRequestPermissionsResult can
	 * tell the three sound kinds apart from the code alone; REQUEST_WRITE_SETTINGS is the activity
	 * result code of the system write-settings screen and sits apart from 1 to 3.
	 */
	private static final int REQUEST_SAVE_AS_RINGTONE = 1;
	private static final int REQUEST_SAVE_AS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SAVE_AS_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Named preferences file used by getShuffleMode, saveShuffleMode, getRepeatMode and
	 * saveRepeatMode; modes are stored by enum name and read back with valueOf, so a stored name
	 * that is not a constant of the enum makes valueOf throw.
	 */
	private static final String PREFERENCES_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * True when the track resources can be expanded by the playlist manager; then the list is
	 * loaded or expanded through the manager, saved in onStop and refreshed in onRestart. Kept
	 * across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	private static boolean defaultFlag = true;

	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean cacheServiceBound;
	/**
	 * When true, the next connection to the service or the next refreshList starts track 0, and
	 * the flag is cleared right after so one request starts playback once. onCreate sets it false.
	 */
	private boolean playOnConnect;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean activityRetained;

	/**
	 * -1 until onCreate fetches the default display name id; the share paths format that name into
	 * the listening_to text when no track description is available.
	 */
	int defaultNameId = -1;

	protected LinearLayoutManager layoutManager;
	/**
	 * A pending save request across permission dialogs: the save type and the playlist position it
	 * applies to. -1 in both means nothing is pending, and each path that ends a request, granted
	 * or not, puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestItem = -1;
	private AudioServiceReceiver audioServiceReceiver;

	private MenuItem refreshItem;

	/**
	 * Set when showRefreshAction runs before the options menu has supplied refreshItem;
	 * onCreateOptionsMenu then starts the spinner itself. Kept across recreation so an expansion
	 * still in progress shows its spinner again.
	 */
	private boolean startProgressWhenActionReady;

	protected RecyclerView recyclerView;

	private TextView title;

	private CacheSession cacheTask;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Whether the refresh item stays in the options menu; when false onCreateOptionsMenu removes
	 * it and refreshItem stays null, so showRefreshAction only records the deferred flag.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;

	/**
	 * Phase of the paused-time blink; each blinker run applies it and then flips it.
	 */
	private boolean blinkVisible;

	/**
	 * Created with the activity on its thread, so runnables posted from track info results run on
	 * the UI thread where dialogs may be shown.
	 */
	private final Handler handler  = new Handler();

	/**
	 * Last text passed to setTrackTitle, recorded even when the title view was not found. It is
	 * saved so onCreate can restore the title, and the Stopped and now-playing paths compare it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * One toast reused by showToast, so quick taps on the mode indicators replace the shown
	 * message rather than queueing several toasts.
	 */
	private Toast statusToast = null;

	private TextView totalTimeView;

	private TextView currentTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;
	/**
	 * Tints for the control icons and labels; applyToolbarColors replaces both in onCreate and
	 * again when the toolbar swatch is ready, and inactiveColor is derived from activeColor there.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * True while the track info dialog (id 2) is up; cleared by its OK button or by cancelling it.
	 * A saved true makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Separate from audioService, which onServiceDisconnected and onStop leave in place; this flag
	 * says whether unbindService is still owed.
	 */
	private boolean audioServiceBound = false;

	/**
	 * Set as soon as a bind is requested and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean serviceStarting = false;

	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it from the
	 * live scroll view, and onPrepareDialog scrolls back to it after layout. New info resets it to
	 * 0.
	 */
	int trackInfoScrollY;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Feature switches: the first four decide which context menu entries are added and acted on,
	 * and showShareAction decides whether the share item is pinned to the toolbar or removed from
	 * the menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * The item whose info lookup is pending behind progress dialog 3. It is saved as a Parcelable
	 * so that, after recreation, onPrepareDialog for dialog 3 can start the lookup again; it is
	 * cleared when a result is shown, on cancel and in onDestroy.
	 */
	AudioItem gettingTrackInfoItem;
	private CacheSyncTask syncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Display rotation read in onCreate; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * URL compared by isNewBadHtml: when a live item's URL equals it, onPrepareDialog skips the
	 * metadata fetch and shows the dialog with empty metadata. Volatile so a write from another
	 * thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Running lookup behind dialog 3, cancelled by that dialog's cancel listener and in onDestroy;
	 * the strings that follow are the text shown in dialog 2 and are saved and restored with the
	 * instance state.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;

	/**
	 * Connection for the audio service; bound from onStart, or from playTrack when no binding
	 * exists, and unbound in onStop.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {

			Playlist servicePlaylist;
			PlaylistAdapter adapter;

			// The service object is taken from the binder's reference, which relies on the service
			// running in this process and returning a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			// Controls are refreshed before the playlist hand-over below, from whatever list the
			// service holds at connect time.
			updateSeekBar();

			// A service already paused when the activity binds starts the time label blinking, as
			// a Paused broadcast would.
			if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( progressBlinker != null ) {
					progressBlinker.start();
				}
			}

			// When the activity has no list yet, nothing is handed over here; the playlist
			// manager's LOADED or EXPANDED broadcast does it later.
			if ( playlist != null && audioService != null ) {
				servicePlaylist = audioService.getPlaylist();
				// Three cases: the service has a non-empty list matching this one, and the
				// activity adopts the service's object so its current index and state carry over;
				// it has a non-empty list that does not match, and both are left alone so the
				// other playback continues; or it has none or an empty one, and this list is
				// handed over.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					// Adopt the service's copy of this playlist.
					if ( playlist.matches(servicePlaylist) ) {
						playlist = servicePlaylist;
						// Every hand-over in this class sets startIndex to 0 and turns auto-play
						// off right after setPlaylist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A queued request to play track 0 is honoured once the list is in place, then
				// cleared.
				if ( playOnConnect ) {
					playTrack(0);
					playOnConnect = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Only the bound flag is reset; audioService keeps pointing at the old object until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it loads the cache data file, and on disconnect
	 * the cache session is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio283037_cache.dat");
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is found lazily by setCurrentTimeText, so blinks before the first
			// time update do nothing. Each run applies the current phase and flips it, so
			// successive runs alternate visible and invisible.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service every 1000 ms while it is playing: each run sets the seek bar and current
	 * time and reposts itself only if isPlaying is still true, so once playback pauses or stops
	 * the loop ends and updateSeekBar must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;

			if ( audioService != null ) {
				if ( seekBar != null ) {
					position = audioService.getPosition();
					// -1 from getPosition means no position is known; the label then shows 0:00.
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles the playlist manager's results while the activity is started; it is registered in
	 * onStart and unregistered in onStop, so results sent while stopped are not received here and
	 * onRestart asks the manager again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Playlist newPlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			String str;
			PlaylistStatus playlistStatus;
			boolean playlistChanged;

			// playlistChanged decides, before the old list is replaced, whether the service may
			// take the new one: it stays true only when the service exists and either holds no
			// list or holds one matching the activity's old list. Example: the service plays
			// another screen's list, so the flag is false and that playback is left alone.
			if ( "com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )  {

				playlistChanged = true;

				if ( audioService == null
						  || (audioService.getPlaylist() != null
						  && ! audioService.getPlaylist().matches(playlist)) )  {
					playlistChanged = false;
				}

				// Modes come from the preferences file, not from the loaded list, so the user's
				// latest choice overrides whatever the saved list carried.
				repeatMode = getRepeatMode();

				shuffleMode = getShuffleMode();

				newPlaylist = Audio283037_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null ) {

					playlist = newPlaylist;

					// Restore the repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adjustCurrentPlaylist runs before refreshList so the list is drawn with the
					// service's current track selected; savePlaylist then writes the list with the
					// restored modes back through the manager.
					adjustCurrentPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					// The flag can only be true when audioService was non-null above, so this call
					// needs no further check.
					if ( playlistChanged ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service playing this list starts the time label blinking once the
					// new list is in place.
					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( progressBlinker != null ) {
								progressBlinker.start();
							}
						}
					}

				}

			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No existing playlist. Create a new playlist from resources.
				expandPlaylist();
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				// Same hand-over rule as PLAYLIST_LOADED, but without savePlaylist, since
				// expandPlaylist asked the manager to save after expanding.
				playlistChanged = true;

				if ( audioService == null
					|| (audioService.getPlaylist() != null
					&& ! audioService.getPlaylist().matches(playlist)) ) {
					playlistChanged = false;
				}

				repeatMode = getRepeatMode();

				shuffleMode = getShuffleMode();

				newPlaylist = Audio283037_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null ) {

					playlist = newPlaylist;

					// Restore the current shuffle and repeat modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adjustCurrentPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if ( playlistChanged ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Runs even when the manager had no current list, so the spinner started by
				// expandPlaylist stops on every expansion result.
				hideRefreshAction();
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The STATUS extra must be a PlaylistStatus name, since valueOf throws on any
				// other string; only ERROR_EXPANDING needs handling here, to stop the refresh
				// spinner.
				str = intent.
						  getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if ( str != null ) {
					playlistStatus = PlaylistStatus.valueOf(str);

					switch (playlistStatus) {

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;

					}
				}
			}

		}

	}

	/**
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, final Intent intent ) {
		}
	}

	/**
	 * Receives playback broadcasts from the audio service while this
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, final Intent intent ) {

			String action = intent.getAction();
			int position;
			String str;
			RecyclerView.Adapter adapter;

			// The audio service is shared between screens, so broadcasts are ignored unless the
			// service's list matches this activity's; otherwise another screen's playback would
			// drive these controls.
			if ( ! isPlayingCurrentPlaylist() ) {
				return;
			}

			if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action) ) {
				str = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
				intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
				// unknown one.
				switch ( AudioService.PlaybackState.valueOf(str) ) {

					// A new track is being prepared: the title is taken from the service, the
					// pause button is shown, blinking stops with the label left visible, and the
					// bar and label go back to zero.
					case Preparing:
							if ( audioService != null ) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ( progressBlinker != null && currentTimeView != null ) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ( seekBar != null ) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

					case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ( progressBlinker != null && currentTimeView != null ) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

					case Paused:
							updatePlayPauseButtons(false);
							if ( progressBlinker != null ) {
								progressBlinker.start();
							}
							break;

					// onStop clears seekBar, so it is looked up again before being reset.
					case Stopped:
							if ( seekBar == null ) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if ( seekBar != null ) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ( progressBlinker != null && currentTimeView != null ) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text; a null statusText also leaves it as it is.
							if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
								setTrackTitle("");
							}
							break;

					default:
							break;
				}

				// Redraw the current track indicator if necessary.
				adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action) ) {
				// SEEK_POSITION is in the same unit as the bar's maximum, which updateSeekBar sets
				// from the service's duration; a missing extra moves the bar to 0.
				if ( seekBar != null ) {
					position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				str = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A real text is replaced
				// with an empty one while the service is stopped and the title does not already
				// show no_track, matching the Stopped branch above.
				if ( str == null || str.length() == 0 ) {
					str = getString(R.string.no_track);
				}
				else {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							  && statusText != null
							  && ! statusText.equals(getString(R.string.no_track)) ) {
						str = "";
					}
				}
				setTrackTitle(str);
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action) ) {
				// An error message takes the place of the track title; a broadcast without one
				// changes nothing.
				str = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
				if ( str != null ) {
					setTrackTitle(str);
				}
			}


		}
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and with what the
	 * service is playing, off the UI thread, and returns whether any record changed so
	 * onPostExecute can redraw the list. The activity field must be set before execute, as
	 * doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

		Audio283037 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean itemChanged = false;
			boolean removeList;
			boolean downloadList;
			boolean playingNow;
			boolean currentItem;
			int count;
			AudioItem currentAudioItem;
			AudioItem audioItem;
			String url;
			CacheItem cacheItem;
			CacheItem.CacheState cacheStatus;

			// Without a list or a bound cache service the task reports no change.
			if ( activity.playlist != null && activity.cacheService != null ) {

				// removeList holds the cache-enabled setting: when caching is off every downloaded
				// flag is cleared, and when it is on only flags whose cached file is missing.
				// Example: cache on and the file exists, so the flag stays; cache off, so it is
				// cleared even though the file exists.
				removeList = CacheSettings.isCacheEnabled();
				downloadList = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null ) {

					// When the service's list is not this one, AudioItem.empty() stands in for its
					// current item, and with playingNow false the current-item status block
					// further down is skipped.
					playingNow = activity.playlist.matches(activity.audioService.
																						 getPlaylist());
					if ( playingNow ) {
						currentAudioItem = activity.audioService.getCurrentItem();
					}
					else {
						currentAudioItem = AudioItem.empty();
					}

					count = activity.playlist.size();

					// isCancelled is checked on each item so cancel(true) from onStop ends the
					// loop early.
					for ( int i = 0; i < count && ! isCancelled(); ++i ) {

						audioItem = activity.playlist.getItem(i);

						if ( audioItem != null ) {
							url = audioItem.uri;
							currentItem = audioItem.matches(currentAudioItem);

							if ( activity.cacheService.containsItem(url) ) {

								cacheItem = activity.cacheService.getItem(url);

								// Mark the item as not downloaded unless its cached file is confirmed.
								if ( cacheItem.downloaded
										  && ! (removeList && activity.cachedFileExists(url)) ) {
									activity.cacheService.setItemDownloaded(url, false);
									itemChanged = true;
								}


								// Queued downloads are started only with auto-download on, and
								// only for downloadable items that are not live streams. Otherwise
								// a PLAYING or STREAMING mark on an item that is not the service's
								// current track of this list is reset to STOPPED.
								cacheStatus = cacheItem.state;

								// Start queued downloads, if enabled.
								if ( downloadList
										  && cacheStatus == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable()
											  && ! audioItem.type.isLive() ) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								}

								// Reset the appropriate cache status highlights.
								else if ( cacheStatus == CacheItem.CacheState.PLAYING
										  || cacheStatus == CacheItem.CacheState.STREAMING ) {
									if ( ! playingNow || ! currentItem ) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}


							}

							// The current item of the service's matching list gets STREAMING or
							// PLAYING while playing, or PAUSED while paused, whether or not the
							// cache service already had a record for its URL.
							if ( playingNow && currentItem ) {

								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									itemChanged = true;
								}
								else if ( activity.audioService.isPaused() ) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}

							}

						}

					}

				}
				else {

					// With no audio service bound only the downloaded flags are checked.
					count = activity.playlist.size();
					for ( int i = 0; i < count && ! isCancelled(); ++i ) {

						audioItem = activity.playlist.getItem(i);

						if ( audioItem != null ) {
							url = audioItem.uri;

							if ( activity.cacheService.containsItem(url)
									  && activity.cacheService.getItem(url).downloaded
									  && ! (removeList && activity.cachedFileExists(url)) ) {
								activity.cacheService.setItemDownloaded(url, false);
								itemChanged = true;
							}

						}

					}

				}

			}

			return new Boolean(itemChanged);
		}

		@Override
		protected void onPostExecute( Boolean changed ) {

			RecyclerView.Adapter adapter;

			// The list is redrawn only for an uncancelled run that changed something and while the
			// recycler view exists.
			if ( ! isCancelled() && changed.booleanValue() && activity.recyclerView != null ) {
				adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Builds the share text for one item: the title followed by whichever of artist, album and
	 * year exist, in parentheses, then the URL for a remote item. Example: title Intro, no artist,
	 * album Live, year 1999, local file, gives Intro (Live, 1999), which is then formatted into
	 * listening_to.
	 */
	private String describeItem( AudioItem item ) {

		String desc = "";
		String title;
		String album;
		String artist;
		String year;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;

		if ( item != null ) {
			title = item.title;
			// Without a title the URL alone is used, and the remote URL suffix below is not added
			// a second time; with neither title nor URL the description is empty.
			if ( title == null || title.length() <= 0 ) {
				if ( item.uri != null && item.uri.length() > 0 ) {
					desc = item.uri;
				}
			}
			else {

				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				if ( hasArtist || hasAlbum || hasYear ) {
					desc = title + " (";
					if ( hasArtist ) {
						desc += artist;
						if ( hasAlbum ) {
							desc += ", " + album;
						}
						if ( hasYear ) {
							desc += ", " + year;
						}
					}
					else if ( hasAlbum ) {
						desc += album;
						if ( hasYear ) {
							desc += ", " + year;
						}
					}
					else if ( hasYear ) {
						desc += year;
					}
					desc += ")";
				}
				else {
					desc = title;
				}

				if ( item.isRemote() ) {
					if ( desc.length() > 0 ) {
						desc += " ";
					}
					desc += item.uri;
				}

			}

		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Records the pending request, then makes sure storage write permission is held before setting
	 * the sound. The save type is the permission request code, so onRequestPermissionsResult maps
	 * the answer back to ringtone, notification or alarm and reads the position from
	 * permissionRequestItem.
	 */
	private void requestSavePermission( int type, int index ) {

		permissionRequestCode = type;
		permissionRequestItem = index;

		// Without the permission the system may call for a rationale first; then the request is
		// sent only after the user confirms the dialog, and any other outcome drops the pending
		// request.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			   != PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the request first; the permission is requested if the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored permissionRequestCode, which still equals type
								// while this dialog is up.
								ActivityCompat.requestPermissions(Audio283037.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestItem = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionRequestItem = -1;
								break;

						}
					}
				},
						  new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						permissionRequestCode = -1;
						permissionRequestItem = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						  type);
			}
		}
		else {
			// Permission already held: the sound is set at once. A type other than the three save
			// codes sets nothing, and the pending request is cleared in every case.
			switch ( type ) {

				case REQUEST_SAVE_AS_RINGTONE:
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
						break;

				case REQUEST_SAVE_AS_NOTIFICATION_SOUND:
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
						break;

				case REQUEST_SAVE_AS_ALARM_SOUND:
						setAsSound(index, RingtoneManager.TYPE_ALARM);
						break;

				default:
						break;

			}
			permissionRequestCode = -1;
			permissionRequestItem = -1;
		}

	}

	/**
	 * Asks the playlist manager to load this screen's saved list file; maxAgeMillis is passed on
	 * as MAX_AGE_MILLISECS, and the answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent;
		String playlistFilename;

		intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.LOAD",
				  null, Audio283037.this, Audio283037_PlaylistManager.class);

		playlistFilename = "Audio283037_playlist.json";
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);

	}

	/**
	 * Called with a finished lookup's result. The task and pending item are cleared at once so a
	 * cancel or restore does not restart the lookup, and the dialog work is posted to the handler
	 * so it runs on the UI thread, where the progress dialog is removed before the info dialog
	 * opens.
	 */
	void showTrackInfoDialog( final AudioItem item, final StreamMetadata m ) {

		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					String nl;
					StreamMetadata metadata;

					metadata = m;
					removeDialog(3);

					// Metadata is used only when present and not the object StreamMetadata.empty()
					// returns, compared by reference.
					if ( metadata != null && metadata != StreamMetadata.empty() ) {
						// The title gets the stream's song title after a blank line. Example: item
						// title Radio One and song Track X give Radio One, an empty line, then
						// Track X.
						nl = System.getProperty("line.separator");
						if ( metadata.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Status block, one entry per line: online or offline by whether online is
						// non-zero, current and unique listeners, peak listeners, maximum
						// listeners and bitrate, each formatted through its string resource.
						trackInfoShoutcast
								  = getString((metadata.online != 0 ? R.string.metadata_status_online
												  : R.string.metadata_status_offline)) + nl
								  + getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl
								  + getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners)) + nl
								  + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
								  + nl
								  + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked in this method, so for a result shown
					// here only the title, status and description sections of dialog 2 can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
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
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, updates the indicator,
	 * stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {

		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// The service's list is shuffled only when its order differs from the activity's freshly
		// shuffled list, or when the activity has none, so a list that already has the activity's
		// new order is not shuffled again.
		Playlist p = (audioService != null ? audioService.getPlaylist() : null);
		if ( p != null ) {
			p.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( playlist != null ? ! p.hasSameOrder(playlist) : true ) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		saveShuffleMode(mode);

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}

	}

	/*
	 * Saves the list position, the player state and the current track.
	 */
	private void savePlaybackState() {

		// Without a layout manager nothing is stored.
		if ( layoutManager != null ) {

			int listIndex;
			SharedPreferences prefs;
			SharedPreferences.Editor editor;

			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				editor = prefs.edit();
				if ( editor != null ) {

					editor.putInt(LISTINDEX, listIndex);

					if ( playlist != null ) {
						// Playback state is stored by enum name along with the current index, only
						// when a list exists.
						editor.putString(PLAYERSTATE, playlist.playbackState.name());
						editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();
			if ( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * One listener receives both the OK and Cancel buttons and tells them apart by which; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
	   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service's
	 * list is this activity's, play otherwise.
	 */
	private void updatePlayPauseButtons( boolean playing ) {

		boolean newValue = (playing && isPlayingCurrentPlaylist());

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( newValue ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( newValue ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * cache service gives for that URL.
	 */
	private boolean cachedFileExists( String url ) {
		return cacheService != null && url != null && url.length() > 0
				  && new File(cacheService.getItemPath(url)).exists();
	}

	/**
	 * False for a null URL; otherwise true unless the URL equals the one recorded in lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && ! url.equals(lastBadHtml));
	}

	/**
	 * refreshItem is captured here so showRefreshAction can attach its spinner; a spinner
	 * requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		MenuItem item;

		MenuInflater movieInflater = getMenuInflater();
		movieInflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareAction ) {
			item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenActionReady ) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(movieInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens: SEQUENTIAL
	 * checks shuffle off and any other mode shuffle on; repeat maps OFF, ONE_TRACK and ALL_TRACKS
	 * to their entries, with off as fallback.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {

		MenuItem item;
		MenuItem checkedItem;
		SubMenu subMenu;
		int itemId;

		item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				switch ( getRepeatMode() ) {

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
						itemId = R.id.repeat_mode_off;
						break;

				}
				checkedItem = subMenu.findItem(itemId);
				if ( checkedItem != null ) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Used when the app cannot write system settings: after the user confirms, the system screen
	 * for this app opens with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the pending
	 * save from permissionRequestCode and permissionRequestItem.
	 */
	private void requestWriteSettingsPermission( int type, int index ) {
		permissionRequestCode = type;
		permissionRequestItem = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				  new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick( DialogInterface dialog, int which ) {
						  switch (which) {

							  case DialogInterface.BUTTON_POSITIVE:
									  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
									  intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
									  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
									  break;

							  case DialogInterface.BUTTON_NEGATIVE:
									  permissionRequestCode = -1;
									  permissionRequestItem = -1;
									  break;

							  default:
									  permissionRequestCode = -1;
									  permissionRequestItem = -1;
									  break;

						  }
					  }
				  },
				  new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel( DialogInterface dialog ) {
						  permissionRequestCode = -1;
						  permissionRequestItem = -1;
					  }
				  });

	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast( String message ) {

		if ( message != null && message.length() > 0 ) {
			if ( statusToast == null ) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( statusToast != null ) {
				statusToast.setText(message);
				statusToast.show();
			}
		}

	}

	/**
	 * Control buttons act on the service through start intents built from the service's own action
	 * names; prev and next fall back to moving the local selection when the service is not playing
	 * this list.
	 */
	@Override
	public void onClick( View view ) {

		Intent intent;
		int index;
		RecyclerView.Adapter adapter;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String message;

		if ( view != null ) {

			switch ( view.getId() ) {

				// Play hands this list to the service and starts its current index (0 without a
				// list), so pressing play here takes over from any other screen's list.
				case R.id.play:
						if ( audioService != null ) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
							index = 0;
							if ( playlist != null ) {
								index = playlist.getCurrentIndex();
							}
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
							startService(intent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						break;

				case R.id.pause:
						if ( audioService != null ) {
							intent = new Intent(audioService.getPauseAction(), null,
													  this, audioService.getClass());
							startService(intent);
						}
						break;

				case R.id.stop:
						if ( audioService != null ) {
							intent = new Intent(audioService.getStopAction(), null,
													  this, audioService.getClass());
							startService(intent);
						}
						break;

				// When the service is on another list, only the highlighted track moves and the
				// list is redrawn; nothing starts playing.
				case R.id.prev:
						if ( isPlayingCurrentPlaylist() ) {
							intent = new Intent(audioService.getPreviousAction(), null,
													  this, audioService.getClass());
							startService(intent);
						}
						else if ( playlist != null ) {
							playlist.previous();
							adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									  Toast.LENGTH_LONG).show();
						}
						break;

				case R.id.next:
						if ( isPlayingCurrentPlaylist() ) {
							intent = new Intent(audioService.getNextAction(), null,
													  this, audioService.getClass());
							startService(intent);
						}
						else if ( playlist != null ) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									  Toast.LENGTH_LONG).show();
						}
						break;

				case R.id.indicator_shuffle:
						// Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
						shuffleMode = getShuffleMode();
						if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
							message = getString(R.string.audio_shuffle_is_on);
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
						}
						else {
							message = getString(R.string.audio_shuffle_is_off);
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
						}
						break;

				case R.id.indicator_repeat:
						// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
						// naming the new mode.
						repeatMode = getRepeatMode();
						switch (repeatMode) {

							case OFF:
									message = getString(R.string.repeating_current_song);
									setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
									break;

							case ONE_TRACK:
									message = getString(R.string.repeating_all_songs);
									setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
									break;

							case ALL_TRACKS:
									message = getString(R.string.repeat_is_off);
									setRepeatMode(Playlist.RepeatMode.OFF, message);
									break;

							default:
									break;

						}
						break;

				default:
						break;

			}

		}

	}

	/**
	 * Shows the current list: the adapter is created on the first call with this activity as click
	 * and context menu listener, and later calls only swap its list. It then scrolls to the saved
	 * row and may start a queued play request.
	 */
	void refreshList() {

		SharedPreferences prefs;
		int listIndex;
		PlaylistAdapter adapter;

		if ( recyclerView != null ) {

			if ( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						  R.layout.audio_list_row_audio283037));
			}
			else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(playlist);
				}
			}

			prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				// Make sure the previous logical view position is visible, if possible.
				listIndex = prefs.getInt(LISTINDEX, 0);
				if ( layoutManager != null ) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A queued play starts track 0 only when the service is stopped, or paused on another
			// list; the request is cleared either way.
			if ( playOnConnect && playlist != null && audioService != null ) {

				boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				playOnConnect = false;
			}

		}

	}

	/**
	 * The service is updated first, then the local list, the indicator and the stored mode, so all
	 * four agree after the call.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message ) {

		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}

		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		saveRepeatMode(mode);

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}

	}

	/**
	 * OFF, and any unlisted mode, shows the plain repeat icon in the inactive tint; ONE_TRACK
	 * shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			switch (repeatMode) {

				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					// Of the two filters set here, the later one stays, so ALL_TRACKS ends up
					// tinted with activeColor.
					imageView.setColorFilter(colorPrimary);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the list's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Selects and starts one track. The local index is set first so the list shows the choice even
	 * when nothing can start; playback starts only if the adapter has an item at index and a
	 * service reference exists.
	 */
	private void playTrack( final int index ) {

		PlaylistAdapter adapter;
		Intent intent;

		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// recyclerView must already be set, as onCreate does.
		if ( (adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null ) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar take the title from the
			// service's now-playing text again.
			title = null;

			// Without a binding the same play intent is used to bind, and the connection callback
			// refreshes the seek bar.
			if ( ! audioServiceBound ) {
				// Bind to the service; the seek bar is updated once it is connected.
				serviceStarting = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}

		}

	}

	/**
	 * The stored preference wins: with preferences available the result is the stored name or
	 * SEQUENTIAL by default, so the fallbacks to the list's mode, the service's mode and
	 * SEQUENTIAL apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode result;
		String shuffleModeName;
		SharedPreferences prefs;

		result = null;
		prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if ( prefs != null ) {
			shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * mode must be non-null, as its name is stored; commit writes synchronously.
	 */
	private void saveShuffleMode(Playlist.ShuffleMode mode) {

		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);

		if ( prefs != null ) {
			editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode result;
		SharedPreferences prefs;
		String repeatModeName;

		result = null;
		prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if ( prefs != null ) {
			repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private void saveRepeatMode(Playlist.RepeatMode mode) {

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFERENCES_NAME, 0);

		if ( prefs != null ) {
			editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

	}

	/*
	 * Start the playlist manager to expand the playlist from the
	 * resources specified below.
	 */
	private void expandPlaylist() {

		Intent intent;
		Playlist.PlaylistExpander expander;

		// The intent goes through the application context; the answer arrives as PLAYLIST_EXPANDED
		// or ERROR.
		intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.EXPAND",
				  null, getApplicationContext(), Audio283037_PlaylistManager.class);

		// A placeholder list with this screen's id, source, modes and class name is built and set
		// as the manager's current list before the EXPAND intent is sent, the same hand-off
		// savePlaylist uses.
		expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283037/playlist_768836_703316_283037";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio283037_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four array resources are passed by id: files, titles, descriptions and track types;
		// the manager is told to save the expanded list to the same file loadPlaylist reads.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
				  R.array.Audio283037_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
				  R.array.Audio283037_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				  R.array.Audio283037_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				  R.array.Audio283037_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				  "Audio283037_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				  true);

		startService(intent);

		// The refresh spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
		// onStop, hides it.
		showRefreshAction();

	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names of possible parent screens come from an array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Each key written here is read back in onCreate under the same name, so a key must change in
	 * both places.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {

		View view;

		super.onSaveInstanceState(outState);

		if ( gettingTrackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; if the dialog view was never
		// created the offset is not written, and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh flags and expandability are kept so onCreate does not recompute them while the
		// manager is still working.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {

		IntentFilter filter;

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if ( ! audioServiceBound && ! serviceStarting ) {

			// The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the
			// service if it is not running, and the connection callback arrives later on the UI
			// thread.
			serviceStarting = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
					  null, this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);

		}

		// Register for broadcasts from the audio service, the ringtone service
		// and the playlist manager.
		if ( audioServiceReceiver == null ) {
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// sets the field back to null, so each start registers it once.
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter1 = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				registerReceiver(ringtoneReceiver, filter1);
			}
		}

		if ( playlistManagerReceiver == null ) {
			filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service reference is held now; the connection
		// callback refreshes them again once binding completes.
		updateSeekBar();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if ( playlistExpandable ) {

			// Make sure any unsaved playlist is saved before we go.
			if ( ! Audio283037_PlaylistManager.isSavingOrExpanding(this) ) {
				savePlaylist();
			}

		}

		// A running cache sync is cancelled so it stops working through the list after the
		// activity stops.
		if ( syncTask != null ) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Disconnect from the audio service and release receivers.
		if ( audioServiceBound ) {
			// Unbinding clears both bind flags so the next onStart binds again.
			unbindService(playlistConnection);
			audioServiceBound = false;
			serviceStarting = false;
		}

		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached title and seek bar views are dropped so the next start looks them up again.
		title = null;
		seekBar = null;

		hideRefreshAction();

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returning from the write-settings screen: the permission is queried directly rather than
	 * read from resultCode, and if granted the pending save continues to the storage permission
	 * step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		switch ( requestCode ) {

			case REQUEST_WRITE_SETTINGS:
				if ( canWriteSettings() ) {
					if ( permissionRequestCode != -1 && permissionRequestItem != -1 ) {
						requestSavePermission(permissionRequestCode, permissionRequestItem);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionRequestItem = -1;
				}
				break;

			default:
					break;

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the manager to save the current list to this screen's JSON file; the list is put in the
	 * manager's current slot before the intent is sent, and the manager answers with
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {

		Intent intent;
		String playlistFilename;

		intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283037.PlaylistManager.action.SAVE", null, this, Audio283037_PlaylistManager.class);
		playlistFilename = "Audio283037_playlist.json";
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio283037_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public final void onItemClick( int position ) {

		// Negative positions, such as a row no longer in the adapter, are ignored.
		if ( position >= 0 ) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Each entry's group id names its action and its item id carries the row position, which
	 * onContextItemSelected decodes; the track info entry is added only for a non-null item, and
	 * the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu contextMenu, int position ) {

		AudioItem audioItem;

		if ( playlist != null && playlist.isValidIndex(position) ) {

			audioItem = playlist.getItem(position);

			if ( audioItem == null ) {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			else {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}

			if ( showRingtoneOption ) {
				if ( isPhoneAvailable() ) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if ( showNotificationOption ) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if ( showAlarmOption ) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if ( showShareOption ) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}

	}

	/**
	 * Builds the controls and list, restores saved state, then either joins a playlist manager job
	 * in progress, asks the manager to load the list, or builds the list straight from resources;
	 * manager results are only received after onStart registers the receiver.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		boolean cancelTask;
		ImageButton view;
		ViewStub stub;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283037_activity_title);

		stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			//Inflate the stub.
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		view = (ImageButton) findViewById(R.id.prev);
		if ( view != null ) {
			view.setOnClickListener(this);
		}

		view = (ImageButton) findViewById(R.id.next);
		if ( view != null ) {
			view.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		ImageButton imageButton2 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}

		// recyclerView must exist in the layout; later methods use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		/*
		 * Improve performance if the track list view layout is based on fixed
		 * sized elements.
		 */
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( defaultNameId == -1 ) {
			defaultNameId = DisplayNames.getDefaultId(this);
		}
		// cancelTask is true when a lookup was pending or the info dialog was showing; either
		// makes the load below use a max age of 0.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			cancelTask = (gettingTrackInfoItem != null);
			cancelTask = cancelTask || showingTrackInfo;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    statusText = savedInstanceState.getString("StatusText");
		    // A saved status text restores the title at once, before the service reconnects.
		    if ( statusText != null ) {
		    	setTrackTitle(statusText);
		    }
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			cancelTask = false;
		}
		playOnConnect = false;
		// A manager job still running from before is joined rather than restarted, and its
		// broadcast is picked up once onStart registers the receiver. On a fresh start
		// expandability is computed, on a restore the saved values stand, and only expansion shows
		// the spinner.
		if ( Audio283037_PlaylistManager.isLoadingOrExpanding(this) ) {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283037_track_types, R.array.Audio283037_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Audio283037_PlaylistManager.isExpanding(this) ) {
				showRefreshAction();
			}
		}
		else {

			// No job in progress: an expandable list is loaded from file, and otherwise the list
			// is built directly from the four track resource arrays without the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283037_track_types, R.array.Audio283037_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Max age is 0 when restoring track info, otherwise 60 * 60 * 24 * 1000 =
				// 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || cancelTask ? 0 : (60L * 60L * 24L) * 1000L);
			}
			else {
				// Set the new playlist for this individual activity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio283037/playlist_768836_703316_283037";
				expander = expander.fromResources(this, R.array.Audio283037_track_files,
								    R.array.Audio283037_track_titles,
								    R.array.Audio283037_track_descriptions,
								    R.array.Audio283037_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}

		}

		// Set the desired volume control for the individual activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad view is attached to the contentAdLayout container.
		LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adContent);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the tints from the toolbar theme.
		applyToolbarColors(-1);

	}

	/**
	 * Managed dialogs: 2 shows track info and 3 is the progress dialog while info is looked up;
	 * other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {

		Dialog dialog;
		ProgressDialog progressDialog;

		switch ( id ) {

			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick( DialogInterface dialogInterface, int which ) {
								  showingTrackInfo = false;
							  }
						  })
						  .setOnCancelListener(new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel( DialogInterface dialogInterface ) {
								  showingTrackInfo = false;
							  }
						  })
						  .create();
				break;

			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialogInterface ) {
						// Cancelling stops the lookup and removes the dialog so the next
						// showDialog(3) builds it afresh; with no task running the cancel does
						// nothing more.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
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
	protected void onPrepareDialog( int id, Dialog dialog ) {

		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled on every show from the trackInfo fields: each of artist, album,
		// year, status and description shows its heading, divider and text only when non-empty,
		// and hides all three otherwise; an empty title shows track_has_no_title.
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleView != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if ( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if ( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if ( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
					if ( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if ( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
					if ( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if ( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// Restore the saved scroll position once the layout is done.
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
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}

			}
		}
		else if ( id == 3 ) {

			// Dialog 3 starts the lookup on every show, including the re-show after recreation,
			// from gettingTrackInfoItem; with no item TrackInfoErrorRunnable is posted.
			AudioItem item = gettingTrackInfoItem;

			if ( item != null ) {
				// Live items fetch stream metadata unless their URL equals lastBadHtml, in which
				// case the dialog opens with empty metadata.
				if ( item.type.isLive() ) {
					if ( isNewBadHtml(item.uri) ) {
						gettingTrackInfoItem = item;
						MetadataFetchTask.Listener listener = new Audio283037TrackInfoDownloadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfoDialog(item, StreamMetadata.empty());
					}
				}
				else {
					// Other items read tags: assets through AssetTrackInfoTask on the asset's file
					// descriptor, all others through RemoteInfoTask on the URI, both reporting to
					// Audio283037TrackInfoReadyListener.
					gettingTrackInfoItem = item;
					TrackInfoListener callback = new Audio283037TrackInfoReadyListener(this, item);
					if ( item.isAsset() ) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path is folder, slash, uri when the playlist has a non-empty
							// folder. Example: folder music and uri a.mp3 give music/a.mp3; no
							// folder gives a.mp3.
							String path = (folder != null && ! "".equals(folder) ? folder + "/" + url : url);
							// openFd throws IOException when the asset cannot be opened by
							// descriptor.
							task.execute(getAssets().openFd(path));
						} catch ( IOException e ) {
							e.printStackTrace();
							// The lookup state is cleared before Audio283037ShowTrackInfoRunnable
							// is posted, so a restore does not retry this failed lookup.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if ( handler != null ) {
								handler.post(new Audio283037ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if ( handler != null ) {
				// With no item to look up, the progress dialog is removed from a posted runnable, and a
				// toast says that the track info could not be got.
				handler.post(new TrackInfoErrorRunnable(this));
			}

		}

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onRestart() {

		PlaylistStatus playlistStatus;

		super.onRestart();

		// Only expandable lists are refreshed on restart, following the manager's last status:
		// EXPANDED triggers a new expansion and SAVED a load with a max age of 86,400,000 ms, one
		// day; any other status leaves the list as it is.
		if ( playlistExpandable ) {
			AdManager.refresh();
			playlistStatus = Audio283037_PlaylistManager.getStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		// Row position and playback state are written on every pause, so they are stored before
		// the activity can be killed in the background.
		savePlaybackState();

		activityRetained = false;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining state for a configuration change; onPause resets
		// it.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int overlayColor, int colorId) {

		LinearLayout layout;

		// -1 means no overlay colour; otherwise it becomes the controls' background. The tints are
		// applied with colorId either way.
		if ( overlayColor != -1 ) {
			toolbarColor = overlayColor;

			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(colorId);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected when it is the same playlist.
	 */
	private void adjustCurrentPlaylist( Playlist newPlaylist ) {

		Playlist current;
		AudioItem item;
		int index;

		// With no service or no new list nothing happens; with a service that has no list the new
		// list is handed over directly.
		if ( audioService != null && newPlaylist != null ) {
			current = audioService.getPlaylist();
			if ( current != null ) {
				Playlist.prepare();
				// If the service already holds a list equal to the activity's, only its playback
				// state is copied. Otherwise the new list must match the service's, or the method
				// returns and the service keeps its other list.
				if ( ! current.isEqualTo(playlist) ) {
					if ( ! current.matches(newPlaylist) ) {
						return;
					}
					// If the new list's item at the service's own index is not the item it is
					// playing, that item is looked up in the new list, first as the same item and
					// then by URL. An index of -1 means not found, and isValidIndex below skips it.
					index = current.getCurrentIndex();
					// Example: the service is on index 3 playing track X, and the reloaded list
					// now has X at index 5; the item at 3 differs, indexOf finds X at 5, and 5
					// becomes the current index.
					if ( index == -1 || ! newPlaylist.isValidIndex(index) || ! newPlaylist.getItem(index).matches(audioService.getCurrentItem()) ) {
						item = audioService.getCurrentItem();
						if ( item != null ) {
							index = newPlaylist.indexOf(item);
							if ( index == -1 ) {
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex(index) ) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so the list shows whether its track is playing,
				// paused or stopped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The running lookup is cancelled and the pending item dropped so neither outlives the
		// activity.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		if ( progressBlinker != null ) {
			progressBlinker.stop();
		}

		audioService = null;

	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. The bar is disabled
	 * unless the service plays this list; when the track is prepared it gets the duration as
	 * maximum, the position, both time labels and, while playing, a poll via progressUpdater.
	 */
	private void updateSeekBar() {

		int duration;
		int position;
		boolean playing;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {

			if ( audioService == null || ! isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(false);
			}
			else {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is refreshed from the service only while the title view is not
					// cached, which playTrack and onStop arrange by clearing it.
					if (title == null ) {
						setTrackTitle(audioService.getNowPlayingText());

					}

					position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00 as total time.
					duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}


					playing = audioService.isPlaying();
					if ( playing ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this list; with a service
				// reference the current time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {

						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isPlayingCurrentPlaylist() ) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			}
		}

	}

	private void setCurrentTimeText( String text ) {

		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}

	}

	private void setTotalTimeText( String text ) {

		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * True when this screen's list matches the list the shared audio service holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// From API level M writing system settings needs the user's grant; earlier levels count as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
		// without telephony, makes it false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		Intent intent;
		boolean result = false;
		String message;

		// Items this switch handles return true; unhandled ones, and the shuffle entries, whose
		// result stays false, also go to the base class.
		switch ( item.getItemId() ) {

			case R.id.repeat_mode_off:
					if ( playlist != null ) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						result = true;
					}
					break;

			case R.id.repeat_mode_all:
					if ( playlist != null ) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						result = true;
					}
					break;

			case R.id.repeat_mode_single:
					if ( playlist != null ) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						result = true;
					}
					break;

			case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;

			case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;

			case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					result = true;
					break;

			case R.id.refresh:
					// Save the user's current position in the playlist
					// before asking the playlist manager to refresh the
					// playlist.
					savePlaybackState();
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					result = true;
					break;

			case R.id.stop:
					if ( audioService != null ) {
						intent = new Intent(audioService.getStopAction(), null,
												  this, audioService.getClass());
						startService(intent);
					}
					result = true;
					break;

			// Share text: while the service has a prepared track, its now-playing text (unless it
			// is no_track) plus the URL of a remote current item; otherwise the description of the
			// list's current item; and if still empty, the default display name. Sent as plain
			// text.
			case R.id.share:
					message = "";
					AudioItem currentItem;
					String str;
					if ( audioService != null && audioService.isPrepared() ) {
						str = audioService.getNowPlayingText();
						if ( str != null && str.length() > 0 && ! str.equals(getString(R.string.no_track)) ) {
							message = getString(R.string.listening_to, str);
						}
						currentItem = audioService.getCurrentItem();
						if ( currentItem != null && currentItem.isRemote() ) {
							if ( message.length() > 0 ) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
					else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						message = describeItem(playlist.getCurrentItem());
					}
					if ( message.length() == 0 ) {
						message = getString(R.string.listening_to, DisplayNames.getName(this, defaultNameId));
					}
					Intent intent2 = new Intent(Intent.ACTION_SEND);
					intent2.setType("text/plain");
					intent2.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent2);
					result = true;
					break;

			default:
					break;

		}

		if ( result == false ) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * SEQUENTIAL, and any unlisted mode, sets the shuffle icon in the inactive tint; SHUFFLE only
	 * changes the tint and keeps the icon already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( imageButton != null ) {
			switch (mode) {

				default:
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}

	}

	/**
	 * -1 derives activeColor from the toolbar theme's text colour, leaving it unchanged when no
	 * toolbar theme is set; any other value is used as it is. inactiveColor is the theme's
	 * secondary colour for activeColor, or activeColor itself without a theme.
	 */
	private void applyToolbarColors(int indistinctColor) {

		if ( indistinctColor == -1 ) {
			// No color given; derive it from the toolbar theme.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = indistinctColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators take the inactive tint here; updateModeIndicators sets the tint
		// matching each mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * The request code is the save type chosen in requestSavePermission; the sound is set only
	 * when the first result is a grant, using the stored position. Both pending fields are cleared
	 * after any code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {

			case REQUEST_SAVE_AS_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SAVE_AS_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SAVE_AS_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						  && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;

		}

		permissionRequestCode = -1;
		permissionRequestItem = -1;

	}

	@Override
	public boolean onContextItemSelected( MenuItem contextItem ) {

		boolean result;
		int position;
		AudioItem audioItem;
		boolean sameList;
		boolean changed;
		RecyclerView.Adapter adapter;

		// The item id is the row position, as set in onCreateItemContextMenu; -1 is not one of
		// this menu's items.
		position = contextItem.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected(contextItem);
		}

		switch ( contextItem.getGroupId() ) {

			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission; each step carries on with the same save type and position.
			case 1:
					if ( showRingtoneOption ) {
						if ( canWriteSettings() ) {
							requestSavePermission(REQUEST_SAVE_AS_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_AS_RINGTONE, position);
						}
					}
					break;

			case 2:
					if ( showNotificationOption ) {
						if ( canWriteSettings() ) {
							requestSavePermission(REQUEST_SAVE_AS_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_AS_NOTIFICATION_SOUND, position);
						}
					}
					break;

			case 3:
					if ( showAlarmOption ) {
						if ( canWriteSettings() ) {
							requestSavePermission(REQUEST_SAVE_AS_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SAVE_AS_ALARM_SOUND, position);
						}
					}
					break;

			// Share describes the chosen row with describeItem and sends it as plain text; a
			// missing item or list shows an error toast instead.
			case 4:
					if ( showShareOption ) {
						Intent intent = null;
						if ( playlist != null ) {
							audioItem = playlist.getItem(position);
							if ( audioItem != null ) {
								String message = describeItem(audioItem);
								if ( message.length() == 0 ) {
									message = getString(R.string.listening_to,
											  DisplayNames.getName(this, defaultNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										  Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if ( intent != null ) {
							startActivity(intent);
						}
					}
					break;

			case 6:
					if ( playlist != null ) {
						audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							audioItem.type.isLive();
							// Recording the item and showing dialog 3 is enough: onPrepareDialog
							// for dialog 3 starts the lookup.
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

			// Groups 11 and 12 download a downloadable, non-live item, 11 with auto-play and 12
			// without, through the bound cache service or, when none is bound, through a DOWNLOAD
			// intent to AudioCacheService.
			case 11:
					if ( playlist != null ) {
						audioItem = playlist.getItem(position);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive() ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										  null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										  audioItem.uri);
								downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

			case 12:
					if ( playlist != null ) {
						audioItem = playlist.getItem(position);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive() ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										  null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										  audioItem.uri);
								downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

			case 13:
					if ( playlist != null && cacheService != null ) {
						audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

			case 14:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

			case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

			// Pause and stop act only when the row is the current track of this list in the
			// service.
			case 16:
					if ( audioService != null && playlist != null
							  && playlist.matches(audioService.getPlaylist())
							  && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

			case 17:
					if ( audioService != null && playlist != null
							  && playlist.matches(audioService.getPlaylist())
							  && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

			// Restart: the service's current row of this list seeks to 0; for any row its cached
			// progress is reset when the cache service is bound, and the list is redrawn if
			// anything changed.
			case 18:
					if ( audioService != null && playlist != null ) {
						sameList = playlist.matches(audioService.getPlaylist());
						if ( sameList && playlist.isCurrentIndex(position) ) {
							// Restart the current track from the beginning.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if ( cacheService != null ) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if ( cacheService != null ) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if ( changed ) {
							adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

			// Deletes the row's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
					if ( playlist != null ) {
						audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							if ( cacheService != null ) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
										  null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										  audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

			default:
					return super.onContextItemSelected(contextItem);

		}

		// Every group handled by this switch reports the item as consumed, even when its guards
		// skipped the action.
		result = true;
		return result;
	}

	private void setTrackTitle(String text) {

		// statusText is recorded even when the title view is missing, so a later save still has
		// it.
		statusText = text;
		if ( title == null ) {
			title = (TextView) findViewById(R.id.track_title);
		}
		if ( title != null ) {
			title.setText(text);
		}

	}

	/**
	 * Without the menu item yet, the spinner request is deferred to onCreateOptionsMenu through
	 * startProgressWhenActionReady.
	 */
	private void showRefreshAction() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu created later does not start the spinner.
	 */
	void hideRefreshAction() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio283037_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Return the analytics event name for this activity type.
	 */
	private static String getAnalyticsEventName() {
		// Lower-casing gives audio_event.
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Readable name of a sound type for error toasts; only the three RingtoneManager types are
	 * accepted, anything else throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String result;

		switch ( ringtoneType ) {

			case RingtoneManager.TYPE_RINGTONE:
					result = getString(R.string.ringtone);
					break;

			case RingtoneManager.TYPE_NOTIFICATION:
					result = getString(R.string.notification_sound);
					break;

			case RingtoneManager.TYPE_ALARM:
					result = getString(R.string.alarm_sound);
					break;

			default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}

		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the position holds an item,
	 * the item is not a live stream and, for a ringtone, the device has telephony; each failure
	 * shows a toast. Otherwise SetRingtoneService receives the item, the list's folder and the
	 * type.
	 */
	private void setAsSound(int position, int ringtoneType) {

		Intent intent;
		AudioItem audioItem;
		String message;
		String title;

		if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			message = getString(R.string.unable_to_set_no_external_storage,
					  getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else {
			if ( playlist == null ) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {

				audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if ( audioItem == null ) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							  Toast.LENGTH_LONG).show();
				}
				else {
					if ( audioItem.type.isLive() ) {
						// A live stream cannot be used as a sound.
						title = getString(R.string.unable_to_set_live_stream,
								  getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, title, Toast.LENGTH_LONG).show();
					}
					else if ( ! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						// Devices without telephony have no ringtone to set.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								  Toast.LENGTH_LONG).show();
					}
					else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);

					}
				}

			}
		}

	}

}
