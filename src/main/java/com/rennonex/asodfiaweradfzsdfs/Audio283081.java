/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService and mirrors the service's state in the seek bar, title, play/pause buttons
 * and shuffle/repeat indicators. The playlist is either built at once from resource arrays or,
 * when those arrays need expanding, loaded, expanded and saved as a JSON file by
 * Audio283081_PlaylistManager, whose results arrive as broadcasts. onStart binds the service and
 * registers three receivers, and onStop undoes all of it, so the service and the receivers are
 * live only while the screen is visible. Shuffle and repeat modes are kept in shared preferences
 * and are pushed to both the local and the service playlist. Per-track context actions cover track
 * info dialogs, sharing, caching, and setting a track as a system sound behind a chain of
 * permission steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState;
import com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener and as the PlaylistAdapter's row-click and context-menu
 * listener, so every control on the screen ends up in onClick, onItemClick or
 * onCreateItemContextMenu.
 */
public class Audio283081 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Background colour reported by onToolbarSwatchReady, which also paints the music controls
	 * with it.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is absent so that it
	 * can be saved in the bundle, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These strings hold what dialog 2 shows. showTrackInfo fills them, and they survive
	 * recreation through the bundle keys written in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up while the progress dialog 3 is up; null when no lookup is
	 * pending. Saving it lets a recreated activity know that a lookup was in progress.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running lookup task. It is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URI compared by hasNewErrorHtml: a metadata fetch for a live item starts only when the
	 * item's URI differs from this value.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need the playlist manager to expand them. In that case onStop
	 * saves the playlist and onRestart may reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshTrackList and onServiceConnected start track 0 once both the playlist and
	 * the service are available, and then clear the flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu. It is null before the menu exists and when the menu
	 * drops the refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu puts up
	 * the progress spinner once the item is there.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheSession playlistLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen. onCreate replaces it with DisplayNames.getDefaultId, and the share
	 * fallback text passes it to DisplayNames.getName.
	 */
	int themeColor = -1;
	/**
	 * The pending action (1 ringtone, 2 notification, 3 alarm) and list position are held across
	 * permission dialogs and the system settings screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one already
	 * shown instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colours only; applyThemeColors replaces both in onCreate. The active colour tints
	 * enabled controls, and the inactive one tints shuffle and repeat when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Together these stop onStart and playTrackAt from calling bindService twice before the
	 * connection callback arrives. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide both whether onCreateItemContextMenu adds an entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;
	/**
	 * Phase of the current-time blink, flipped on each tick of textBlinker.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted by
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283081_activity_title);
	}

	/**
	 * Produces "audio_event"; the analytics call sites throw the result away.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio283081.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls, the list and the playlist. The playlist is built here or requested
	 * from the manager; which one happens depends on whether the manager is already busy and
	 * whether the arrays need expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283081_activity_title);
		// The music controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated
		// root with the id from its own layout, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View content = stub.inflate();
			if (content == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields. updatePlayPauseButtons looks them up
		// again if they are still null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = DisplayNames.getDefaultId(this);
		}

		// Becomes true when the saved state shows a lookup in progress or the info dialog open;
		// the playlist load then asks for a max age of 0.
		boolean needTrackData = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null) {
				needTrackData = true;
			} else if (this.showingTrackInfo) {
				needTrackData = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen at once, before the service has reported
			// anything.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressStartPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Any refresh request from the previous instance is dropped here. When the manager is
		// idle, an expandable list is requested through the manager; any other list is built
		// directly from the resource arrays.
		this.refreshPending = false;
		if (!Audio283081_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283081_track_types,
					R.array.Audio283081_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86,400,000 ms is 24 hours. The value goes out as MAX_AGE_MILLISECS, and 0
				// replaces it when the track info must be rebuilt.
				long maxAgeMs = 86400000L;
				if (this.showingTrackInfo || needTrackData) {
					maxAgeMs = 0L;
				}

				this.loadPlaylistIfStale(maxAgeMs);
			} else {
				// This playlist comes straight from the resource arrays, with the stored shuffle
				// and repeat modes, and is shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.playlistId = "Audio283081/playlist_768836_703316_283081";
				expander = expander.fromResources(this,
						R.array.Audio283081_track_files,
						R.array.Audio283081_track_titles,
						R.array.Audio283081_track_descriptions,
						R.array.Audio283081_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshTrackList();
			}
		} else {
			// The manager is still loading or expanding, so the playlist stays null until its
			// broadcast arrives. Only a fresh launch recomputes the expandable flag; a recreated
			// activity keeps the saved values.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio283081_track_types,
						R.array.Audio283081_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Puts up the refresh spinner while an expansion is running, so the user sees that the
			// list is still being built.
			if (Audio283081_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the active colour from the toolbar theme, since no
		// swatch colour has arrived yet.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to AudioService and registers the three receivers. Each receiver field stays null
	 * while its receiver is not registered, and onStop unregisters and clears them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start, so a change made in preferences while the screen was hidden takes
		// effect.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent startServiceIntent = new Intent(
					"com.rennonex.asodfiaweradfzsdfs.audio.action.START",
					null, this, AudioService.class);
			startServiceIntent.putExtra(
					"com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
					0);
			// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running;
			// audioService stays null until playerConnection.onServiceConnected.
			this.bindService(startServiceIntent, this.playerConnection, 1);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Until the bind completes, audioService is null and this leaves the seek bar disabled.
		this.updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable list is brought up to date according to the
	 * manager's last status: after an expansion it is expanded again, and after a save it is
	 * reloaded if older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio283081_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and current track every time the screen leaves the
		// foreground; refreshTrackList reads the scroll position back.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes onStart in reverse: it saves the playlist, cancels the cache sync, unbinds the
	 * service and unregisters each receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No save is sent while the manager is still saving or expanding, so two writes of the
		// same file are not queued.
		if (this.playlistExpandable
				&& !Audio283081_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again. A
		// null title view also makes updateSeekBar refresh the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running would call back into this finished activity, so it is cancelled
		// here.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.gettingTrackInfo = null;
		this.audioService = null;

		if (this.textBlinker != null) {
			this.textBlinker.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int background, int headerText) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(headerText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, sharing is forced into the toolbar with its own icon; otherwise the item
		// is removed from the menu.
		if (this.showShareAction) {
			MenuItem menuItem = menu
					.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If showRefreshAction ran before
		// the menu existed, the pending spinner is shown now that the item can be found.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry that matches the stored mode. Any mode other than SEQUENTIAL
		// checks "shuffle on".
		MenuItem menuItem = menu
				.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = this.loadShuffleMode();
				MenuItem modeItem;
				if (mode == ShuffleMode.SEQUENTIAL) {
					modeItem = subMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = subMenu
							.findItem(R.id.shuffle_mode_on);
				}

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// The radio item is checked from the stored repeat mode, and an unknown mode falls back to
		// "off".
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = this.loadRepeatMode();
				int subResId;
				switch (mode) {
				case OFF:
					subResId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subResId = R.id.repeat_mode_all;
					break;
				default:
					subResId = R.id.repeat_mode_off;
				}

				MenuItem modeItem = subMenu.findItem(subResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean eventHandled = false;
		Intent intent;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			eventHandled = true;
			break;
		// The playback state is stored before the manager starts rebuilding the list, so the
		// scroll position and current track are not lost.
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			Audio283081.getEventName();
			this.getActivityTitleForAnalytics();
			eventHandled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
				eventHandled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				eventHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				eventHandled = true;
			}
			break;
		// The share text prefers what the service reports, but only once the service is prepared;
		// otherwise it is built from the local playlist's current item.
		case R.id.share:
			String currentTitle;
			if (this.audioService != null && this.audioService.isPrepared()) {
				StringBuilder sb = new StringBuilder();
				currentTitle = this.audioService.getNowPlayingText();
				// The service's placeholder no_track text is left out. For a prepared but untitled
				// local item the text would then be empty and falls back to the app name below.
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(this.getString(R.string.no_track))) {
					sb.append(this.getString(R.string.listening_to,
							currentTitle));
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}

					sb.append(currentItem.uri);
				}

				currentTitle = sb.toString();
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				currentTitle = this.buildNowPlayingText(this.playlist
						.getCurrentItem());
			} else {
				currentTitle = "";
			}

			// Reached only when neither source produced text; the message then names the app
			// through themeColor.
			if (currentTitle.length() == 0) {
				currentTitle = this.getString(R.string.listening_to,
						DisplayNames.getName(this, this.themeColor));
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", currentTitle);
			this.startActivity(intent);
			eventHandled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setPlaybackMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			// Stop is sent to the service as a start command carrying its stop action.
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}

			eventHandled = true;
			break;
		default:
			break;
		}
		return eventHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean eventHandled;
		// The item id carries the list position and the group id carries the action, as added in
		// onCreateItemContextMenu. An id of -1 goes straight to super.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {

			Intent intent;
			AudioItem audioItem;
			// Groups 1 to 3 set a track as a system sound. If the app may already change system
			// settings, the flow goes straight to the storage permission step; otherwise the
			// system settings screen is opened first.
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStorageThenSet(1, itemIndex);
					} else {
						this.requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStorageThenSet(2, itemIndex);
					} else {
						this.requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStorageThenSet(3, itemIndex);
					} else {
						this.requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String messageText = this.buildNowPlayingText(audioItem);
							if (messageText.length() == 0) {
								messageText = this
										.getString(
												R.string.listening_to,
												DisplayNames.getName(
														this, this.themeColor));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra(
									"android.intent.extra.TEXT",
									messageText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Only an item that exists opens dialog 3, and onPrepareDialog then starts
						// the lookup for gettingTrackInfo.
						audioItem.type.isLive();
						this.gettingTrackInfo = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// Caching with autoplay. A bound cache service is called directly; otherwise the same
			// request goes to AudioCacheService as a start command. Live streams and items that
			// cannot be downloaded are skipped.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri,
									false, true);
						} else {
							intent = new Intent(
									"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
									true);
							this.startService(intent);
						}

						Audio283081.getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as group 11 but with autoplay off, so the track is only stored.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri,
									false, false);
						} else {
							intent = new Intent(
									"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
									false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(itemIndex);
				Audio283081.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrackAt(itemIndex);
				Audio283081.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop (groups 16 and 17) act only when the service is playing this playlist
			// and the chosen row is its current item; for other rows nothing happens.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
				break;
			// Rewind: the track playing here is sought back to 0, and the cached progress of any
			// chosen item is reset to 0. The list is redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean needsRefresh;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist
									.getUri(itemIndex), 0);
						}

						needsRefresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(
								this.playlist.getUri(itemIndex), 0);
						needsRefresh = true;
					} else {
						needsRefresh = false;
					}

					if (needsRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the item's cached copy, either through the bound cache service or through a
			// DELETE start command.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent(
									"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
									audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			// Returns super's answer right away, so unknown groups are not reported as handled.
			default:
				return super.onContextItemSelected(item);
			}
			eventHandled = true;
		} else {
			eventHandled = super.onContextItemSelected(item);
		}
		return eventHandled;
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, shows it on the indicator, and
	 * stores it for loadShuffleMode.
	 */
	private void setPlaybackMode(ShuffleMode mode, String toastMessageText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// The service list is shuffled only when its order differs from the local one. After
		// onServiceConnected both fields can hold the same object, which was already shuffled
		// above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this
				.getSharedPreferences(
						"com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next loadShuffleMode call, for example in
				// onPrepareOptionsMenu, already sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessageText != null && toastMessageText.length() > 0) {
			this.showToast(toastMessageText);
		}

	}

	/**
	 * Hands the repeat mode to the service and to the local playlist, then updates the indicator
	 * and the stored preference in the same way as setPlaybackMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessageText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this
				.getSharedPreferences(
						"com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessageText != null && toastMessageText.length() > 0) {
			this.showToast(toastMessageText);
		}

	}

	/**
	 * Finishes a lookup: the task and pending item are cleared at once. The dialog work is posted
	 * to the UI thread, where it removes the progress dialog and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoLoader = null;
		this.gettingTrackInfo = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Audio283081.this
							.removeDialog(3);
					String title;
					String shoutcast;
					String lineBreak = System.getProperty("line.separator");
					// Without metadata only the item title is shown. Otherwise the current song is
					// added after a blank line, e.g. "Radio" and "Song" become "Radio", an empty
					// line, then "Song".
					if (metadata == null
							|| metadata == StreamMetadata.empty()) {
						title = item.title;
						shoutcast = "";
					} else {
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + lineBreak + lineBreak
									+ metadata.getSongTitle();
						} else {
							title = item.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();
						// Any non-zero online value counts as online. The block then lists current
						// and unique listeners, peak, maximum and bitrate, each on its own line.
						if (metadata.online != 0) {
							shoutcastBuilder
									.append(Audio283081.this
											.getString(R.string.metadata_status_online));
						} else {
							shoutcastBuilder
									.append(Audio283081.this
											.getString(R.string.metadata_status_offline));
						}

						shoutcastBuilder
								.append(lineBreak)
								.append(Audio283081.this
										.getString(
												R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners))
								.append(lineBreak)
								.append(Audio283081.this
										.getString(
												R.string.metadata_peak_listeners,
												metadata.peakListeners))
								.append(lineBreak)
								.append(Audio283081.this
										.getString(
												R.string.metadata_max_listeners,
												metadata.maxListeners))
								.append(lineBreak)
								.append(Audio283081.this
										.getString(
												R.string.metadata_bitrate,
												metadata.bitrate));
						shoutcast = shoutcastBuilder.toString();
					}

					Audio283081.this.trackInfoTitle = title;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// of dialog 2.
					Audio283081.this.trackInfoArtist = "";
					Audio283081.this.trackInfoAlbum = "";
					Audio283081.this.trackInfoYear = "";
					Audio283081.this.trackInfoShoutcast = shoutcast;
					Audio283081.this.trackInfoDescription = item.description;
					Audio283081.this.trackInfoScrollY = 0;
					Audio283081.this.showingTrackInfo = true;
					Audio283081.this.showDialog(2);
					Audio283081.this.hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the keys that onCreate reads back, so that the info dialog, a lookup in progress and
	 * the refresh spinner survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last stored value is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown during a lookup. The
	 * framework builds each id once, so removeDialog(3) is used to make every lookup start from a
	 * new progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this))
					.setCancelable(true)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so a recreated activity does
						// not reopen a dialog the user has dismissed.
						public void onClick(DialogInterface dialog, int which) {
							Audio283081.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Audio283081.this.showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running lookup and removes dialog 3, so the next
					// showDialog(3) rebuilds it and starts a new lookup through onPrepareDialog.
					if (Audio283081.this.trackInfoLoader != null) {
						Audio283081.this.trackInfoLoader.cancel(true);
						Audio283081.this.trackInfoLoader = null;
						Audio283081.this.gettingTrackInfo = null;
						Audio283081.this.removeDialog(3);
					}

				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. For dialog 2 it copies the trackInfo strings into the view; for
	 * dialog 3 it starts the lookup that will later call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// One pair of variables is reused for each section's heading and divider. A section is
		// shown only when its string is non-empty, and otherwise its heading, line and text are
		// all hidden.
		View artistLabelView;
		View lineView;
		TextView textView;
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}

				artistLabelView = this.trackInfoView
						.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				artistLabelView = this.trackInfoView
						.findViewById(R.id.album_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistLabelView = this.trackInfoView
						.findViewById(R.id.year_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistLabelView = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				artistLabelView = this.trackInfoView
						.findViewById(R.id.description_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out; scrolling before then would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0,
											Audio283081.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				// Live streams get a metadata fetch, unless the URI equals lastBadHtml, in which
				// case the dialog is filled at once from empty metadata.
				if (item.type.isLive()) {
					if (this.hasNewErrorHtml(item.uri)) {
						this.gettingTrackInfo = item;
						MetadataFetchTask.Listener listener = new Audio283081MetadataListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						this.trackInfoLoader = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						this.showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.gettingTrackInfo = item;
					TrackInfoListener listener = new Audio283081TrackInfoListener(this, item);
					// Asset tracks are opened as file descriptors from the app's assets, with the
					// playlist folder added in front when there is one, e.g. folder "music" and
					// "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						this.trackInfoLoader = assetTask;

						try {
							String assetName = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}

							assetTask.execute(this.getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.gettingTrackInfo = null;
							if (this.handler != null) {
								this.handler.post(new Audio283081BasicTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						this.trackInfoLoader = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio283081TrackInfoErrorRunnable(this));
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}

		}
	}

	/**
	 * A toolbar text colour of -1 means the active colour is taken from the toolbar theme. The
	 * inactive colour is then derived from the active one, and the controls are tinted with both.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor != -1) {
			this.activeColor = toolbarTextColor;
		} else {
			int id = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (id != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, id));
			}
		}

		this.inactiveColor = this.activeColor;
		int id = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (id != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils
					.getThemedContext(this, id), this.activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator repaint them from the modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Maps a sound type to its display name. It accepts only 1, 2 and 4 and throws for any other
	 * value, which is why the alarm action 3 is passed on as type 4.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case 1:
			result = this.getString(R.string.ringtone);
			break;
		case 2:
			result = this.getString(R.string.notification_sound);
			break;
		case 4:
			result = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Second step of setting a sound. The request code given to requestPermissions is the action
	 * code, 1 to 3, and onRequestPermissionsResult uses it to tell which sound to set.
	 */
	private void requestStorageThenSet(int permissionType,
			int index) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			boolean shouldShow = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE");
			if (shouldShow) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// -1 is DialogInterface.BUTTON_POSITIVE. The same listener also serves the
						// negative button, and any other button clears the pending action.
						case -1:
							ActivityCompat
									.requestPermissions(
											Audio283081.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Audio283081.this.pendingPermissionType);
							break;
						default:
							Audio283081.this.pendingPermissionType = -1;
							Audio283081.this.pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio283081.this.pendingPermissionType = -1;
						Audio283081.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						permissionType);
			}
		} else {
			// The permission is already granted, so the sound is set at once. Actions 1, 2 and 3
			// become sound types 1, 2 and 4.
			switch (permissionType) {
			case 1:
				this.setItemAsSound(index, 1);
				break;
			case 2:
				this.setItemAsSound(index, 2);
				break;
			case 3:
				this.setItemAsSound(index, 4);
			}

			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Request codes 1 to 3 come from requestStorageThenSet. A grant result of 0 is
	 * PERMISSION_GRANTED, and the pending state is cleared on every outcome, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setItemAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setItemAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setItemAsSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 there is no runtime check for changing system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * First step of setting a sound when system settings cannot be written. After the user
	 * confirms, the system page for this package opens, and onActivityResult with request code 50
	 * resumes the flow.
	 */
	private void requestWriteSettingsPermission(int permissionType,
			int index) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = index;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case -1:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
					Audio283081.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio283081.this.pendingPermissionType = -1;
					Audio283081.this.pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audio283081.this.pendingPermissionType = -1;
				Audio283081.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				positiveListener, cancelListener);
	}

	/**
	 * The OK and Cancel buttons share okListener, which tells them apart by the button value;
	 * cancelListener covers dismissing the dialog.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The result code is not read. canWriteSettings is asked again, and only a granted setting
		// with both pending values still set moves on to the storage step.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
					this.requestStorageThenSet(this.pendingPermissionType, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Formats an item as "title (artist, album, year)", leaving out empty parts; e.g. title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)". The result always goes through the
	 * listening_to format, even when the name is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				StringBuilder sb = new StringBuilder();
				sb.append(title);
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ").append(album);
						}

						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ").append(year);
						}
					} else if (haveYear) {
						sb.append(year);
					}

					sb.append(")");
				}

				// For a remote item the URI is appended after a space, so a shared message can be
				// opened by the receiver.
				if (item.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}

					sb.append(item.uri);
				}

				title = sb.toString();
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}

			name = title;
		}

		String description = this.getString(R.string.listening_to, name);
		return description;
	}

	/**
	 * Starts SetRingtoneService for a valid, non-live item. External storage must be mounted, and
	 * a ringtone is refused on a device without telephony. Every refusal is reported as a long
	 * toast.
	 */
	private void setItemAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					String message;
					if (item.type.isLive()) {
						message = this.getString(
								R.string.unable_to_set_live_stream,
								this.getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(
					R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the text before the view is looked up, so the text is kept for the bundle even
	 * before the controls exist.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * The pause button is shown only when the service is playing and is playing this playlist;
	 * otherwise the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonsEnabled = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (buttonsEnabled) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this
					.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (buttonsEnabled) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			// SHUFFLE keeps whatever drawable is set and only switches to the active tint, while
			// the other modes restore the plain shuffle icon with the inactive tint.
			case SHUFFLE:
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int resId;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
			// the active tint; OFF and unknown modes get the plain icon with the inactive tint.
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				resId = ThemeUtils.resolveColor(this,
						R.attr.colorPrimary);
				imageView.setColorFilter(resId);
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE, so only a device that reports it counts as having no
	 * telephony. A missing manager is treated as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf throws on a stored name that is not
	 * a constant, and the playlist, service and OFF fallbacks are reached only when the
	 * preferences object is null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences p = this
				.getSharedPreferences(
						"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
						0);
		if (p != null) {
			String name = p.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences p = this
				.getSharedPreferences(
						"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
						0);
		if (p != null) {
			String name = p.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), in this
	 * activity's own preferences, which are separate from the shared mode file; refreshTrackList
	 * scrolls back to it. The playback state and current track are added only when a playlist
	 * exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences p = this.getPreferences(0);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					if (this.playlist != null) {
						e.putString("playerState", this.playlist.playbackState
								.name());
						index = this.playlist.getCurrentIndex();
						e.putInt("currentTrack", index);
					}

					e.commit();
				}

			}
		}
	}

	/**
	 * Null-safe check that the service's playlist matches the local one; most controls and every
	 * service broadcast depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null
				&& this.playlist != null ? this.playlist
				.matches(this.audioService.getPlaylist()) : false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cached file exists
	 * on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getItemPath(uri)).exists();
	}

	// Carries the service's current position and playback state over to a freshly loaded playlist.
	private void syncTracks(Playlist loaded) {
		// If the service's list equals the current local list, only the playback state is copied.
		// If it matches neither that list nor the new one, the service is left alone and nothing
		// is handed over.
		if (this.audioService != null && loaded != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is used only if the loaded list's item there is
					// the item the service is actually playing. Otherwise the item is looked up in
					// the loaded list, first as an item, then by URI alone.
					if (index == -1 || !loaded.isValidIndex(index) || !loaded.getItem(index).matches(
							this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index found nowhere (-1) leaves the loaded list's own current index
					// unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				loaded.playbackState = this.audioService.getState();
			}

			// The service takes the loaded list even when it had no playlist at all.
			this.audioService.setPlaylist(loaded);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to load the saved JSON file unless it is older than maxAgeMs. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMs) {
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.LOAD",
				null, this, Audio283081_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283081_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);
		this.startService(intent);
	}

	/**
	 * Builds an empty playlist with the current id and modes and places it in the manager's static
	 * slot before the EXPAND command, so that the manager fills that instance from the resource
	 * arrays. The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio283081_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283081/playlist_768836_703316_283081";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.className = this.getClass().getName();
		Playlist p = expander.build();
		Audio283081_PlaylistManager.setPlaylist(p);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283081_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283081_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283081_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283081_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283081_playlist.json");
		// Has the manager save after expanding, which is why the PLAYLIST_EXPANDED handling does
		// not call savePlaylist itself.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * The playlist goes through the manager's static slot; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.action.SAVE",
				null, this, Audio283081_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283081_playlist.json");
		Audio283081_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls back to
	 * the row stored by savePlaybackState.
	 */
	void refreshTrackList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						this.playlist,
						R.layout.audio_list_row_audio283081);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences p = this.getPreferences(0);
			if (p != null) {
				int index = p.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			if (this.refreshPending && this.playlist != null
					&& this.audioService != null) {
				boolean sameAsService = this.playlist.matches(this.audioService
						.getPlaylist());
				// Reads as isStopped() || (isPaused() && !sameAsService): a stopped service, or a
				// service paused on another list, starts this list from track 0.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
					this.playTrackAt(0);
				}

				this.refreshPending = false;
			}

		}
	}

	/**
	 * The local current index is set first. The item is then taken from the adapter, and an index
	 * with no item returns before the service is touched.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar refresh the title from
			// the service.
			this.trackTitleView = null;
			// If the service is not bound yet, the play intent also binds it, and updateSeekBar
			// then runs from onServiceConnected instead of here.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, 1);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio283081.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio283081.this.serviceBound = true;
			Audio283081.this.updateSeekBar();
			if (Audio283081.this.audioService.getState() == PlaybackState.Paused) {
				if (Audio283081.this.textBlinker != null) {
					Audio283081.this.textBlinker.start();
				}
			}

			if (Audio283081.this.playlist != null && Audio283081.this.audioService != null) {
				Playlist servicePlaylist = Audio283081.this.audioService.getPlaylist();
				// A non-empty service list that matches the local one replaces it, so screen and
				// service share one object and one position. An empty service list gets the local
				// one instead, and a different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio283081.this.playlist.matches(servicePlaylist)) {
						Audio283081.this.playlist = servicePlaylist;
						Audio283081.this.audioService.startIndex = 0;
						Audio283081.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio283081.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio283081.this.audioService.setPlaylist(Audio283081.this.playlist);
					Audio283081.this.audioService.startIndex = 0;
					Audio283081.this.audioService.setAutoPlay(false);
				}

				if (Audio283081.this.refreshPending) {
					Audio283081.this.playTrackAt(0);
					Audio283081.this.refreshPending = false;
				}
			}

			Audio283081.this.updateShuffleIndicator(Audio283081.this.loadShuffleMode());
			Audio283081.this.updateRepeatIndicator(Audio283081.this.loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio283081.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio283081.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio283081.this.cacheServiceBound = true;
			Audio283081.this.audioCacheService.switchCache("Audio283081_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio283081.this.cacheServiceBound = false;
			Audio283081.this.playlistLoadTask = null;
		}
	};
	/**
	 * Each tick toggles the current-time view between visible and invisible. It is started for the
	 * paused state and stopped, with the view made visible again, when preparing, playing or
	 * stopped.
	 */
	private BlinkController textBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (Audio283081.this.currentTimeView != null) {
				if (Audio283081.this.textBlinkOn) {
					Audio283081.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio283081.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio283081.this.textBlinkOn = !Audio283081.this.textBlinkOn;
			}

		}
	});

	/**
	 * Looks the seek bar up again on every call. It is enabled only when the service plays this
	 * playlist, and until the service is prepared its progress stays at 0.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		int position;
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					position = this.audioService.getPosition();
					// -1 from the service means the position is unknown, so the bar and the time
					// text show 0 and "0:00".
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					position = this.audioService.getDuration();
					if (position != -1) {
						this.setTotalTimeText(TimeFormatter.format(position));
					} else {
						this.setTotalTimeText("0:00");
					}

					// The one-second polling is started only while playing; progressUpdater keeps
					// rescheduling itself until playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A new listener is set on every call. A seek is sent only for user drags while
				// the service plays this playlist, but the time text follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						if (fromUser && Audio283081.this.audioService != null) {
							if (Audio283081.this.isPlayingPlaylist()) {
								Audio283081.this.audioService.seekTo(progress);
							}

							Audio283081.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}

		}
	}

	/**
	 * Shows the spinner in the refresh item, or records that it is wanted if the menu has not been
	 * built yet.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressStartPending = false;
		} else {
			this.progressStartPending = true;
		}

	}

	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoLoader = null;
		this.gettingTrackInfo = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * Always clears the pending flag, so a menu created later does not bring the spinner back.
	 */
	void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.progressStartPending = false;
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
	 */
	private boolean hasNewErrorHtml(String url) {
		boolean result = false;
		if (url != null && !url.equals(this.lastBadHtml)) {
			result = true;
		}

		return result;
	}

	/**
	 * Polls the service's position once a second while it is playing and stops rescheduling as
	 * soon as it is not.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (Audio283081.this.audioService != null) {
				if (Audio283081.this.seekBar != null) {
					int position = Audio283081.this.audioService.getPosition();
					if (position != -1) {
						Audio283081.this.seekBar.setProgress(position);
						Audio283081.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio283081.this.seekBar.setProgress(position);
						Audio283081.this.setCurrentTimeText("0:00");
					}

					if (Audio283081.this.audioService.isPlaying()) {
						Audio283081.this.seekBar.postDelayed(Audio283081.this.progressUpdater, 1000L);
					}
				}

			}
		}
	};

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			// Play hands the local playlist to the service and plays its current index, or index 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					Intent intent;
					int index;
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio283081.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this list. Otherwise only the
				// local current index moves and the rows are redrawn, and with no playlist an
				// error toast is shown.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes, and the toast confirms the
				// new state.
				if (this.loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setPlaybackMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaybackMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode mode = this.loadRepeatMode();
				switch (mode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	private void setTotalTimeText(String formattedTotalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(formattedTotalTime);
		}

	}

	private void setCurrentTimeText(String formattedCurrentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(formattedCurrentTime);
		}

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			Audio283081.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playingThisPlaylist = true;
				// Reads as service == null || (service playlist != null && !matches). The check
				// runs before the local list is replaced, so it compares against the old list, and
				// a service with no playlist counts as playing this one.
				if (Audio283081.this.audioService == null || Audio283081.this.audioService
						.getPlaylist() != null && !Audio283081.this.audioService
						.getPlaylist().matches(Audio283081.this.playlist)) {
					playingThisPlaylist = false;
				}

				// The stored modes override whatever the loaded file holds, so the user's latest
				// choice wins.
				RepeatMode repeatMode = Audio283081.this.loadRepeatMode();
				ShuffleMode shuffleMode = Audio283081.this.loadShuffleMode();
				Playlist playlist = Audio283081_PlaylistManager
						.getPlaylist();
				if (playlist != null) {
					Audio283081.this.playlist = playlist;
					Audio283081.this.playlist.repeatMode = repeatMode;
					Audio283081.this.playlist.shuffleMode = shuffleMode;
					Audio283081.this.syncTracks(Audio283081.this.playlist);
					Audio283081.this.refreshTrackList();
					Audio283081.this.updateShuffleIndicator(Audio283081.this
							.loadShuffleMode());
					Audio283081.this.updateRepeatIndicator(Audio283081.this
							.loadRepeatMode());
					// The loaded list is written back at once through the manager.
					Audio283081.this.savePlaylist();
					if (playingThisPlaylist) {
						Audio283081.this.audioService
								.setPlaylist(Audio283081.this.playlist);
						Audio283081.this.audioService.startIndex = 0;
					}

					Audio283081.this.updateSeekBar();
					if (Audio283081.this.audioService != null && Audio283081
							.this.isPlayingPlaylist()
							&& Audio283081.this.audioService.getState() == PlaybackState.Paused) {
						if (Audio283081.this.textBlinker != null) {
							Audio283081.this.textBlinker.start();
						}
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio283081.this.expandPlaylist();
			} else {
				PlaylistStatus status;
				if ("com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					boolean playingThisPlaylist = true;
					if (Audio283081.this.audioService == null || Audio283081.this
							.audioService
							.getPlaylist() != null && !Audio283081.this.audioService
							.getPlaylist()
							.matches(Audio283081.this.playlist)) {
						playingThisPlaylist = false;
					}

					RepeatMode repeatMode = Audio283081.this.loadRepeatMode();
					ShuffleMode shuffleMode = Audio283081.this
							.loadShuffleMode();
					Playlist playlist = Audio283081_PlaylistManager
							.getPlaylist();
					if (playlist != null) {
						Audio283081.this.playlist = playlist;
						Audio283081.this.playlist.repeatMode = repeatMode;
						Audio283081.this.playlist.shuffleMode = shuffleMode;
						Audio283081.this.syncTracks(Audio283081.this.playlist);
						Audio283081.this.refreshTrackList();
						Audio283081.this.updateShuffleIndicator(Audio283081.this
								.loadShuffleMode());
						Audio283081.this.updateRepeatIndicator(Audio283081.this
								.loadRepeatMode());
						if (playingThisPlaylist) {
							Audio283081.this.audioService
									.setPlaylist(Audio283081.this.playlist);
							Audio283081.this.audioService.startIndex = 0;
						}
					}

					Audio283081.this.hideRefreshAction();
				} else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action) && "com.rennonex.asodfiaweradfzsdfs.Audio283081.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
					String name = intent
							.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
					// The STATUS extra holds a PlaylistStatus name, and only ERROR_EXPANDING hides
					// the refresh spinner.
					if (name != null) {
						status = PlaylistStatus.valueOf(name);
						switch (status) {
						case ERROR_EXPANDING:
							Audio283081.this.hideRefreshAction();
							break;
						default:
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Mirrors the service's broadcasts on screen. Every broadcast is ignored unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio283081.this.isPlayingPlaylist()) {
				return;
			}

			if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
				intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to hold a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(name);
				switch (state) {
				case Preparing:
					if (Audio283081.this.audioService != null) {
						Audio283081.this.setTrackTitle(Audio283081.this.audioService.getNowPlayingText());
					}

					Audio283081.this.updatePlayPauseButtons(true);
					if (Audio283081.this.textBlinker != null && Audio283081.this.currentTimeView != null) {
						Audio283081.this.textBlinker.stop();
						Audio283081.this.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (Audio283081.this.seekBar != null) {
						Audio283081.this.seekBar.setProgress(0);
					}

					Audio283081.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (Audio283081.this.seekBar == null) {
						Audio283081.this.seekBar = (SeekBar) Audio283081.this.findViewById(R.id.seekbar);
					}

					if (Audio283081.this.seekBar != null) {
						Audio283081.this.seekBar.setProgress(0);
					}

					Audio283081.this.setCurrentTimeText("0:00");
					Audio283081.this.updatePlayPauseButtons(false);
					if (Audio283081.this.textBlinker != null && Audio283081.this.currentTimeView != null) {
						Audio283081.this.textBlinker.stop();
						Audio283081.this.currentTimeView.setVisibility(View.VISIBLE);
					}

					// A stopped player clears the title, unless the title is the no_track
					// placeholder.
					if (Audio283081.this.statusText != null && !Audio283081.this
							.statusText.equals(Audio283081.this.getString(R.string.no_track))) {
						Audio283081.this.setTrackTitle("");
					}
					break;
				case Playing:
					// Playing calls updateSeekBar, which reloads duration and position and starts
					// the one-second polling.
					Audio283081.this.updateSeekBar();
					Audio283081.this.updatePlayPauseButtons(true);
					if (Audio283081.this.textBlinker != null && Audio283081.this.currentTimeView != null) {
						Audio283081.this.textBlinker.stop();
						Audio283081.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					Audio283081.this.updatePlayPauseButtons(false);
					if (Audio283081.this.textBlinker != null) {
						Audio283081.this.textBlinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows, so per-row playback marks follow the
				// service.
				RecyclerView.Adapter adapter = Audio283081.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int position;
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio283081.this.seekBar != null) {
						position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						Audio283081.this.seekBar.setProgress(position);
						Audio283081.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else {
					String label;
					if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action
					)) {
						label = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
						// Empty text becomes the no_track placeholder. While stopped, any real
						// text is blanked unless the current title is already the placeholder.
						if (label == null || label.length() == 0) {
							label = Audio283081.this.getString(R.string.no_track);
						} else if (Audio283081.this.audioService != null && Audio283081.this.audioService.getState() == PlaybackState.Stopped && Audio283081.this.statusText != null && !Audio283081.this.statusText.equals(Audio283081.this
								.getString(R.string.no_track))) {
							label = "";
						}

						Audio283081.this.setTrackTitle(label);
					} else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
						if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
							label = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
							if (label != null) {
								Audio283081.this.setTrackTitle(label);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Background pass that brings the cache records in line with the files on disk and with the
	 * player. The activity field must be set before execute, since doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio283081 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needAdapterUpdate;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean keepCacheFiles = CacheSettings.isCacheEnabled();
				boolean retryFailedDownloads = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				boolean currentItemIsValid;
				int i;
				CacheItem.CacheState itemStatus;
				boolean itemIsCurrent;
				int itemCount;
				if (this.activity.audioService != null) {
					// Status marks are only trusted when the service plays this playlist;
					// otherwise the empty item stands in for the current one, so no item counts as
					// current.
					currentItemIsValid = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (currentItemIsValid) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					itemCount = this.activity.playlist.size();
					needAdapterUpdate = false;

					for (i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String avail = trackItem.uri;
							itemIsCurrent = trackItem.matches(currentItem);
							if (this.activity.audioCacheService.containsItem(avail)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(avail);
								// A downloaded record whose file is gone, or any downloaded record
								// when caching is disabled, is marked as not downloaded.
								if (cacheItem.downloaded
										&& !(keepCacheFiles && this.activity.cachedFileExists(avail))) {
									this.activity.audioCacheService.setItemDownloaded(avail, false);
									needAdapterUpdate = true;
								}

								itemStatus = cacheItem.state;
								// With auto-download on, QUEUED items are downloaded again.
								// Without it, a PLAYING or STREAMING mark on an item that is not
								// the current one is reset to STOPPED.
								if (retryFailedDownloads && itemStatus == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
										this.activity.audioCacheService.download(trackItem.uri, false, false);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
										&& (!currentItemIsValid || !itemIsCurrent)) {
									this.activity.audioCacheService.setItemStatus(avail, CacheItem.CacheState.STOPPED);
									needAdapterUpdate = true;
								}
							}

							// The current item's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (currentItemIsValid && itemIsCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(avail, CacheItem.CacheState.STREAMING);
										needAdapterUpdate = true;
									} else {
										this.activity.audioCacheService.setItemStatus(avail, CacheItem.CacheState.PLAYING);
										needAdapterUpdate = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(avail, CacheItem.CacheState.PAUSED);
									needAdapterUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled.
					itemCount = this.activity.playlist.size();
					needAdapterUpdate = false;

					for (i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (this.activity.audioCacheService.containsItem(uri)
									&& this.activity.audioCacheService.getItem(uri).downloaded
									&& !(keepCacheFiles && this.activity.cachedFileExists(uri))) {
								this.activity.audioCacheService.setItemDownloaded(uri, false);
								needAdapterUpdate = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.audioCacheService;
				}
				needAdapterUpdate = false;
			}

			// The result is true when any record changed, so onPostExecute redraws the list only
			// then.
			return new Boolean(needAdapterUpdate);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needAdapterUpdate = (Boolean) result;
			if (!this.isCancelled() && needAdapterUpdate && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
			}

		}
	}


}
