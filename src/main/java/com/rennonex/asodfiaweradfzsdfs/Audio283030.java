/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService with play,
 * pause, stop, next and previous intents, while broadcasts from that service update a control bar
 * of title, times, seek bar and play/pause buttons. The playlist is either built at once from four
 * resource arrays or, when expandable, loaded from or expanded into a JSON file by
 * Audio283030_PlaylistManager, whose broadcasts replace the local list and pass it to the service.
 * Shuffle and repeat modes persist in a shared preferences file, and the list scroll position in
 * the activity's own preferences. Receivers and the service binding live from onStart to onStop.
 * Per-row context actions lead through WRITE_SETTINGS and storage permission steps to a ringtone
 * service, or to a track info dialog filled by background lookups.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Acts as the click listener for the control bar buttons and as both callbacks of PlaylistAdapter,
 * row taps and per-row context menus, so all user input arrives in this one class.
 */
public class Audio283030 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// UI
	protected LinearLayoutManager	trackLayoutManager;
	/**
	 * Filled only by onToolbarSwatchReady when a swatch colour arrives, and then used as the
	 * background of the music controls bar.
	 */
	private int					toolbarColor;
	/**
	 * Tint for the play, pause, previous and next icons, the title and time texts, and the shuffle
	 * and repeat icons when they are on. applyToolbarTheme replaces this starting value whenever
	 * the toolbar theme attribute resolves or a swatch text colour is given.
	 */
	private int					activeTint = -536870913;
	/**
	 * Dimmer tint for the shuffle and repeat icons when off; applyToolbarTheme derives it from
	 * activeTint, or copies activeTint when no toolbar theme resolves.
	 */
	private int					inactiveTint = -536870913;

	// Audio service
	private AudioService		audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects;
	 * isPlayingThisPlaylist and the UI code check audioService, not this flag.
	 */
	private boolean				serviceBound = false;
	/**
	 * Set before bindService so that a second onStart, or playTrackAt, does not bind again while
	 * the first connection is still on its way; onStop clears it together with serviceBound.
	 */
	private boolean				serviceBindPending = false;
	/**
	 * Registered in onStart and set back to null in onStop, so the null check in onStart keeps the
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Audio cache service
	private boolean				cacheServiceBound;
	/**
	 * Assigned only in cacheServiceConnection; while it is null the download and delete context
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService	audioCacheService;
	/**
	 * Cancelled and dropped in onStop so its background loop stops at the next isCancelled check.
	 */
	private PlaylistCacheTask	playlistCacheTask;
	private TrackInfoTask		trackInfoLoader;

	// Playlist
	private boolean				needsListRefresh;
	
	// "Setting target file" service
	private SetRingtoneReceiver	setRingtoneReceiver;
	
	// Playlist Manager service
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Playlist (full thing, not just displayed list)
	private Playlist			playlist;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * decides whether onRestart and onStop go through the manager, and it is saved across
	 * recreation.
	 */
	private boolean				playlistExpandable;

	// Status
	private boolean				retainingConfig;

	// Options menu
	int							appSourceId = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean				shareActionVisible = true;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it, and it
	 * survives recreation through the saved state.
	 */
	private boolean				refreshActionNeeded;
	/**
	 * Held only while the refresh item is in the menu, so the refresh spinner can be swapped in
	 * and out of its action view.
	 */
	private MenuItem			refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu calls
	 * startRefreshAnimation again when it sees this flag.
	 */
	private boolean				startProgressWhenReady;

	// Context menu
	private boolean				ringtoneMenuEnabled = true;
	private boolean				notificationMenuEnabled = true;
	private boolean				alarmMenuEnabled = true;
	private boolean				shareMenuEnabled = true;
	private static boolean		playbackEnabledFlag = true;
	/**
	 * Action code and row index of a ringtone, notification or alarm request still waiting on a
	 * permission answer, with -1 meaning none; every outcome of the permission flows puts both
	 * back to -1.
	 */
	private int					pendingRequestCode = -1;
	private int					pendingItemIndex = -1;
	/**
	 * Codes 1 to 3 serve both as the requestPermissions code and as the switch key that selects
	 * the RingtoneManager type once permission is granted.
	 */
	private static final int		PERMISSION_REQUEST_RINGTONE = 1;
	private static final int		PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int		PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int		REQUEST_WRITE_SETTINGS = 50;

	// Player output
	private PlayerType			playerMode = PlayerType.STREAM;

	// Track details
	private SeekBar				progressBar;
	private TextView			totalTimeView;
	private TextView			currentTimeView;
	private ImageButton			playButton;
	private ImageButton			pauseButton;
	private TextView			trackTitleView;
	/**
	 * Last text put in the title bar, kept so it can be saved across recreation and compared with
	 * the no_track string when playback stops.
	 */
	private String				statusText;
	/**
	 * Flipped on each run of the blinker so the current-time text alternates between shown and
	 * hidden.
	 */
	private boolean				blinkVisible = false;

	// Playlist
	protected RecyclerView trackList;

	// Track info dialog
	boolean						showingTrackInfo;
	private View				trackInfoView;
	/**
	 * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int							trackInfoScrollY;
	String						trackInfoTitle;
	String						trackInfoArtist;
	String						trackInfoAlbum;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	/**
	 * Background lookup now filling the track info; cancelled from the progress dialog's cancel
	 * listener and from onDestroy.
	 */
	TrackInfoTask				trackInfoTask;
	/**
	 * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it is saved as
	 * a Parcelable so a recreated activity can resume the lookup.
	 */
	AudioItem					pendingTrackInfo;
	/**
	 * A live item whose uri equals this value skips the metadata fetch and shows its info without
	 * stream data.
	 */
	volatile String				lastBadHtml;		// Shared with background tasks
	/**
	 * Created when the activity is constructed, so the runnables posted to it run on that thread's
	 * looper, where the views live.
	 */
	private final Handler		mainHandler = new Handler();

	// Toast for short status messages
	private Toast				toast = null;
	/**
	 * Display rotation recorded at creation; stays -1 when no default display is returned.
	 */
	private int					lastRotation = -1;


	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics title comes from the same string resource as the toolbar title.
		return getString(R.string.Audio283030_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		// Delegates to a ParentChecker held in a static field, so every instance of this activity
		// shares one checker.
		return parentChecker.isReachable(this, "material");
	}
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	 * Called when the activity is first created. This is where you should do all of your normal static
	 * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
	 * containing the activity's previous state, if that state was captured. Always followed by onStart().
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283030_activity_title);

		// Inflates the music controls into the stub. Passing View.NO_ID leaves the inflated root
		// with the id from its own layout instead of giving it a new one; a null result hides the
		// stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) { viewStub.setVisibility(View.GONE); }
		}

		// Media control
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if ( playButton != null ) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if ( pauseButton != null ) { pauseButton.setOnClickListener(this); }
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ( button != null ) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null ) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null ) { button.setOnClickListener(this); }

		// Playlist
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);


		// -1 marks an unset source id, which is replaced by the default from DisplayNames; the id
		// is later used to name the app in share text.
		if (appSourceId == -1) {
			appSourceId = DisplayNames.getDefaultId(this);
		}


		// Restore previous settings
		boolean restoringTrackInfo;
		// Keys read here must match those written in onSaveInstanceState, including the
		// "LastBad7Html" spelling, or the values come back as null or false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml		 = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still running or a dialog still shown means the user was looking at track
			// info, which changes the age limit passed to loadPlaylist below.
			restoringTrackInfo = (pendingTrackInfo != null) || showingTrackInfo;
			trackInfoTitle			= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum			= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist			= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear			= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast		= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription	= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY 		= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText				= savedInstanceState.getString("StatusText");
			// Going through setTrackTitleText, rather than only setting statusText, puts the
			// restored text back into the title view as well.
			if (statusText != null) { setTrackTitleText(statusText); }
			startProgressWhenReady	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded 	= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable		= savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Set up playlist
		needsListRefresh = false;
		// A manager that is still loading will broadcast its result to PlaylistManagerReceiver, so
		// a second load is started only when it is idle.
		if (!Audio283030_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283030_track_types, R.array.Audio283030_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms; while track info is being restored the
				// limit passed is 0 instead.
				long timeWindow = 1000 * 60 * 60 * 24;	// 1 day
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? timeWindow : 0);
			} else {
				// A list that needs no expansion is built at once from the file, title,
				// description and type arrays, with the id that expandPlaylist also uses and with
				// the stored shuffle and repeat modes.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio283030/playlist_768836_703316_283030";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio283030_track_files, R.array.Audio283030_track_titles, R.array.Audio283030_track_descriptions, R.array.Audio283030_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshTrackList();
			}
		} else {
			// After recreation the saved playlistExpandable and refreshActionNeeded are kept; only
			// a fresh start works them out again from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283030_track_types, R.array.Audio283030_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// An expansion already under way shows the spinner now; the PLAYLIST_EXPANDED or ERROR
			// broadcast stops it.
			if (Audio283030_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the hardware volume buttons to control the stream we want to control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set toolbar colours
		applyToolbarTheme(-1);
	}


	/**
	 * A swatchTextColor of -1 means "use the toolbar theme's text colour"; any other value is used
	 * as the active tint directly. The inactive tint is then derived from the active one through
	 * the theme's secondary colour.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		// Set color based on background image
		if (swatchTextColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = swatchTextColor;
		}

		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint once a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch colour arrived, so the bar background is left alone, but the tints
		// are still reapplied from swatchTextColor.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}
	
	
	/**
	 * False while the service or the local playlist is null; otherwise Playlist.matches decides
	 * whether the service holds this activity's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean itIs = false;
		
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			itIs = playlist.matches(servicePlaylist);
		}
		
		return itIs;
	}


	/**
	 * The same listener handles both OK and Cancel and switches on the button code; dismissing
	 * with back reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Records the pending action and row, then asks the user to open the system write-settings
	 * screen. The answer returns through onActivityResult under REQUEST_WRITE_SETTINGS; refusing
	 * or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		// Save request details to be handled when the result comes back
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// Open settings screen, so user can grant system permissions to app
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}


	/**
	 * Second permission step, storage. Without it the user either sees a rationale dialog first or
	 * is asked straight away, and the answer arrives in onRequestPermissionsResult, which looks up
	 * the row in pendingItemIndex. With it, the sound is set at once. Example: notification sound
	 * for row 5 with storage already granted calls setAsRingtoneOrSound(5, TYPE_NOTIFICATION) and
	 * resets the pending pair to -1.
	 */
	private void setAsAudioWithPermission(int requestCode, int itemIndex) {
		// Save request details to be handled when the result comes back
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// Request permission from the user
										ActivityCompat.requestPermissions(Audio283030.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case Dialog.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Request permission from the user
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission was already granted, OK to proceed
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE: {
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Clear the pending request
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	/**
	 * Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}


	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none, which blocks ringtone setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/**
	 * The code is one of the three ringtone request codes; a cancelled request has an empty grant
	 * array and is treated as a denial. The pending pair is cleared after every result, including
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(	int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				// If request is cancelled, result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Clear the pending request
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	/**
	 * The result code from the settings screen is not consulted; the permission is checked again,
	 * and if granted the saved request re-enters the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
						setAsAudioWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Binds with a START action and player type 0; BIND_AUTO_CREATE creates the service if it is
	 * not running. The three receivers are each registered once, and updateSeekBar refreshes the
	 * bar in case the service changed track while the activity was stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// Start the audio service
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up a receiver for the audio service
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
		
		// Set up a receiver for the "set ringtone" service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up a receiver for the playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI in case we've changed tracks in the service
		updateSeekBar();
	}


	/**
	 * Only expandable lists go back to the manager on restart. Its stored status picks the path:
	 * an EXPANDED status expands the list again, a SAVED one reloads it with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Refresh ad
			AdManager.refresh();

			// Get playlist status
			PlaylistStatus playlistStatus = Audio283030_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Expand playlist
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Read playlist if needed
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		// The scroll offset is read from the live dialog only while it is shown, so a closed
		// dialog does not overwrite the previously saved value.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfo != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo); }
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onPause() {
		// Stores the list scroll position and playback state on every pause, so refreshTrackList
		// can return to them later.
		super.onPause();

		// Save states
		savePlaybackState();

		// Reset flag set by onRetainCustomNonConfigurationInstance()
		retainingConfig = false;
	}


	@Override
	protected void onStop() {
		super.onStop();

		// No save is sent while the manager is already saving or expanding.
		if (playlistExpandable && !Audio283030_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }
		
		// Stop background processing
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbind audio service
		if (serviceBound) {
			// Both binding flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// Unregister receiver for audio service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister receiver for "set ringtone" service
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		// Unregister receiver for playlist manager service
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to Views
		trackTitleView = null;
		progressBar = null;

		// Clean up UI
		stopRefreshAnimation();
	}


	@Override
	protected void onDestroy() {
		// Cancels any running track info lookup and stops the pause blinker.
		super.onDestroy();

		// Clean up AsyncTask
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;

		if (blinker != null) {
			blinker.stop();
		}

		// Clean up services
		audioService = null;
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Connection callbacks for AudioService; onServiceConnected reads the service from the
	 * binder's serviceReference.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Try to update the seek bar. If anything is playing, this will update seek bar
			// with the correct position and kick off the progress updater if needed
			updateSeekBar();
			// A service that is already paused makes the current-time text blink at once, as the
			// PAUSED broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if ( blinker != null ) {
					blinker.start();
				}
			}

			// Set the playlist for the service only if the service was idle
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Use the service's copy of the same list
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Update the list view
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// May need to refresh the list view again
				if (needsListRefresh) {
					playTrackAt(0);
					needsListRefresh = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only clears the flag; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	
	/**
	 * Connection for AudioCacheService; on connect it points the service at a cache file kept for
	 * this playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Switch to a cache specific to this playlist
			audioCacheService.switchCache("Audio283030_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	
	
	/**
	 * Without a menu yet there is no item to animate, so the request is stored in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	
	/**
	 * Clears the action view and the deferred-start flag, so a later menu creation does not
	 * restart the spinner.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}
	
	
	/**
	 * Builds the text for sharing a track. With a title, any artist, album and year follow in
	 * brackets, in that order, joined by commas; a remote item also gets its uri after a space.
	 * Without a title the uri alone is used, and a null item gives an empty label. Example: title
	 * "Song", artist "A", no album, year "Y" gives "Song (A, Y)". The label is then inserted into
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String label = "";
		
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					label = title + " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				} else {
					label = title;
				}
				if (item.isRemote()) {
					if (label.length() > 0) { label += " "; }
					label += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					label = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, label);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Apply menu item options
		return super.onCreateOptionsMenu(inflater, menu, false) ;
	}


	/**
	 * Each time the menu opens, the radio item matching the stored shuffle and repeat modes is
	 * checked; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int checkedId;
				switch (currentRepeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The shuffle items change the mode but leave handled false, so the superclass's answer is
		// returned for them.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items count as handled only when a playlist exists; otherwise nothing
				// changes and the item goes on to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Saves the list scroll position first, since the expanded list arrives later through
			// PLAYLIST_EXPANDED and is scrolled back to it by refreshTrackList.
			case R.id.refresh: {
				// Save the list position for the current playlist
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text is chosen in order: the service's now-playing text plus a remote uri,
				// then a description of the local current track, then the app name. Example: a
				// prepared service with now-playing "News" on a remote item with uri U gives the
				// listening_to text for "News", then a space, then U.
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, DisplayNames.getName(this, appSourceId));
				}

				// Share via implicit intent
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Dialog 2 is the track info box and dialog 3 the "getting track info" progress box; these ids
	 * are shared with the showDialog and removeDialog calls elsewhere in the class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Handle different dialog ID's
		switch(id) {
			case 2:
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the progress box stops the lookup and removes the dialog, so
						// the next showDialog(3) builds a fresh one and runs onPrepareDialog
						// again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// Each section of the info box is shown only for a non-empty value; a null or empty
			// value hides its heading, divider and text together.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Set title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set artist line
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set album line
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set year line
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set shoutcast metadata
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Set scroll position after the text has been laid out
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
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

			// Start an asynch task to get the track info
			final AudioItem audioItem = pendingTrackInfo;
			// A null pending item means there is nothing to look up. The progress dialog is
			// removed on the next loop pass, with a message.
			if (audioItem != null) {
				// Live items fetch stream metadata; other items read their tags from a bundled
				// asset or from a remote uri. Each path stores the task in trackInfoTask so the
				// progress box's cancel can stop it.
				if (audioItem.type.isLive()) {
					// Read the stream metadata
					if (isDifferentFromLastBad(audioItem.uri)) {
						// A live item's uri equal to lastBadHtml skips the fetch, and
						// isDifferentFromLastBad returns false for a null uri, so such items also
						// go straight to showTrackInfo with empty metadata.
						pendingTrackInfo = audioItem;
						MetadataFetchTask.Listener listener = new Audio283030MetadataListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					} else {
						// Same URL as the last bad one; show the item without stream metadata
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					// Start an asynch task to get the track info
					pendingTrackInfo = audioItem;

					TrackInfoListener listener =  new Audio283030TrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						// Read the track info from the bundled asset
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							// Assets are opened under the playlist folder when it is set. Example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
							// folder opens "a.mp3".
							String filename = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
						} catch (IOException e) {
							// If openFd fails, no task runs. The state is cleared and the progress
							// dialog gives way to the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (mainHandler != null) {
								mainHandler.post(
										new Audio283030BasicTrackInfoRunnable(this, audioItem)
								);
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an error runnable is posted
				// to the main thread instead of starting a task.
				if (mainHandler != null) {
					mainHandler.post(
							new Audio283030TrackInfoErrorRunnable(this)
					);
				}
			}

		}
	}


	/**
	 * Fills in the track info fields and shows the track info dialog
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Done
		trackInfoTask = null;
		// The lookup state is cleared on the calling thread, and the view work is then posted to
		// the handler's looper, so this method may be called from a background task.
		pendingTrackInfo = null;

		// Run view updates on UI-thread
		if (mainHandler != null) {
			mainHandler.post(
					new Runnable() {
						public void run() {
							removeDialog(3);

							// Set the descriptive text
							String lineSeparator = System.getProperty("line.separator");
							// Identity comparison with StreamMetadata.empty() treats the shared
							// empty instance as no metadata. Otherwise a non-empty song title is
							// added two line separators below the item title, e.g. "Radio", blank
							// line, "Tune", and the listener and bitrate lines are built one per
							// line.
							if ((metadata == null) || (metadata == StreamMetadata.empty())) {
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
							} else {
								if ((metadata.getSongTitle().length() > 0)) {
									trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
								} else {
									trackInfoTitle = audioItem.title;
								}
								trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
										+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
										+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
										+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
										+ getString(R.string.metadata_bitrate, metadata.bitrate);
							}
							trackInfoArtist = "";	// No artist info for streaming audio
							trackInfoAlbum = "";	// No album info for streaming audio
							trackInfoYear = "";	// No release year info for streaming audio
							trackInfoDescription = audioItem.description;
							// Each newly filled info box opens scrolled to the top.
							trackInfoScrollY = 0;

							// Show dialog
							showingTrackInfo = true;
							showDialog(2);

							isDifferentFromLastBad(audioItem.uri);
						}
					}
			);
		}
	}

	/**
	 * Despite the parameter name, callers pass a track uri; a null value always counts as not
	 * different.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfo = null;
		trackInfoScrollY = 0;
	}

	void refreshTrackList() {

		// The first call creates the adapter; later calls only swap its playlist, so the
		// RecyclerView keeps its adapter.
		if (trackList != null) {
			// Set the data source for the list adapter
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283030));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Jump to the saved list position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing at the saved track
			if (needsListRefresh && (playlist != null) && (audioService != null)) {
				boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
					playTrackAt(0);
				}
				needsListRefresh = false;
			}
		}
	}


	/**
	 * The shared preferences file is read first and defaults to SEQUENTIAL, so the result is never
	 * null while the file is available. Enum.valueOf throws for a stored name that is not a
	 * ShuffleMode constant. The playlist and service fallbacks apply only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get mode from preferences file
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Get mode from current playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				// Get mode from audio service playlist
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}


	/**
	 * Same lookup order as getShuffleMode, for the REPEAT_MODE key, defaulting to OFF; a stored
	 * name that is not a RepeatMode constant throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get mode from preferences file
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Get mode from current playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				// Get mode from audio service playlist
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}


	/**
	 * Saves the first completely visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state name and current index. commit writes synchronously, so the values
	 * are on disk when onPause returns.
	 */
	private void savePlaybackState() {
		if (trackLayoutManager != null) {
			int lastTrack = 0;

			int firstItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem != RecyclerView.NO_POSITION) {
				lastTrack = firstItem;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastTrack);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Asks the manager service to read the JSON file, passing the age limit in milliseconds; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.LOAD", null, this, Audio283030_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283030_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}


	private void expandPlaylist() {
		// Send message to the playlist manager service
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283030_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio283030/playlist_768836_703316_283030";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		// The seed playlist, carrying id, source, modes and class name, must be placed in the
		// manager's static slot before the service starts, because the service takes it from there
		// together with the resource ids below.
		Audio283030_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283030_track_files);							// Resource identifier
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283030_track_titles);							// Resource identifier
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283030_track_descriptions);				// Resource identifier
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283030_track_types);						// Resource identifier
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283030_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}


	private void savePlaylist() {
		// Send message to the playlist manager service
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.action.SAVE", null, this, Audio283030_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283030_playlist.json");
		// Hands over the list through the manager's static slot before starting the service, which
		// reads it from there and writes it to the named file.
		Audio283030_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track if the service
	 * is playing the same list
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens while the service or the new list is null. A service holding a different
		// list that does not match the new one is left alone. Otherwise the new list's current
		// index is set to the service's playing item, and the new list receives the service's
		// playback state before replacing the service's list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackNumber = servicePlaylist.getCurrentIndex();
					// The index stored in the service list is trusted only if the new list's item
					// at it is the item the service is playing. Otherwise the item is searched for
					// in the new list, first by item and then by uri.
					if ((trackNumber == -1) || !newPlaylist.isValidIndex(trackNumber) || !newPlaylist.getItem(trackNumber).matches(audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackNumber = newPlaylist.indexOf(item);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOf(item.uri);
							}
						} else {
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands this playlist to the service and starts at its current index, or at 0
				// without a playlist.
				case R.id.play: {
					if ((audioService != null)) {
						// Set playlist for the player
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Start playing
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// While the service plays this list it changes the track itself; otherwise
					// only the local cursor moves and the rows are redrawn, so the change takes
					// effect when play is pressed.
					if (isPlayingThisPlaylist()) {
						// Let the media player change the track
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// Move to the previous track
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						// Let the media player advance the track
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// Advance to the next track
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode currentRepeatMode = getRepeatMode();

					switch (currentRepeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	
	@Override
	public void onItemClick(int trackNumber) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (trackNumber >= 0) {
			// Play the selected track
			playTrackAt(trackNumber);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Moves the playlist cursor first, then confirms through the adapter that a row exists at the
	 * index. A null item or a null service starts nothing, although the cursor has already moved.
	 */
	private void playTrackAt(int trackIndex) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the AudioItem at the given position in the list view
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		// Start playback at the specified playlist item
		if (item != null) {
			if ((audioService != null)) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Start playback
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the cached title view makes the next setTrackTitleText look it up again.
				trackTitleView = null;
				// Without a bound service, the play intent itself is used to bind, and
				// updateSeekBar runs later from onServiceConnected.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}


	/**
	 * The blinker may have left the time text hidden, so it is made visible again when blinking
	 * stops.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Broadcasts are ignored unless the service is playing this activity's list. For STATE_CHANGED
	 * the extra must name a PlaybackState constant, since valueOf throws for a null or unknown
	 * name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the callback parameters
			String action = intent.getAction();
			
			if (isPlayingThisPlaylist()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							// Preparing already shows the pause button and resets the bar and time
							// to zero before any position arrives.
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							if (progressBar == null) {
								progressBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							stopBlinking();
							// Stopping blanks the title unless it shows the no_track text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						}
						case Playing: {
							// updateSeekBar reads the new duration and restarts the one-second
							// progress updater.
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseVisibility(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						default: {
							break;
						}
					}

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the track time
					if (progressBar != null) {
						int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the track title
					String title = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track; while the service is stopped, any
					// other text becomes blank unless no_track is already shown.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitleText(title);
					
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					// Update the track title
					String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitleText(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the callback parameters
			String action = intent.getAction();
			
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index, and the group id selects the action.
		// onCreateItemContextMenu adds items this way, using groups 1–4 and 6.
		int index = item.getItemId();
		boolean handled = false;
		
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Groups 1 to 3 take the WRITE_SETTINGS step first when it is missing;
					// otherwise they go straight to the storage permission step. A disabled flag
					// still reports the item as handled.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsAudioWithPermission(PERMISSION_REQUEST_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					handled = true;
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					handled = true;
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsAudioWithPermission(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}
					handled = true;
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;

						// Get selected option
						if (playlist != null) {
							// Get the audio item directly from the playlist, not from the adapter
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, DisplayNames.getName(this, appSourceId));
								}

								// Share via implicit intent
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						// Run the share activity
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}
				// Both branches store the item and open the progress dialog; onPrepareDialog then
				// picks the metadata or tag lookup from the item type.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.type.isLive()) {
								pendingTrackInfo = audioItem;
								showDialog(3);
							} else {
								pendingTrackInfo = audioItem;
								showDialog(3);
							}
						}
					}
					handled = true;
					break;
				}
				// Downloads only items that are downloadable and not live, through the cache
				// service when bound or else through a DOWNLOAD intent. This group passes autoplay
				// true; group 12 passes false.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri );
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri );
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				case 14:
				case 15: {
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				// Pause and stop act only when the row is the current item of the list the service
				// is playing.
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				}
				// Rewinds the row: the current item of the playing list is also seeked to 0, and
				// any row's saved progress in the cache is reset. Rows are redrawn only when
				// something changed.
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				// Deletes the cached file for the row, through the bound service or a DELETE
				// intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}


	/**
	 * Creates the context menu for a track
	 * @param menu The context menu to populate
	 * @param itemIndex The 0-based index of the item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each menu item id is the row index and each group id selects the action, matching
		// onContextItemSelected. The track details entry needs a non-null item, the ringtone entry
		// needs phone service, and an invalid index adds nothing.
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					// Show the header
					menu.setHeaderTitle(item.title);
					// Show the "Track details" item
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					// Show the header
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Show the context-menu items
				if (ringtoneMenuEnabled && hasPhoneService()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	
	/**
	 * The time and title setters look their views up lazily and cache them; a missing view makes
	 * the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
		if (currentTimeView != null) { currentTimeView.setText(text); }
	}
	
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
		if (totalTimeView != null) { totalTimeView.setText(text); }
	}
	
	
	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing, so the text can still be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(text); }
	}
	
	
	/**
	 * Looks the bar up again each time because onStop clears it. The bar is enabled only while the
	 * service plays this list; then, once prepared, its max becomes the track duration, a position
	 * or duration of -1 shows as 0:00, and a playing service schedules progressUpdater after 1000
	 * ms.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				
				// Determine if the service has prepared successfully, and set the max position now that we know a valid track is loaded
				if ( audioService.isPrepared() ) {
					progressBar.setMax( audioService.getDuration() );
					if ( trackTitleView == null ) {
						setTrackTitleText( audioService.getNowPlayingText() );
					}
					
					// Set the current and total durations
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText( TimeFormatter.format(position) );
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText( TimeFormatter.format(duration) );
					} else {
						setTotalTimeText( "0:00" );
					}
					
					// Kick off the progress updater
					if (audioService.isPlaying()) {
						progressBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					progressBar.setProgress( 0 );
				}
				
				// Respond to user initiated scrubs
				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
	
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
	
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only on this list; changes made in code,
							// such as progress updates, do not call seekTo.
							if (fromUser && (audioService != null)) {
								if ( isPlayingThisPlaylist() ) {
									audioService.seekTo( progress );
								}
								setCurrentTimeText(TimeFormatter.format( progress ));
							}
						}
					}
				);
				
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}
	
	
	private void updatePlayPauseVisibility(boolean itIs) {
		// Exactly one of play and pause is visible: pause only when itIs is true and the service
		// plays this list.
		boolean isPlayingThisPlaylist = itIs && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Re-posts itself every 1000 ms while the service is playing, so the chain ends on pause or
	 * stop, or when onStop nulls progressBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		public void run() {
			if (audioService != null) {
				// Update the seekbar
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					} else {
						progressBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						progressBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	
	
	/**
	 * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when it is
	 * not already in the same order as the local one, for instance when it is the same object
	 * adopted in onServiceConnected, which has just been shuffled. The mode is then saved under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set mode on the current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set mode on the service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save mode in a preference file
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and only switches to the active tint; the other
			// modes reset the drawable and use the inactive tint.
			switch (mode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Sets the mode on the service and on the local list, then updates the icon and stores the
	 * name under REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set mode on the service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Set mode on the current playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save mode in preferences file
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS ends with activeTint,
			// because the second setColorFilter call replaces the filter set just before it.
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}


	/**
	 * One Toast is reused, so a new message replaces the text of one still showing instead of
	 * queuing behind it.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	@Override
	protected void setContentView() {
		// Supplies the audio_main layout, which holds the music_controls stub and the recycler
		// used in onCreate.
		setContentView( R.layout.audio_main );
	}
	
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, the item not live, and phone service for ringtones. Only then does SetRingtoneService
	 * receive the item, the playlist folder and the RingtoneManager type; each failure shows a
	 * toast instead.
	 */
	private void setAsRingtoneOrSound(int trackNumber, int type) {
		// Check that external storage is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get the selected audio item
				AudioItem item = null;
				if (playlist.isValidIndex(trackNumber)) {
					item = playlist.getItem(trackNumber);
				}

				if (item != null) {
					// Check if the selected audio item is suitable to be set as a ringtone or sound
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the audio item as the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	private String getRingtoneTypeName(int type) {
		String typeName;
		
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw (new IllegalArgumentException("Invalid type: " + type));
			}
		}
		
		return typeName;
	}
	
	
	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			@Override
			public void run() {
				// Each run flips the time text between shown and hidden; nothing happens until the
				// time view has been looked up.
				if ( currentTimeView != null ) {
					if ( blinkVisible ) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	
	/**
	 * activity must be assigned before execute, since doInBackground reads the playlist and
	 * services through it. It walks the playlist until done or cancelled and returns whether any
	 * cache entry changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {
		
		Audio283030 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			
			// Make sure all tracks are in the "stopped" state, except for current track, which should be "playing|paused"
			boolean changed = false;
			// Does nothing without a playlist and a bound cache service, returning false.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					// Iterate over all items
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.matches(currentItem);
							
							// Maintain cache item status
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded entry stays valid only when caching is enabled
									// and its file exists; otherwise it is marked not downloaded.
									// With caching off, every downloaded entry is therefore reset.
									boolean validCache = deleteUnused && (activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists());
									if (!validCache) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// resumed. PLAYING or STREAMING entries other than the service's
								// current item are reset to STOPPED.
								if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update the status of the currently playing track
							if (playingThisPlaylist && isCurrentItem) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					
				} else {
					
					// Iterate over all items
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							
							// Update status of downloaded files
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean validCache = deleteUnused && (activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists());
									if (!validCache) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
							}
							
						}
					}
					
				}
			}
			
			return new Boolean(changed);
		}

		
		@Override
		protected void onPostExecute(Object obj) {
			Boolean result = (Boolean)obj;
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && result && (activity.trackList != null)) {
				RecyclerView.Adapter adapter = (activity.trackList != null) ? activity.trackList.getAdapter() : null;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	
		@Override
		protected void onCancelled() {
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the callback parameters
			String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace the service's playlist only if it is idle or playing the same list
				boolean replaceServiceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Get latest shuffle and repeat modes
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist newPlaylist = Audio283030_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Setup the playlist
					playlist = newPlaylist;

					// Set current modes for the playlist
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;

					// Set new list for service
					updateServicePlaylist(playlist);

					// Refresh the view
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save current playlist
					savePlaylist();

					// Update the playlist for the service
					if (replaceServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the UI
					updateSeekBar();
					// A paused service on this list starts the blinker, as in onServiceConnected.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved list could not be loaded, so expand it again
				expandPlaylist();

			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replace the service's playlist only if it is idle or playing the same list
				boolean replaceServiceList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Get latest shuffle and repeat modes
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist newPlaylist = Audio283030_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Setup the playlist
					playlist = newPlaylist;

					// Set current modes for the playlist
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;

					// Set new list for service
					updateServicePlaylist(playlist);

					// Refresh the view
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update the playlist for the service
					if (replaceServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no expanded playlist was available.
				stopRefreshAnimation();

			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved

			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283030.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// acts, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop refresh icon
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
