/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound audio service instead of playing anything itself.
 * On create the playlist is either built straight from resource arrays or, when those arrays call
 * for expansion, loaded or expanded by a separate playlist manager service whose results come back
 * as broadcasts. The activity then hands its playlist to the audio service and keeps the two in
 * step, while playback state broadcasts repaint the controls and a one-second runnable moves the
 * seek bar during play. Shuffle and repeat modes live in shared preferences and are read back on
 * each use. Per-track context menus set a track as ringtone, notification or alarm sound after a
 * settings and a storage permission step, share it, manage cached downloads, or open a track info
 * dialog filled by background lookups.
 */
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the click listener for the control buttons and as the adapter's item click
 * and context menu listener, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio283042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu group ids: onCreateItemContextMenu adds each entry with one of these as its
	 * group and the track's playlist index as its item id, and onContextItemSelected switches on
	 * the group while reading the index back from the item id.
	 */
	private final static int RINGTONE_MENU_ID = 1;
	private final static int NOTIFICATION_MENU_ID = 2;
	private final static int ALARM_MENU_ID = 3;
	private final static int SHARE_MENU_ID = 4;
	private final static int TRACK_INFO_MENU_ID = 6;
	private final static int ADD_MENU_ID = 11;
	private final static int CACHE_MENU_ID = 12;
	private final static int REMOVE_MENU_ID = 13;
	private final static int PLAY_MENU_ID = 14;
	private final static int SHOW_PLAYING_TRACK_MENU_ID = 15;
	private final static int PAUSE_MENU_ID = 16;
	private final static int STOP_MENU_ID = 17;
	private final static int RESET_MENU_ID = 18;
	private final static int DELETE_MENU_ID = 19;

	/**
	 * These request codes double as the value kept in pendingRingtoneType, so a resumed flow can
	 * call requestSoundWithPermission with it; the literals 1, 2 and 3 that onContextItemSelected
	 * passes to requestWriteSettingsPermission equal them.
	 */
	private static final int SET_RINGTONE_FILESYSTEM_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_FILESYSTEM_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_FILESYSTEM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
	 * for each id.
	 */
	static final int SHOW_TRACK_INFO = 2;
	static final int SHOW_PLEASE_WAIT = 3;

	/**
	 * Activity result code for the system write-settings screen opened by
	 * requestWriteSettingsPermission and checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means not yet resolved; onCreate replaces it with DisplayNames.getDefaultId, and the
	 * share paths use it for the fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Both -1 means no sound request is waiting; they are set before a permission prompt and put
	 * back to -1 once the prompt is granted, declined, cancelled or answered.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity-private
	 * getPreferences(0) file that savePosition writes.
	 */
	private static final String sSharedPreferencesName = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
	/**
	 * Despite its text, this key stores the ShuffleMode name, written by setShuffleMode and read
	 * by getShuffleMode; the next key stores the RepeatMode name.
	 */
	private static final String sPlaylistModePrefsKey = "PLAYLIST_MODE";
	private static final String sRepeatModePrefsKey = "REPEAT_MODE";
	/**
	 * Keys into the saved instance bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String sTitleBarTextBundleKey = "StatusText";
	/**
	 * These three keys live in getPreferences(0), written by savePosition; refreshPlaylistView
	 * reads listIndex back to restore the scroll position.
	 */
	private static final String sSavedListIndexKey = "listIndex";
	private static final String sNeedRefreshActionBundleKey = "NeedRefreshAction";
	private static final String sStartProgressWhenReadyBundleKey = "StartProgressWhenActionReady";
	private static final String sPlaylistIsExpandableKey = "PlaylistIsExpandable";
	private static final String sSavedStateKey = "playerState";
	private static final String sSavedCurrentTrackKey = "currentTrack";
	private static final String sShowingTrackInfoBundleKey = "ShowingTrackInfo";
	private static final String sTrackInfoTitleKey = "TrackInfoTitle";
	private static final String sTrackInfoAlbumKey = "TrackInfoAlbum";
	private static final String sTrackInfoArtistKey = "TrackInfoArtist";
	private static final String sTrackInfoYearKey = "TrackInfoYear";
	private static final String sTrackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String sTrackInfoDescriptionKey = "TrackInfoDescription";
	private static final String sTrackInfoScrollYKey = "TrackInfoScrollY";
	private static final String sLastBad7HtmlBundleKey = "LastBad7Html";
	private static final String sGettingTrackInfoBundleKey = "GettingTrackInfo";

	private static boolean sFirstRun = true;

	/**
	 * Content of the track info dialog, read by onPrepareDialog and carried across recreation
	 * through the saved bundle; trackInfoScrollY is the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * gettingTrackInfoItem is non-null while a lookup is wanted or running and is saved in the
	 * bundle, so onCreate can tell a lookup was pending; trackInfoTask is the running lookup,
	 * cancelled from the please-wait dialog or in onDestroy.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * toolbarColor is set only by onToolbarSwatchReady for a non-white swatch; statusText mirrors
	 * the title text and is saved in the bundle.
	 */
	private int toolbarColor;
	private String statusText;

	/**
	 * Null until audioServiceConnection connects and again after onDestroy; most playback paths
	 * check it before sending any intent.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled by cacheServiceConnection; while audioCacheService is null the cache menu actions
	 * fall back to startService intents, except remove, which needs it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * A non-null receiver means it is registered: onStart creates and registers each one, onStop
	 * unregisters it and sets the field back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// background tasks
	private CacheSyncTask cacheSyncTask;

	// views
	private View trackInfoView;

	// track info
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays call for the playlist manager; it decides whether onRestart
	 * reloads, onStop saves, and whether the refresh action exists.
	 */
	private boolean playlistExpandable;

	// action bar
	private boolean needRefreshAction, startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * The list shown in the recycler view; it can be replaced by the service's own instance when
	 * the two match, or by a list the playlist manager hands back.
	 */
	private Playlist playlist;

	// playback
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Starting tints for the controls; applyThemeColor overwrites both at the end of onCreate and
	 * again whenever onToolbarSwatchReady runs.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindingRequested keeps onStart from binding a second time before the first connection
	 * arrives; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;

	// preferences
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession cacheRequest;

	// UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;

	// status
	private boolean pendingRefresh;
	boolean showingTrackInfo; // false means it's about to be dismissed or is already dismissed
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	// misc
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; its serviceReference supplies the service
			// object, and any other binder type throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Paint the seek bar, times and buttons from the service's current state before
			// reconciling playlists.
			updateSeekBar();

			// A service that is already paused makes the time text blink at once, the same as a
			// Paused broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			// Reconciles the two playlists: a matching non-empty service list is adopted so both
			// sides share one object; an empty or absent service list is replaced by ours. A
			// non-empty service list that does not match leaves both sides unchanged.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// The service already plays this playlist, so use the service's instance.
						playlist = servicePlaylist;
						// Reset the start index and turn autoplay off whenever the list is adopted
						// or handed over, before any play request is sent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter must show the adopted instance too, or its rows would read a
						// different list from the one the service moves through.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If refreshing, play the new playlist
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag drops, which makes onStop skip unbindService; audioService keeps its
			// last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Each time the cache service connects it is pointed at this activity's own cache file
			// before any download or delete is issued.
			audioCacheService.switchCache("Audio283042_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Any cache session held for the old connection is dropped with it.
			cacheRequest = null;
		}
	};

	/**
	 * Each run flips the current time view between visible and hidden, so repeated runs by the
	 * BlinkController make it blink while paused. Whoever stops the blinker also sets the view
	 * VISIBLE, because the last flip may have left it hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		private boolean blinkOn = false;

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
	 * own after pause or stop; updateSeekBar starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text as the title followed by whichever of album, artist and year are
	 * non-empty in brackets, plus the uri for remote items. Example: title "Song", empty album,
	 * artist "A", year "1999" gives "Song (A, 1999)", then wrapped by the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Empty strings count as absent, so a blank album never leaves a stray comma or
				// empty brackets.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// For remote items the uri is appended after a space, so the shared text carries a
				// link to the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				// With no title the uri alone is used, and a null or empty uri becomes "", so the
				// format argument is never null.
				title = item.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.uri;
				}
			}
		}

		// A null item still yields the formatted string with an empty title; callers check the
		// length before falling back to the app name.
		String shareText = getString(R.string.listening_to, title);
		return shareText;
	}

	/**
	 * Reacts to playback broadcasts only while this activity's playlist matches the service's, so
	 * playback of another list never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// We're only interested in broadcasts related to the playlist.
			if (isPlaylistPlaying()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					int playerType = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; an absent or unknown name
					// makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// A new track is loading: show its title, show the pause button, stop
						// blinking and reset the seek bar and time to zero.
						case Preparing:
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTitleText(title);
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Paused:
							// Paused shows the play button and starts the blinking time text.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Playing:
							// updateSeekBar reloads the duration and position and restarts the
							// progress loop before the buttons flip to pause.
							updateSeekBar();
							// Change play button to pause button
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset to
							// zero.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no_track
							// text; a null status leaves it alone.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}
					// Every state change repaints the rows so they reflect the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					if (newText != null && newText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					} else {
						newText = getString(R.string.no_track);
					}

					setTitleText(newText);
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					// Errors replace the title text; a broadcast without a message is ignored.
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both ringtone results; neither result changes anything in the
	 * activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is handed to the service, a failed load falls back to expansion, and an expansion error
	 * ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because matches must compare the
				// service's list with the old one; true when the service has no list or is on
				// ours, so it is only switched to the new list when it was not on another one.
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The stored modes overwrite whatever modes the loaded list carried, so the user's
				// choices survive a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio283042_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager, so the stored copy carries
					// the current modes.
					savePlaylist();

					// Mark playlist as loaded
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service on this list resumes blinking, as the fresh list has no
					// state broadcast of its own to trigger it.
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist couldn't be read, so expand it instead.
				expandPlaylist();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, except that nothing is saved here; the EXPAND
				// request already asked the manager to save after expanding.
				boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio283042_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Mark playlist as loaded
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not the manager supplied a list.
				stopRefreshAnimation();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name or valueOf throws; only
				// ERROR_EXPANDING needs a reaction, ending the refresh spinner.
				String receivedStatus = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (receivedStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(receivedStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Back from the write-settings screen: with the setting granted and a request waiting, the
	 * flow moves on to the storage permission step; otherwise the waiting request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over on every play press, so the service always plays the
				// list on screen.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request asks for track 0.
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlaylistPlaying being true already implies audioService is non-null.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// When the service is on another list, previous and next only move our cursor and
				// repaint, without starting playback.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
					playlist.advance(reason);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		if (itemId != -1) {
			Intent intent;
			int menuGroupId = item.getGroupId();
			switch (menuGroupId) {
				case RINGTONE_MENU_ID:
					// Setting a sound takes two steps: the system write-settings grant first, then
					// the storage permission, and only then setItemAsSound.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundWithPermission(SET_RINGTONE_FILESYSTEM_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case NOTIFICATION_MENU_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundWithPermission(SET_NOTIFICATION_FILESYSTEM_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case ALARM_MENU_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundWithPermission(SET_ALARM_FILESYSTEM_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case SHARE_MENU_ID:
					// Shares the listening-to text for the item, falling back to the app name when
					// that text is empty; without a playlist or item only a toast is shown.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = getListeningToText(audioItem);
								shareText = shareText.length() != 0 ? shareText : getString(R.string.listening_to, DisplayNames.getName(this, this.appNameResId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case TRACK_INFO_MENU_ID:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							track.type.isLive();
							// Only records the item and opens the please-wait dialog;
							// onPrepareDialog starts the actual lookup for gettingTrackInfoItem.
							gettingTrackInfoItem = track;
							showDialog(SHOW_PLEASE_WAIT);
						}
					}
					break;
				case CACHE_MENU_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Live streams and items that are not downloadable are skipped without a
						// message.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// A connected cache service is called directly; otherwise the same
							// request goes out as a DOWNLOAD intent that starts AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case ADD_MENU_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								// Same as caching except for the last argument to download and the
								// AUTOPLAY extra, which are both true here.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case DELETE_MENU_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deleting works with or without a connected cache service,
								// falling back to a DELETE intent.
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case REMOVE_MENU_ID:
					// Cancelling a download needs the connected cache service; there is no intent
					// fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case PLAY_MENU_ID:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case SHOW_PLAYING_TRACK_MENU_ID:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case PAUSE_MENU_ID:
					if (audioService != null) {
						// Pause and stop act only on the track the service is currently playing
						// from our list, so selecting them on any other row does nothing.
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case STOP_MENU_ID:
					if (audioService != null) {
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case RESET_MENU_ID:
					if (audioService != null) {
						if (playlist != null) {
							boolean madeChange = false;
							// On the current track the service seeks to 0 as well as resetting the
							// cache progress; on any other track only the cached progress is
							// reset, which needs the cache service.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								madeChange = true;
								if (audioCacheService != null)
									audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
								madeChange = true;
							}
							// Rows are repainted only when something was actually reset.
							if (madeChange) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283042_activity_title);

		// make sure the controls layer is added in
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already be set, so the buttons are looked up only when absent.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share fallback text needs it.
		if (appNameResId == -1) {
			appNameResId = DisplayNames.getDefaultId(this);
		}

		boolean showingOrGettingTrackInfo;
		if (savedInstanceState != null) {
			// Restores the track info state; showingOrGettingTrackInfo is true when the dialog was
			// open or a lookup was still pending.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(sShowingTrackInfoBundleKey);
			lastBadHtml = savedInstanceState.getString(sLastBad7HtmlBundleKey);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(sGettingTrackInfoBundleKey);
			showingOrGettingTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(sTrackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(sTrackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(sTrackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(sTrackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(sTrackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(sTrackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(sTrackInfoScrollYKey, 0);

			// The restored title text goes straight back into the title view.
			statusText = savedInstanceState.getString(sTitleBarTextBundleKey);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(sStartProgressWhenReadyBundleKey);
			needRefreshAction = savedInstanceState.getBoolean(sNeedRefreshActionBundleKey);
			playlistExpandable = savedInstanceState.getBoolean(sPlaylistIsExpandableKey);
		} else {
			showingOrGettingTrackInfo = false;
		}

		pendingRefresh = false;

		// if the playlist manager is busy, then don't do anything and wait for a broadcast
		if (!Audio283042_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283042_track_types, R.array.Audio283042_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no info dialog open or pending the limit is
				// TimeUnit.DAYS.toMillis(1), 86,400,000 ms; with one open or pending it is 0.
				long minAgeMilliseconds = !showingTrackInfo && !showingOrGettingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0;
				loadPlaylist(minAgeMilliseconds);
			} else {
				// A list that needs no expansion is built right here from the resource arrays with
				// the fixed id, the stored modes and this class name, with no manager involved.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio283042/playlist_768836_703316_283042";

				Playlist.PlaylistExpander expander = playlistExpander.fromResources(
						this,
						R.array.Audio283042_track_files,
						R.array.Audio283042_track_titles,
						R.array.Audio283042_track_descriptions,
						R.array.Audio283042_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// A fresh start works out the flags itself; a recreated activity keeps the ones
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio283042_track_types, R.array.Audio283042_track_files);
			}

			// The options menu does not exist yet, so this only sets startProgressWhenReady and
			// onCreateOptionsMenu starts the spinner later.
			if (Audio283042_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Color.WHITE makes applyThemeColor take its colors from the toolbar theme until a swatch
		// arrives.
		applyThemeColor(Color.WHITE);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case SHOW_PLEASE_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the running lookup and removes the dialog rather than
						// hiding it, so the next showDialog builds it again and onPrepareDialog
						// starts a new lookup; with no task running the cancel changes nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(SHOW_PLEASE_WAIT);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// refreshMenuItem is set only here, so start and stop of the refresh spinner work only
			// after the menu is built.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before the refresh so refreshPlaylistView can scroll
				// back to it.
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.share:
				// Prefers the service's now-playing text while it is prepared, adding the stream
				// uri for remote items; otherwise it describes the playlist's current item, and an
				// empty result falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}

					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += streamItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getListeningToText(audioItem);
				}

				shareText = shareText.length() != 0 ? shareText : getString(R.string.listening_to, DisplayNames.getName(this, this.appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		if (!result) {
			// Handle options menu from parent classes.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO) {
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackInfoTextView;
					View headerView, lineView;
					TextView contentTextView;

					// A track with no title shows the track_has_no_title text instead of a blank
					// line.
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTextView.setText(trackInfoTitle);
						} else {
							trackInfoTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text are shown or hidden together,
					// so an empty value leaves no heading behind.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoArtist);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoAlbum);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoYear);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoShoutcast);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoDescription);
							contentTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to its content, so scrolling earlier
							// could stop short.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == SHOW_PLEASE_WAIT) {
			// gettingTrackInfoItem is restored from the bundle in onCreate, so when this runs
			// after recreation it still has the item to look up.
			final AudioItem localItem = gettingTrackInfoItem;
			if (localItem != null) {
				// Live streams get a metadata fetch, unless their uri equals lastBadHtml, in which
				// case the dialog opens at once with empty metadata.
				if (localItem.type.isLive()) {
					String itemUrl = localItem.uri;
					if (differsFromLastBadHtml(itemUrl)) {
						this.gettingTrackInfoItem = localItem;
						MetadataFetchTask.Listener metadataTaskListener = new Audio283042MetadataListener(this, localItem);
						MetadataFetchTask task = new MetadataFetchTask(metadataTaskListener);
						trackInfoTask = task;
						task.execute(itemUrl);
					} else {
						showTrackInfoDialog(localItem, StreamMetadata.empty());
					}
				} else {
					this.gettingTrackInfoItem = localItem;
					TrackInfoListener fileLoadTaskListener = new Audio283042TrackInfoListener(this, localItem);
					// Asset tracks are read through a file descriptor; other non-live tracks go to
					// a remote info lookup by uri.
					if (localItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(fileLoadTaskListener);
						trackInfoTask = assetTrackInfoTask;
						try {
							String itemUrl = localItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String path;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens the uri as given.
							if (audioFolder != null && !"".equals(audioFolder)) {
								path = audioFolder + "/" + itemUrl;
							} else {
								path = itemUrl;
							}
							assetTrackInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio283042BasicTrackInfoRunnable(this, localItem));
							}
						}
					} else {
						RemoteInfoTask fileLoadTask = new RemoteInfoTask(fileLoadTaskListener);
						trackInfoTask = fileLoadTask;
						fileLoadTask.execute(localItem.uri);
					}
				}
			} else {
				// With no item to look up, an error runnable is posted through the handler.
				if (handler != null) {
					handler.post(new Audio283042TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleModeItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleModePlaylist = getShuffleMode();
				if (shuffleModePlaylist == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItemId = R.id.shuffle_mode_off;
				} else {
					shuffleModeItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatModePlaylist = getRepeatMode();
				switch (repeatModePlaylist) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_FILESYSTEM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_FILESYSTEM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_FILESYSTEM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio283042_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long minAgeMilliseconds = TimeUnit.DAYS.toMillis(1);
				loadPlaylist(minAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(sGettingTrackInfoBundleKey, gettingTrackInfoItem);
		}
		outState.putString(sLastBad7HtmlBundleKey, lastBadHtml);
		outState.putBoolean(sShowingTrackInfoBundleKey, showingTrackInfo);
		// The scroll offset is captured only while the dialog is shown; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(sTrackInfoScrollYKey, trackInfoScrollY);
				}
			}
		}
		outState.putString(sTrackInfoTitleKey, trackInfoTitle);
		outState.putString(sTrackInfoAlbumKey, trackInfoAlbum);
		outState.putString(sTrackInfoArtistKey, trackInfoArtist);
		outState.putString(sTrackInfoYearKey, trackInfoYear);
		outState.putString(sTrackInfoShoutcastKey, trackInfoShoutcast);
		outState.putString(sTrackInfoDescriptionKey, trackInfoDescription);
		outState.putBoolean(sStartProgressWhenReadyBundleKey, startProgressWhenReady);
		outState.putBoolean(sNeedRefreshActionBundleKey, needRefreshAction);
		outState.putBoolean(sPlaylistIsExpandableKey, playlistExpandable);
		outState.putString(sTitleBarTextBundleKey, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent with BIND_AUTO_CREATE creates the service if needed; the playlist is
		// handed over in onServiceConnected.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to service states
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// bind to ringtone service results
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// bind to playlist states
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the latest version of the playlist and last-played track
		if (playlistExpandable && !Audio283042_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next updateSeekBar or setTitleText looks the views up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			// the music controls are a sibling view to everything else, add the background to it
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The title colour decides the control tints; white makes applyThemeColor fall back to the
		// toolbar theme.
		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Picks the active tint from the title colour, or for white from the contrast of the toolbar
	 * theme's colour, then derives the inactive tint from the theme. Play, pause, prev, next and
	 * the time texts take the active tint; shuffle and repeat start inactive until their
	 * indicators update.
	 */
	private void applyThemeColor(int titleColor) {
		if (titleColor == Color.WHITE) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, the active colour keeps whatever value it
			// had before.
			if (theme != 0) {
				int color = ThemeUtils.getThemeColor(this, theme);
				activeColor = ThemeUtils.getContrastColor(color);
			}
		} else {
			activeColor = titleColor;
		}
		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int color = ThemeUtils.getThemeColor(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(color, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays and to save the result,
		// then shows the refresh spinner; the outcome arrives as a PLAYLIST_EXPANDED or ERROR
		// broadcast.
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283042_PlaylistManager.class);

		// The list placed in the manager carries the id, stored modes and class name but is built
		// without the resource arrays, unlike the one built in onCreate; the manager receives the
		// array ids through the extras below.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio283042/playlist_768836_703316_283042";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Playlist expandedPlaylist = playlistExpander.build();
		Audio283042_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283042_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283042_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283042_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283042_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283042_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private boolean isPlaylistPlaying() {
		// True only when the service exists and its list matches ours; a paused or stopped service
		// still counts.
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean hasCellularPhone() {
		// A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The age limit goes to the manager as MAX_AGE_MILLISECS, and the reply arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.action.LOAD", null, this, Audio283042_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283042_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list; with no service list the new list is
		// handed over as it is, without copying a playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals the new one nothing needs relocating; when it
				// does not even match, the method returns and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int current = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the new list's item there is the track
					// the service reports. Otherwise the track is searched in the new list, first by
					// item and then by uri. Example: a track at index 3 that moved to index 5 yields 5.
					if (current == -1 || !newPlaylist.isValidIndex(current) || !newPlaylist.getItem(current).matches(audioService.getCurrentItem())) {
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null) {
							current = newPlaylist.indexOf(serviceTrackItem);
							if (current == -1) {
								current = newPlaylist.indexOf(serviceTrackItem.uri);
							}
						} else {
							current = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The service's state is copied into the list, which savePosition later needs to
				// be non-null.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void playTrack(int posn) {
		// The list's cursor moves first, even if the service is absent and nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(posn);
		}

		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; a null item or absent service sends nothing.
		AudioItem audioItem = audioAdapter != null ? (AudioItem) audioAdapter.getItem(posn) : null;
		if (audioItem != null && audioService != null) {
			// Set the service's playlist and tell it to play it
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", posn);
			startService(intent);

			// Nulling titleView makes the next updateSeekBar fetch and show the new now-playing
			// text.
			titleView = null;

			// If not yet bound, the play intent itself is used to bind, and onServiceConnected
			// repaints the seek bar once the connection arrives.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise points it at the current list, then
		// scrolls to the position savePosition stored.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283042);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Jump to the previously saved list position.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt(sSavedListIndexKey, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A playlist was refreshed, resume playing it
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void savePosition() {
		// Stores the first fully visible row, using 0 when none is fully visible, for example with
		// an empty list.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(sSavedListIndexKey, firstPosition);
					if (playlist != null) {
						// playlist.playbackState must not be null here, or name() throws.
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString(sSavedStateKey, state.name());

						int current = playlist.getCurrentIndex();
						editor.putInt(sSavedCurrentTrackKey, current);
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes further into pause.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist is placed in the manager before the SAVE request starts it, so the manager
		// saves this list.
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283042.PlaylistManager.action.SAVE", null, this, Audio283042_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283042_playlist.json");
		Audio283042_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void requestSoundWithPermission(int requestCode, int itemIndex) {
		// The pending type and index are stored first because the permission answer arrives later
		// in onRequestPermissionsResult or a dialog callback that needs them.
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission with pendingRingtoneType as its code, so
				// onRequestPermissionsResult routes it to the right sound type; cancel and dismiss
				// drop the pending request.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio283042.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case SET_RINGTONE_FILESYSTEM_PERMISSION_REQUEST_CODE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_FILESYSTEM_PERMISSION_REQUEST_CODE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_FILESYSTEM_PERMISSION_REQUEST_CODE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a ringtone is asked for on a device without telephony; otherwise
	 * SetRingtoneService receives the item, playlist folder and sound type.
	 */
	private void setItemAsSound(int itemIndex, int ringtoneType) {
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones can't be set on devices without telephony hardware.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the system setting needs no runtime grant, so the check passes there.
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String result = "";
		switch (ringtoneType) {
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
	 * With real metadata the title gains the current song two line breaks below it and the status
	 * block lists online state, listeners, peak, maximum and bitrate; with none the title stands
	 * alone and the block is empty. Artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
		// A metadata object is compared by reference with StreamMetadata.empty(), which counts as
		// no metadata.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			final String METADATA_LINE_BREAK = System.getProperty("line.separator");
			if (streamMetadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song "News" give "Radio", a blank line, then
				// "News".
				trackInfoTitle = audioItem.title + METADATA_LINE_BREAK + METADATA_LINE_BREAK + streamMetadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// A non-zero online value reads as online. Each following figure gets its own line.
			trackInfoShoutcast = new StringBuilder()
					.append(streamMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(METADATA_LINE_BREAK)
					.append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners))
					.append(METADATA_LINE_BREAK)
					.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners))
					.append(METADATA_LINE_BREAK)
					.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners))
					.append(METADATA_LINE_BREAK)
					.append(getString(R.string.metadata_bitrate, streamMetadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		// The lookup state is cleared straight away in the calling thread; the dialog swap happens
		// later on the handler's thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The please-wait dialog is removed before the info dialog is shown, so the
					// two never appear together, and the info always opens scrolled to the top.
					removeDialog(SHOW_PLEASE_WAIT);
					setTrackInfo(audioItem, streamMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	private boolean differsFromLastBadHtml(String url) {
		// A null url counts as not differing, so it is never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	private void setTotalTimeText(String position) {
		// The view is looked up lazily and cached; a layout without it makes the call do nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(position);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only when a playing state is reported and the service is on our list;
		// otherwise shows play, so exactly one of the two is visible.
		boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// Always looked up again because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service is on our list; otherwise it is
			// disabled and nothing else changes.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// The seek bar's maximum is the service's duration, in the same units as
					// getPosition, so progress and position line up.
					seekBar.setMax(duration);

					// The title is refreshed only after titleView was cleared by onStop or
					// playTrack.
					if (titleView == null) {
						String title = audioService.getNowPlayingText();
						setTitleText(title);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}

					// A playing service restarts the one-second progress loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Before the track is prepared there is no duration yet, so the bar simply
					// sits at zero.
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it plays our list, and the time text
				// follows the drag; programmatic updates do not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String position) {
		// The view is looked up lazily and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	private void setTitleText(String title) {
		// statusText is updated even when the view cannot be found, so the saved bundle still
		// carries the latest title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only changes the tint to active.
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			// ONE_TRACK gets its own icon; OFF and ALL_TRACKS share one icon and differ only in
			// tint.
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Updates the service, our list, the indicator and the stored preference together; the
		// options menu passes a null toast text, so those changes are silent.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences(sSharedPreferencesName, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(sRepeatModePrefsKey, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF and valueOf throws on an unknown name; the fallback
		// chain below runs only if getSharedPreferences returns null.
		Playlist.RepeatMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences(sSharedPreferencesName, 0);
		if (sharedPreferences != null) {
			String name = sharedPreferences.getString(sRepeatModePrefsKey, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/**
	 * Our list is shuffled right away; the service's list is shuffled only when it is absent from
	 * comparison or hasSameOrder reports a different order from ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Without a playlist of our own, the service's list is always shuffled when
				// shuffle is turned on.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences(sSharedPreferencesName, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(sPlaylistModePrefsKey, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sharedPreferences = getSharedPreferences(sSharedPreferencesName, 0);
		if (sharedPreferences != null) {
			String name = sharedPreferences.getString(sPlaylistModePrefsKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing a row of
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * One listener receives both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package;
	 * its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Reconciles the cache service's records with the playlist and the service's playback: it
	 * clears downloaded flags whose files are gone, starts queued downloads, and marks the current
	 * item's play state. The activity field must be set before execute, as doInBackground reads
	 * its fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio283042 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or cache service there is nothing to reconcile, so the result is
			// false and no repaint follows.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(changed);
			}

			boolean useCache = CacheSettings.isCacheEnabled();
			boolean autoPurgeCache = CacheSettings.isAutoDownloadEnabled();
			AudioService audioService = activity.audioService;
			if (audioService != null) {
				boolean serviceHasPlaylist = activity.playlist.matches(audioService.getPlaylist());
				// When the service is on another list an empty item is used, so no row counts as
				// current.
				AudioItem currentAudioItem = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = activity.playlist.size();
				int index = 0;
				// The loop checks for cancellation before each item, so onStop's cancel ends it
				// within one item.
				while (index < itemCount && !isCancelled()) {
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentAudioItem);

						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// Clear the downloaded flag when the cached file is gone.
							if (cacheItem.downloaded) {
								// The downloaded flag is cleared when caching is off, the uri is
								// null or empty, or the cached file no longer exists.
								if (!useCache || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getItemPath(uri)).exists()) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are downloaded only when isAutoDownloadEnabled returned
							// true, and never for live or non-downloadable items.
							if (cacheState == CacheItem.CacheState.QUEUED && autoPurgeCache) {
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									activity.audioCacheService.download(audioItem.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is no longer the
								// current track goes back to STOPPED.
								if (!serviceHasPlaylist || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Example: the current item while the service plays a stream becomes
						// STREAMING and sets changed; a paused service marks it PAUSED.
						if (serviceHasPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
					++index;
				}
			} else {
				// Without a service only the downloaded flags are checked.
				int itemCount = activity.playlist.size();
				int index = 0;
				while (index < itemCount && !isCancelled()) {
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;

						if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).downloaded) {
							if (!useCache || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getItemPath(uri)).exists()) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
					++index;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is repainted only when something changed and the task was not cancelled.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item the request is remembered in startProgressWhenReady and replayed
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a remembered request, so a spinner asked for before the menu existed is not
	 * started later.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	// PlaylistAdapter.ItemClickListener
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// PlaylistAdapter.ContextMenuListener
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		// Each entry uses the row's position as its item id; track info needs a real item, and the
		// ringtone entry also needs telephony hardware.
		if (playlist != null) {
			if (playlist.isValidIndex(itemPosition)) {
				AudioItem audioItem = playlist.getItem(itemPosition);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(TRACK_INFO_MENU_ID, itemPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				boolean canSetRingtone = ringtoneEnabled && hasCellularPhone();
				if (canSetRingtone) {
					menu.add(RINGTONE_MENU_ID, itemPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(NOTIFICATION_MENU_ID, itemPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ALARM_MENU_ID, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(SHARE_MENU_ID, itemPosition, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	// AndromoActivity
	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audio283042_activity_title);
		return activityTitle;
	}

	// AndromoActivity
	@Override
	protected String getActivityTypeForAnalytics() {
		String activityType = "Audio";
		return activityType;
	}

	// AndromoActivity
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// AndromoActivity
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// AndromoActivity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// AndromoActivity
	@Override
	protected boolean isParentReachable() {
		// Reachability is answered by the shared static helper.
		return sNavigationHelper.isReachable(this, "material");
	}

	// AndromoActivity
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
