/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds AudioService to play
 * it, and drives playback by sending the service play, pause, stop, next and previous intents. The
 * playlist is either built directly from resource arrays or, when it can expand, loaded, expanded
 * and saved as a JSON file through the Audio283091_PlaylistManager service. That service hands
 * playlists back and forth through its static current-playlist slot and reports results by
 * broadcast. Binding and three broadcast receivers are set up in onStart and torn down in onStop;
 * the receivers keep the seek bar, buttons, title and list in step with the service. Shuffle and
 * repeat modes are stored in a shared preferences file and copied onto both the local playlist and
 * the service's playlist. Setting a track as ringtone, notification or alarm sound first checks
 * the write-settings permission, then the storage permission, carrying the pending request in two
 * fields across those prompts.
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

import com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState;
import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;
import com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons and as the adapter's row-click
 * and row context-menu listener.
 */
public class Audio283091
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sharedFlag = true;
	/**
	 * One checker instance is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it from DisplayNames, and the share paths use its
	 * display name when they have no track text.
	 */
	int fallbackTitle = -1;
	/**
	 * Together with pendingRequestValue, holds a sound request across the write-settings screen
	 * and the runtime permission prompt: the type is the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and the value is the playlist index. -1 in either field means no
	 * request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyColorScheme during onCreate; accent marks active controls
	 * and tint marks inactive indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback and serviceBinding is set before bindService,
	 * so onStart does not bind a second time while a bind is still in flight. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context menu
	 * and the toolbar share action; the selection handler checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick; because it starts false, the first tick hides the current-time
	 * text.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so the track-info callbacks post their dialog
	 * work through it onto that thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection; while it is null, download and delete requests are sent to
	 * AudioCacheService as start intents instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The local playlist; onServiceConnected may replace it with the service's own instance when
	 * the two match, so both then share one current index.
	 */
	private Playlist playlist;
	private View trackInfoView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSession cacheSession;
	/**
	 * The last text put in the title bar, saved in the instance state so the title survives
	 * recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is made.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean refreshAction;
	boolean showingTrackInfo;
	private CacheCleanupTask cleanupTask;
	/**
	 * Scroll offset of the track-info dialog, saved when the dialog is showing and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched for dialog 3; it is kept in the instance state so a
	 * recreated screen can show the track info again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI equal to this value is not fetched again; the info dialog shows empty metadata
	 * for it instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager rather than built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; when true, refreshPlaylistView and onServiceConnected start track 0 and
	 * then clear it.
	 */
	private boolean refreshPending;
	/**
	 * Set while the framework is collecting the retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing this screen and the "material" key.
		return navigationHelper.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent screens come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283091_activity_title);

		// Inflates the music controls into the stub; with NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout, which onToolbarSwatchReady later looks up.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The null checks let a button already found earlier be kept; updatePlayPauseButtons does
		// the same lazy lookup.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// The list uses a fixed-size linear layout; the adapter is attached later by
		// refreshPlaylistView once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, so a value already set on this instance is kept.
		if (fallbackTitle == -1) {
			fallbackTitle = DisplayNames.getDefaultId(this);
		}

		boolean showTrackInfo = false;

		// Restores the state written by onSaveInstanceState; every key must match the one used
		// there, including the "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch that was in progress counts as showing track info, which affects
			// the load age chosen below.
			showTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the playlist manager is not already loading, this decides how the playlist is
		// obtained: expandable playlists are loaded from the saved file, others are built straight
		// from the resource arrays.
		if (!Audio283091_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio283091_track_types,
				R.array.Audio283091_track_files);

			if (playlistExpandable) {
				refreshAction = true;
				// The maximum age is 0 when track info is showing or being fetched, otherwise one
				// day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the same figure onRestart uses.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
			} else {
				// The fixed playlist is built from the four parallel resource arrays (files,
				// titles, descriptions, types) with the stored shuffle and repeat modes, then
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio283091/playlist_768836_703316_283091";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio283091_track_files,
					R.array.Audio283091_track_titles, R.array.Audio283091_track_descriptions,
					R.array.Audio283091_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;

				ShuffleMode shuffleMode = loadShuffleMode();
				RepeatMode repeatMode = loadRepeatMode();
				tracks.shuffleMode = shuffleMode;
				tracks.repeatMode = repeatMode;

				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A load already running is left alone; on a fresh start only the expandable flag and
			// refresh action are worked out again, while a restored bundle keeps its saved values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283091_track_types,
					R.array.Audio283091_track_files);
				refreshAction = playlistExpandable;
			}
			// If an expansion is in progress the spinner is requested; before the menu exists this
			// only sets progressPending.
			if (Audio283091_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyColorScheme to take its colours from the toolbar theme rather than from a
		// supplied text colour.
		applyColorScheme(-1);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running track-info fetch and forgets its item so no callback posts a dialog
		// for a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Only drops the reference; the binding itself is released in onStop.
		this.audioService = null;

		// Stops the paused-time blinking so its runnable no longer touches the views.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Re-reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
			// if it is not running. The connection callback then fills audioService.
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",null,
				Audio283091.this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// all three, so every start registers them afresh and a second start never registers them
		// twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Usually runs before the service connection completes, in which case it just disables the
		// seek bar; onServiceConnected calls it again.
		updateSeekBar();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist on leaving the screen unless the manager is already saving
		// one.
		if (playlistExpandable && !Audio283091_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancels the cache cleanup task so it does not redraw the list after the screen stops.
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// Unbinds only if the connection completed, and clears both flags so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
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

		// Dropping these cached views forces fresh lookups later; a null title view also lets
		// updateSeekBar refill the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		// The pending item is written only when a fetch is in progress; its presence on restore is
		// what reopens the track-info flow.
		if (pendingTrackInfoItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing; otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", progressPending);
		outstate.putBoolean("NeedRefreshAction", refreshAction);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining state for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and playback state each time the screen pauses, so
		// refreshPlaylistView can scroll back.
		saveListPosition();

		retainingInstance = false;
	}


	@Override
	protected void onUserLeaveHint() {

	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to an expandable playlist, the ad is refreshed and the playlist manager's
		// last status decides the next step: after an expansion the playlist is expanded again,
		// after a save it is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio283091_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283091_activity_title);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Gives true when there is no TelephonyManager or its phone type is anything but
	 * PHONE_TYPE_NONE, so only a device that reports no phone radio gets false; that false hides
	 * the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}


	@Override
	public final void onItemClick(int index) {
		// Negative indices come from rows without a position and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		// The two analytics getters run for their effect only; their return values are discarded.
		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Builds "title (album, artist, year)", keeping only the non-empty parts, then appends the URI
	 * for remote items. For example, title "Song", album "A", year "1999" and no artist give "Song
	 * (A, 1999)". With no title the URI alone is used, and a null item gives an empty text. The
	 * result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String desc = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// present; otherwise the bare title is used.
				if (hasAlbum || hasArtist || hasYear) {
					desc += item.title;
					desc += " (";
					if (hasAlbum) {
						desc += item.album;
						if (hasArtist) {
							desc += ", " + item.artist;
						}
						if (hasYear) {
							desc += ", " + item.year;
						}
					} else if (hasArtist) {
						desc += item.artist;
						if (hasYear) {
							desc += ", " + item.year;
						}
					} else if (hasYear) {
						desc += item.year;
					}
					desc += ")";
				} else {
					desc += item.title;
				}
				
				// For a remote item the URI follows the title text, separated by one space.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				desc = item.uri;
			}
		}

		return getString(R.string.listening_to, desc);
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each entry's group id names the action and its item id carries the playlist index;
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				// The track-info entry is offered only when the index resolves to an item.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a device that reports a phone radio.
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int pos = menuItem.getItemId();
		// Items added by onCreateItemContextMenu carry the playlist index as their id, so -1 marks an
		// item from elsewhere.
		if (pos == -1) {
			handled = super.onContextItemSelected(menuItem);
		} else {
			// The group id chooses the action and pos is the playlist index the entry was built
			// for.
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Sound entries first need permission to write system settings; without it the
					// settings screen is requested, and onActivityResult resumes the same request
					// when it is granted.
					if (canWriteSettings()) {
						setSoundWithPermission(1, pos);
					} else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, pos);
					} else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, pos);
					} else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			// Shares the row's description as plain text; if that text is empty, the screen's
			// display name is used instead.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String desc = buildNowPlayingText(item);
							if (desc.length() == 0) {
								desc = getString(R.string.listening_to, DisplayNames.getName(this, fallbackTitle));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						item.type.isLive();
						// Storing the item before showDialog(3) matters: onPrepareDialog for the
						// progress dialog reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Downloads only items that are downloadable and not live. The bound cache service is
			// called directly; otherwise AudioCacheService is started with a DOWNLOAD intent.
			// Group 11 asks for autoplay and group 12 does not.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent serviceIntent = new Intent(
								"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
								item.uri);
							serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent serviceIntent = new Intent(
								"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
								item.uri);
							serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the service holds this same playlist and the
			// chosen row is its current track. Auto-play is turned off first so the service does
			// not advance on its own.
			case 16:
				if (audioService != null && playlist != null) {
					boolean shouldStop = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						shouldStop = true;
					}
					if (shouldStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, Audio283091.this,
							audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean shouldStop = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						shouldStop = true;
					}
					if (shouldStop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, Audio283091.this,
							audioService.getClass()));
					}
				}
				break;
			// Resets a track's saved progress to 0. On the current track of the service's playlist
			// it also seeks playback to 0. The cache progress changes only while the cache service
			// is bound, and the list is redrawn when anything was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean shouldReset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						shouldReset = true;
					}
					if (shouldReset) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						}

						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes a cached item through the bound cache service, or by starting
			// AudioCacheService with a DELETE intent while it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(pos);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent serviceIntent = new Intent(
								"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
								item.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return handled;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows track details. Its view is kept in trackInfoView because onPrepareDialog
		// fills it and onSaveInstanceState reads its scroll offset.
		if (id == 2) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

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
		} else if (id == 3) {
			// Dialog 3 is the indeterminate "getting track info" progress shown while a fetch
			// runs.
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields on each showing; any section whose text is
		// empty has its heading, rule and text hidden.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would be clamped to the height before the text was
						// laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Opening dialog 3 is what starts the fetch for the pending item. Live streams get
			// stream metadata, assets are read through an asset file descriptor, and other items
			// are fetched by URI. Each task reports back through a callback that ends in
			// showTrackInfo.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					String uri = item.uri;
					// A stream whose URI equals lastBadHtml is not fetched again and shows empty
					// metadata straight away; a null URI takes this branch too.
					if (isDifferentFromLastBadHtml(uri)) {
						pendingTrackInfoItem = item;

						AudioItemDownloadCallback callback = new AudioItemDownloadCallback(this, item);

						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					AudioInfoLoadedCallback callback = new AudioInfoLoadedCallback(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set,
							// e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								uri = playlist.folder + "/" + uri;
							}

							task.execute(getAssets().openFd(uri));
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// item's result is posted to the handler so the progress dialog is
							// still resolved.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoLoadedRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example when the dialog is reopened after its item was
				// cleared, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio283091TrackInfoErrorRunnable(this));
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share action is forced into the toolbar with its icon;
		// otherwise the share item is removed.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started here.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	/**
	 * Checks the submenu entries that match the stored modes; every shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {

				ShuffleMode mode = loadShuffleMode();
				MenuItem menuItem = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {

				RepeatMode mode = loadRepeatMode();
				int id = 0;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = repeatSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem optionsMenuItem) {
		boolean handled = false;
		switch (optionsMenuItem.getItemId()) {
		case R.id.stop:
			handled = true;

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio283091.this, audioService.getClass()));
			}
			break;
		case R.id.goto_current_track:
			handled = true;

			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		// The shuffle entries report not handled even after switching mode, so the selection also
		// reaches the superclass.
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat entries apply only when a playlist exists; without one the item falls through to
		// the superclass.
		case R.id.repeat_mode_off:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		// The list position is saved before expanding so the list scrolls back to it when the
		// expanded playlist arrives.
		case R.id.refresh:
			handled = true;
			saveListPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			handled = true;
			String desc = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the URI for a remote current item. If the service is not prepared, the local
			// current item is used instead, and the screen's name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				desc = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, DisplayNames.getName(this, fallbackTitle));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, desc);


			startActivity(shareIntent);
			break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(optionsMenuItem);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. If permission is now granted,
		// the stored request continues into the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					setSoundWithPermission(pendingRequestType, pendingRequestValue);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Hands the local playlist to the service and plays from the local current index,
				// or from 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio283091.this,
					audioService.getClass());
				serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
					0);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio283091.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio283091.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn to show the new current row.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio283091.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, Audio283091.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for the
			// new state.
			ShuffleMode mode = loadShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(mode = ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(mode = ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			RepeatMode mode = loadRepeatMode();
			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			}
		}

	}


	/**
	 * Here type is a RingtoneManager constant (1 ringtone, 2 notification, 4 alarm), not a
	 * context-menu group. The work is done by SetRingtoneService, which receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				} else if (item.type.isLive()) {
					// Live streams cannot become a sound, and a ringtone needs a device that
					// reports a phone radio.
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
						item);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
						type);

					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Records the request first so the permission result can finish it. Without storage permission
	 * it asks for it, using the context-menu group (1 to 3) as the request code, and shows a
	 * rationale dialog first when Android suggests one.
	 */
	private void setSoundWithPermission(int requestType, int id) {
		pendingRequestType = requestType;
		pendingRequestValue = id;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio283091.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestValue = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		} else {
			// With permission granted, maps the group to a RingtoneManager type (3 becomes
			// TYPE_ALARM, value 4) and clears the pending request.
			switch (requestType) {
			case 1:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}


	/**
	 * Request codes 1 to 3 are the groups passed by setSoundWithPermission; the stored index picks
	 * the row. The pending request is cleared whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}


	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both OK and Cancel, so callers switch on the button
		// value.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * Can be called from a fetch callback; the UI work is posted to the main-thread handler. The
	 * fetch state is cleared at once so a later cancel or recreation starts no new fetch.
	 */
	void showTrackInfo(final AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			final StreamMetadata pendingMetadata = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before the details dialog opens.
					removeDialog(3);

					if (pendingMetadata != null && pendingMetadata != StreamMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						// With a song title in the metadata, the title becomes the item title, a
						// blank line, then the song, e.g. "Station\n\nArtist - Song".
						if (pendingMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + pendingMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream section lists online status, current and unique listeners,
						// peak and maximum listeners, and bitrate, one per line.
						trackInfoShoutcast = (pendingMetadata.online != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
							+ lineSep + getString(R.string.metadata_current_listeners,
							pendingMetadata.currentListeners, pendingMetadata.uniqueListeners)
							+ lineSep + getString(R.string.metadata_peak_listeners,
							pendingMetadata.peakListeners)
							+ lineSep + getString(R.string.metadata_max_listeners,
							pendingMetadata.maxListeners)
							+ lineSep + getString(R.string.metadata_bitrate,
							pendingMetadata.bitrate);
					} else {
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					}
					// Artist, album and year are not filled by this path, so onPrepareDialog hides
					// their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}


	/**
	 * Readies dialog 2 for a finished lookup, as showTrackInfo does: the fetch and its pending item
	 * are dropped, so a cancel or a recreation starts no other, and the dialog opens scrolled to the
	 * top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}


	/**
	 * A null URI counts as not different, so it is never fetched.
	 */
	private boolean isDifferentFromLastBadHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}


	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast instance is reused and its text replaced on each call, so quick mode
			// changes refresh the shown text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, using 0 when none is fully visible.
			// getPreferences is private to this screen, separate from the file that holds the
			// shuffle and repeat modes.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playback state name and current index are stored alongside the
						// scroll position; commit writes synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * True whenever the service is bound and holds a playlist matching the local one, whatever its
	 * playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}


	/**
	 * Shows pause only when playing is requested and the service holds this playlist; otherwise
	 * play is shown and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean displlaying = playing;
		if (displlaying) {
			displlaying = isPlaylistPlaying();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current icon and tints it with the accent colour; other modes
			// restore the shuffle icon with the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}


	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent
			// colour, OFF the inactive tint.
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			// The local list is reshuffled when SHUFFLE is chosen; the service's list is
			// reshuffled only if its order differs from the local one, which skips it when it is
			// the same instance just shuffled.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored as PLAYLIST_MODE in the shared AudioActivity preferences, which loadShuffleMode
		// reads back.
		SharedPreferences prefs = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			// The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
			// preference, in that order.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	private void savePlaylist() {
		Intent intent = new Intent(
			"com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.SAVE",null,
			this, Audio283091_PlaylistManager.class);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283091_playlist.json");
		// The playlist is passed through the manager's static slot, so it must be set before the
		// SAVE intent starts the service.
		Audio283091_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once; after that only its playlist is swapped so the view
			// keeps its adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio283091));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saved by saveListPosition, or to the top if none was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different playlist, then clears the request.
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}


	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist. Its maximum is the
			// track duration from the service, and a position or duration of -1 shows "0:00".
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, the progress updater is scheduled one second later and then
					// reschedules itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, in which case the controls keep their background and only the
		// colour scheme is reapplied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorScheme(textColor);
	}


	private void applyColorScheme(int textColor) {
		// With -1 the accent is the text colour of the toolbar theme, if one is set; otherwise the
		// given colour is used.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = textColor;
		}
		// The inactive tint starts as the accent colour and is replaced by the theme's secondary
		// colour when a toolbar theme exists.
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView musicTitleTextView = (TextView) findViewById(R.id.track_title);
		if (musicTitleTextView != null) {
			musicTitleTextView.setTextColor(accentColor);
		}

		TextView musicTimeTextView = (TextView) findViewById(R.id.time_current);
		if (musicTimeTextView != null) {
			musicTimeTextView.setTextColor(accentColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; their update methods switch them to the
		// accent colour when the mode is on.
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}


	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}


	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}


	private void playTrack(int index) {
		if (playlist != null) {
			// The local index changes even when nothing can be played, but playback needs both an
			// adapter item at that index and a bound service.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio283091.this,
					audioService.getClass());
				// The play intent names the row index; auto-play is switched off and startIndex
				// reset before it is sent.
				serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Clearing the cached title view lets the next updateSeekBar fill the title from
				// the service.
				trackTitleView = null;

				// If the binding was lost, the play intent is also used to bind again; the seek
				// bar is refreshed by onServiceConnected in that case.
				if (!serviceBound) {
					serviceBinding = true;

					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}


	// Brings the service's playlist in line with the newly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals the local one no index work is done; a service
				// list that does not match the loaded one is left in place and the method returns.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					// Keeps the service's index when the loaded list's item there is the one being
					// played. Otherwise the loaded list is searched by item, then by URI, and a
					// miss leaves the loaded index unchanged.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !loaded.isValidIndex(position) ||
						!loaded.getItem(position).matches(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = loaded.indexOf(currentItem);
							if (position == -1) {
								position = loaded.indexOf(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (loaded.isValidIndex(position)) {
						loaded.setCurrentIndex(position);
					}
				}

				// The loaded list takes over the service's playback state before it is handed to
				// the service.
				loaded.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}


	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service hands itself out through the binder's reference.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused starts the time blinking at once.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets the local playlist. A matching one replaces the local
				// list, so the screen and the service share one instance and one current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are set from the stored preferences, not from the service's own
			// modes.
			ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);

			RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Each connection switches the cache service to this screen's cache file.
			audioCacheService.switchCache("Audio283091_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};


	// Blinks the current time while playback is paused.
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the current-time text between visible and invisible; the start
				// and stop calls come from the service state changes.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});


	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw; with no stored
			// name the default is OFF.
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}

		// The playlist, service and OFF fallbacks apply only when no preferences object was
		// returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}


	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw; with no stored
			// name the default is SEQUENTIAL.
			mode = ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio283091_PlaylistManager.class);

		// Builds a playlist shell with this screen's id, source, modes and class name; the manager
		// receives it through its static slot and fills it from the resource arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283091/playlist_768836_703316_283091";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		ShuffleMode shuffleMode = loadShuffleMode();
		RepeatMode repeatMode = loadRepeatMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;

		expander.className = getClass().getName();
		Audio283091_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio283091_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio283091_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio283091_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio283091_track_types);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283091_playlist.json");
		// The manager is told to save after expanding, which is why the EXPANDED handler does not
		// save again.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_" +
			"EXPANDING",
			true);

		startService(intent);
		startRefreshAnimation();
	}


	private boolean canWriteSettings() {
		// From Android 6.0 (API 23) writing system settings needs a separate grant; earlier
		// versions grant it with the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {

			return true;
		}
	}


	private void requestWriteSettingsPermission(int requestType, int id) {
		pendingRequestType = requestType;
		pendingRequestValue = id;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// OK opens the system write-settings screen for this package; request code
						// 50 brings the result back to onActivityResult. Any other choice, or a
						// cancel, drops the pending request.
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
			});
	}


	private void loadPlaylist(long delay) {
		Intent intent = new Intent(
			"com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.action.LOAD",null,
			this, Audio283091_PlaylistManager.class);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283091_playlist.json");
		// The age limit is passed to the manager as MAX_AGE_MILLISECS alongside the file name.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra" +
			".MAX_AGE_MILLISECS",
			delay);

		startService(intent);
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {

		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so updates for
			// another screen's playlist do not touch these views.
			if (isPlaylistPlaying()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra(
						"com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
						0);

					// The broadcast must carry a valid state name; a missing or unknown name makes
					// valueOf throw.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// While preparing, pause is shown, blinking stops and the time resets, so
						// the screen looks active before audio starts.
						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop, the title is cleared unless it is empty or already the no_track
						// placeholder.
						if (!(statusText == null || statusText.equals(
							getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Playing goes through updateSeekBar, which sets the maximum and restarts the
					// one-second updater.
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
					}

					// After any state change the list is redrawn so rows show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION",
							0);
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track placeholder; while the service is stopped,
					// non-empty text is blanked unless the title already shows the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(
					action)) {
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title as
					// it was.
					String message = intent.getStringExtra(
						"com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {

		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action)) {
				// Decided before the local playlist is replaced: true when the service is bound
				// and either has no playlist or its playlist matches the old local one.
				boolean refreshService = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				// The loaded list takes the stored modes, is synced with the service and shown. It
				// is then saved, so the file carries those modes.
				Playlist loadedPlaylist = Audio283091_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					shuffleMode = loadShuffleMode();
					updateShuffleIndicator(shuffleMode);

					repeatMode = loadRepeatMode();
					updateRepeatIndicator(repeatMode);

					savePlaylist();

					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
				action)) {
				// If no saved playlist could be loaded, the playlist is expanded from the
				// resources instead.
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
				action)) {
				// Follows the loaded case without saving, because expansion already saves, and it
				// stops the spinner.
				boolean refreshService = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio283091_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					shuffleMode = loadShuffleMode();
					updateShuffleIndicator(shuffleMode);
					repeatMode = loadRepeatMode();
					updateRepeatIndicator(repeatMode);

					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
				action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283091.PlaylistManager.broadcast.ERROR".equals(
				action)) {

				// Only ERROR_EXPANDING gets a response, stopping the spinner; other statuses are
				// ignored.
				String statusName = intent.getStringExtra(
					"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Puts a progress view in the refresh item; if the item does not exist yet, progressPending
	 * defers this to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}


	/**
	 * Clears the deferred request too, so a menu built later does not start the spinner.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {

		}


		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Updates position and time once a second; rescheduling stops as soon as the service is no
	 * longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the cache with the playlist in the background and returns whether the list needs
	 * redrawing; onPostExecute redraws only when the task was not cancelled.
	 */
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the playlist and services through it.
		 */
		Audio283091 activity;


		@Override
		protected final Object doInBackground(Object[] args) {
			boolean refreshNeeded = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is off, deleteFiles is false, so downloaded stays false and every
				// item marked downloaded is reset. When caching is on, only items whose file is
				// missing are reset.
				boolean deleteFiles = CacheSettings.isCacheEnabled();
				boolean downloadMore = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, size = activity.playlist.size(); i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.matches(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean downloaded = false;
									if (deleteFiles && activity.audioCacheService != null && uri != null
										&& uri.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(uri));
										downloaded = file.exists();
									}

									if (!downloaded) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										refreshNeeded = true;
									}
								}

								CacheState status = cacheItem.state;
								// Queued items are downloaded only with auto-download on; PLAYING
								// or STREAMING on any item other than the service's current one
								// becomes STOPPED.
								if (downloadMore && status == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheState.PLAYING ||
									status == CacheState.STREAMING) {
									if (!samePlaylist || !currentTrack) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}

							// The service's current item is given its live status: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										refreshNeeded = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										refreshNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags are checked.
					for (int i = 0, size = activity.playlist.size(); i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean downloaded = false;
									if (deleteFiles && activity.audioCacheService != null && uri != null
										&& uri.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(uri));
										downloaded = file.exists();
									}

									if (!downloaded) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return new Boolean(refreshNeeded);
		}


		@Override
		protected final void onCancelled() {

		}


		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshNeeded = (Boolean) result;
			// A cancelled task leaves the list alone even if changes were found.
			if (!isCancelled()) {
				if (refreshNeeded) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
