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
import android.content.res.Resources;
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
 * Acts as its own listener for the control buttons and for the adapter's row clicks and context
 * menus, so onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected all work on
 * the activity's single playlist field and its bound services.
 */
public class Audio283026 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Name of the shared preferences holding the shuffle and repeat modes.
	private static final String PREFS_NAME =
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity";
	// Internal name for the shuffle mode related stored preference values.
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	// Internal name for the repeat mode related stored preference values.
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Name of the file containing the playlist.
	private static final String PLAYLIST_FILENAME =
			"Audio283026_playlist.json";
	// Location of the playlist.
	private static final String PLAYLIST_PATH =
			"Audio283026/playlist_768836_703316_283026";
	// Resource IDs.
	private static final int FILES_RES_ID =
			R.array.Audio283026_track_files;
	/**
	 * The four track arrays always travel together by resource ID: onCreate hands them to
	 * PlaylistExpander.fromResources when the list is built on the spot, and expandPlaylist puts
	 * them in the manager's intent; Playlist.isExpandable looks only at the types and files arrays
	 * to choose between those two paths.
	 */
	private static final int TITLES_RES_ID =
			R.array.Audio283026_track_titles;
	private static final int DESCRIPTIONS_RES_ID =
			R.array.Audio283026_track_descriptions;
	private static final int TRACK_TYPES_RES_ID =
			R.array.Audio283026_track_types;

	// The name of the cache.
	private static final String CACHE_NAME = "Audio283026_cache.dat";

	// The maximum age of a saved playlist before it is expanded again.
	private static final long EXPANDED_ELAPSED_MILLISECS =
			1 * 60 * 60 * 24 * 1000L;

	// The parent activity class names.
	private static final int PARENT_CLASSES_RES_ID =
			R.array.activity_000_classes;

	// Request code used when asking for the write settings permission.
	private static final int RESULT_MANAGE_WRITE_SETTINGS = 50;

	// Playlist manager actions and extras.
	private static final String LOAD_PLAYLIST_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.LOAD";
	/**
	 * The load, expand and save actions all go to Audio283026_PlaylistManager through
	 * startService; the EXTRA_ keys that follow carry the file name, the age limit, the resource
	 * IDs and the save-after-expanding flag.
	 */
	private static final String EXPAND_PLAYLIST_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carried only by the error broadcast; PlaylistManagerReceiver turns it into a PlaylistStatus
	 * with valueOf and acts only on ERROR_EXPANDING.
	 */
	private static final String EXTRA_STATUS =
			"com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";
	/**
	 * The five result broadcasts are registered together in onStart and removed in onStop, so
	 * results arriving while the activity is stopped are not received here; onRestart asks the
	 * manager for its status instead.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.Audio283026.PlaylistManager.broadcast.ERROR";

	// Ringtone service extras and broadcasts.
	private static final String EXTRA_AUDIO_ITEM =
			"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER =
			"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE =
			"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Completion and failure broadcasts of SetRingtoneService; SetRingtoneReceiver is registered
	 * for both in onStart.
	 */
	private static final String RINGTONE_SET_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR";

	// Audio service actions, extras and broadcasts.
	private static final String AUDIO_START_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.audio.action.START";
	/**
	 * Index into the playlist that is handed to the service just before the play intent is sent,
	 * in playTrack and in the play button handler alike, so index and list go together.
	 */
	private static final String EXTRA_TRACK_INDEX =
			"com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE =
			"com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE =
			"com.rennonex.asodfiaweradfzsdfs.extra.STATE";
	private static final String EXTRA_SEEK_POSITION =
			"com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT =
			"com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE =
			"com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI =
			"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY =
			"com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY";
	/**
	 * AudioServiceReceiver handles these five broadcasts only while isPlayingThisPlaylist() holds;
	 * while the service plays another list they leave these controls untouched.
	 */
	private static final String STATE_CHANGED =
			"com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED =
			"com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED =
			"com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED =
			"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR =
			"com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR";

	// Audio cache actions.
	private static final String CACHE_DOWNLOAD_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD";
	/**
	 * The intent form of the cache actions is used only while cacheService is not bound; otherwise
	 * the service's methods are called directly.
	 */
	private static final String CACHE_DELETE_ACTION =
			"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE";

	// The current theme.
	int themeIndex = -1;

	// Shared parent activity logic.
	private static ParentChecker navigationHelper = new ParentChecker();
	private static boolean enabledFlag = true;

	// The initial active color.
	private int accentColor = 0xDFFFFFFF;
	// Used to color secondary/inactive drawables.
	private int inactiveColor = 0xDFFFFFFF;
	// The control bar color.
	private int swatchColor;

	// Holds the playlist manager receiver.
	private PlaylistManagerReceiver playlistReceiver;

	// BUNDLE keys:
	// The item we are getting information for.
	private static final String BUNDLE_GETTING_TRACK_INFO =
			"GettingTrackInfo";
	// The last bad HTML we got.
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	// Tells us to show fetched track information.
	private static final String BUNDLE_SHOWING_TRACK_INFO =
			"ShowingTrackInfo";
	// Track information.
	private static final String BUNDLE_TRACK_INFO_TITLE =
			"TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM =
			"TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST =
			"TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR =
			"TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";
	/**
	 * Written only while the track information dialog is showing and read back with a default of
	 * 0, so a recreated dialog opens at the top unless it had been scrolled.
	 */
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y =
			"TrackInfoScrollY";
	// Start showing progress when the action is ready.
	private static final String BUNDLE_START_PROGRESS =
			"StartProgressWhenActionReady";
	// The refresh action is needed.
	private static final String BUNDLE_NEED_REFRESH_ACTION =
			"NeedRefreshAction";
	// Tells us the playlist is expandable.
	private static final String BUNDLE_PLAYLIST_EXPANDABLE =
			"PlaylistIsExpandable";
	// Status text.
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	// The ID to use for displaying metadata.
	static final int DIALOG_SHOW_METADATA_ID = 2;

	// The ID to use for displaying "getting track information".
	static final int DIALOG_GETTING_INFO_ID = 3;

	// The task getting information about the track.
	TrackInfoTask infoTask;

	// The track we're trying to get information for.
	AudioItem pendingInfoItem;

	// Handler for handling dialog messages and similar GUI events.
	private final Handler handler = new Handler();

	// The last bad HTML we got while trying to get metadata.
	volatile String lastBadHtml;

	// Tells us the track information dialog is showing.
	boolean showingTrackInfo;

	// Track info title.
	String trackInfoTitle;

	// Track info album.
	String trackInfoAlbum;

	// Track info artist.
	String trackInfoArtist;

	// Track info year.
	String trackInfoYear;

	// The Shoutcast metadata.
	String trackInfoShoutcast;

	// Track info description.
	String trackInfoDescription;

	// Track info scroll Y.
	int infoScrollY;

	// The information dialog's view.
	private View infoView;

	// The playlist is expandable.
	private boolean playlistExpandable;

	// We need to start playing the first track once the list is set up.
	private boolean needsRefresh;

	// Used to store the refresh menu item.
	private MenuItem refreshMenuItem;

	// Tells us the refresh action is shown.
	private boolean needRefreshAction;

	// Remembers we want to start the progress animation.
	private boolean showProgress;

	// The last display rotation.
	private int lastRotation = -1;

	// The playlist.
	private Playlist playlist;

	// The pending cache session, if any.
	private CacheSession pendingLoader;

	// The current player type.
	private PlayerType playerType = PlayerType.STREAM;
	// The list.
	protected RecyclerView recyclerView;
	// The layout manager.
	protected LinearLayoutManager layoutManager;

	// The current track title text.
	private String statusText;

	// Handles intents from the audio service.
	private AudioServiceReceiver audioServiceReceiver;
	// Handles intents from the ringtone service.
	private SetRingtoneReceiver ringtoneReceiver;

	// The audio service.
	private AudioService audioService;

	// Toast, so we don't clutter up the screen.
	private Toast toast = null;

	// Current and total time views.
	private TextView currentTimeView;
	private TextView totalTimeView;

	// The current track title view.
	private TextView titleView;

	// The seek bar.
	private SeekBar seekBar;

	// The current pending permission request code.
	private int pendingRequestCode = -1;

	// The list position of the track waiting for a permission request.
	private int pendingSoundType = -1;

	// The cache service.
	private AudioCacheService cacheService;
	// Tells us the cache is bound.
	private boolean cacheBound;

	// Syncs the cache with the playlist, off the UI thread.
	private CacheSyncTask cacheSyncTask;

	// The play and pause buttons.
	private ImageButton playButton;
	/**
	 * Both buttons are looked up lazily and kept; updatePlayPauseButtons makes one of the pair
	 * visible and the other GONE.
	 */
	private ImageButton pauseButton;

	// The audio service connection.
	private ServiceConnection audioServiceConnection =
			new ServiceConnection()
	{
		// Runs after a bindService from onStart or playTrack; it takes the service object out of
		// the binder's serviceReference, marks the binding, and brings the seek bar, blink state,
		// playlist and indicators in line with the service.
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder)
		{
			audioService =
					(AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service is shown by blinking the current time text, the same signal the
			// Paused state broadcast gives.
			if (audioService.getState() ==
					AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Make sure we are playing the correct playlist.
			if (playlist != null && audioService != null) {
				// Three cases: the service holds a non-empty list that matches ours, so the
				// activity adopts the service's instance with its current index; the service holds
				// nothing or an empty list, so ours is handed over; or it holds a different
				// non-empty list, which is left alone so that other playback is not replaced.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						playlist = p;
						// startIndex is reset to 0 and autoplay turned off here, as also done in
						// playTrack and the context-menu pause and stop actions.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// needsRefresh asks for the first track to be played once both list and service
				// exist; it is cleared right after use so it fires at most once, here or in
				// setupRecyclerView.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Indicators are drawn from the stored preferences rather than from the service, so
			// they show the last choice saved by setShuffleMode and setRepeatMode.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; the audioService reference itself is reset in
			// onDestroy.
			serviceBound = false;
		}
	};

	// The cache service connection.
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder)
		{
			// Switches the cache service to this activity's cache file as soon as it connects, so
			// later containsItem, getItem and getItemPath lookups by track URI refer to that
			// cache.
			cacheService =
					(AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A pending cache session cannot outlive the connection it came from, so it is dropped
			// with it.
			pendingLoader = null;
		}
	};

	// Handles "blinking" the current time text.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run() {
			// Each run flips the time text between visible and invisible; BlinkController decides
			// how often it runs. blinkOn is flipped after use, so with its starting value false
			// the first tick hides the text.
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

	// Updates the progress bar every second.
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position once and reposts itself after 1000 ms only while the
			// service reports playing, so the loop ends by itself on pause or stop; updateSeekBar
			// starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					// A position of -1 means the service has none yet; the text then reads 0:00
					// instead of a formatted negative time.
					if (seek == -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	// The "blink on" state.
	private boolean blinkOn = false;

	// Tells us whether the "share" item appears in the action bar.
	private boolean shareInActionBar = true;

	// Tells us a binding has been requested.
	private boolean bindRequested = false;

	// Tells us we're bound to the service.
	private boolean serviceBound = false;

	// Tells us whether the configuration is changing.
	private boolean configurationChanging;

	// The list & player state preference keys.
	private static final String LIST_INDEX_PREF_KEY = "listIndex";
	private static final String PLAYER_STATE_PREF_KEY = "playerState";
	private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

	// The context menu groups.
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_LIST_ROW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Enable various menu items.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Build the "listening to" text for the given track from its title,
	 * artist, album and year.
	 * @param track the track to describe.
	 * @return the description.
	 */
	private String describeItem(AudioItem track)
	{
		// Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets
		// when all three are empty, then appends the URI for remote items. Example: title Song,
		// artist A, no album, year 1999 gives "Song (A, 1999)"; for a remote item with URI u it
		// becomes "Song (A, 1999) u". The result is always wrapped in the listening_to string.
		String trackDescription;
		if (track != null) {
			trackDescription = track.title;
			// Without a title the URI stands in for the whole description with no details; an item
			// with neither title nor URI passes an empty argument to listening_to.
			if (trackDescription != null && trackDescription.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The first present field follows the opening bracket directly and each later one
				// gets a leading comma, so no stray separators appear: album LP and year 1999
				// alone give "Song (LP, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = trackDescription + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					trackDescription = details + ")";
				}
				// Remote tracks add their location after a space so a shared text carries the
				// stream or file address.
				if (track.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription = trackDescription + " ";
					}
					trackDescription = trackDescription + track.uri;
				}
			} else {
				String location = track.uri;
				if (location != null && location.length() > 0) {
					trackDescription = track.uri;
				} else {
					trackDescription = "";
				}
			}
		} else {
			trackDescription = "";
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Request permission for storage, or call setTrackAsSound(int,
	 * int) if we already have that permission.
	 *
	 * @param requestCode the request code.
	 * @param position the list position of the track.
	 */
	private void requestStoragePermissionThenSet(int requestCode,
			int position)
	{
		// The request code and list position are stored before anything else because the answer
		// may arrive later, in onRequestPermissionsResult or after the rationale dialog, and both
		// read them back from these fields. Codes 1, 2 and 3 stand for ringtone, notification and
		// alarm throughout the class.
		pendingRequestCode = requestCode;
		pendingSoundType = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without WRITE_EXTERNAL_STORAGE the system is asked for it, after an explanation dialog
		// when the platform says one should be shown; setTrackAsSound then runs from
		// onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						// Only OK leads to the system request, using the stored code; Cancel,
						// which shares this listener through showConfirmDialog, and any other
						// button clear the pending fields so a later result cannot act on an old
						// position.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							ActivityCompat.requestPermissions(
									Audio283026.this,
									new String[]{Manifest.permission.
											WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				};
				// Dismissing the dialog by back or an outside touch is treated the same as Cancel.
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.
								WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// With the permission already granted the sound is set at once; an unknown code does
			// nothing, and the pending fields are cleared in every case.
			switch (requestCode) {
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(position, RingtoneManager.
						TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Request that our playlist be loaded if it exists. If it doesn't
	 * exist an expansion request will be issued after the appropriate
	 * receiver is notified of a load failure.
	 *
	 * @param maxAgeMillisecs the maximum age of the saved playlist.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED_ACTION or PLAYLIST_NOT_LOADED_ACTION, and the
		// receiver expands the playlist on the latter. Callers pass either one day, 24 × 60 × 60 ×
		// 1000 = 86,400,000 ms, or 0 from onCreate when a track information dialog was active.
		Intent loadPlaylistIntent = new Intent(LOAD_PLAYLIST_ACTION,
				null, this, Audio283026_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		loadPlaylistIntent.
				putExtra(EXTRA_MAX_AGE_MILLISECS,
						maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	// Fills in the track information fields from the item and its stream
	// metadata.
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Only the exact StreamMetadata.empty() instance counts as no metadata, since it is
		// compared by reference. With metadata, a non-empty song title is placed two line breaks
		// below the item title, e.g. "Radio One", a blank line, then "Some Song".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol +
						metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The Shoutcast text has five lines: online or offline, current and unique listeners,
			// peak listeners, maximum listeners and bitrate, each formatted from its own string
			// resource.
			trackInfoShoutcast = new StringBuilder().
					append(metadata.online != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)).
					append(eol).
					append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))).
					append(eol).
					append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).
					append(eol).
					append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).
					append(eol).
					append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).
					toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// rows for any item shown through this method; only the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track information dialog for the given item.
	 *
	 * @param item the item for which we got information.
	 * @param metadata the stream metadata.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata)
	{
		// We're done.
		infoTask = null;
		// The pending item is cleared before posting so a recreation in between, through
		// onSaveInstanceState, does not start the same lookup again.
		pendingInfoItem = null;

		if (handler != null) {
			// The handler was created on the activity's thread, so whichever thread calls this
			// method, the dialog work below runs on the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a fresh one. showingTrackInfo must be set before showDialog because
					// onPrepareDialog fills the views only while it is true.
					removeDialog(DIALOG_GETTING_INFO_ID);
					setTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_METADATA_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the track information dialog for a lookup's result: the finished lookup is
	 * dropped, so a cancel or a recreation starts no other, and the dialog opens scrolled to the
	 * top.
	 */
	void prepareTrackInfoDialog()
	{
		infoTask = null;
		pendingInfoItem = null;
		infoScrollY = 0;
	}

	// Shows the current shuffle mode in the indicator button.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE only recolors the current drawable with the accent; every other mode resets the
		// shuffle drawable and dims it with inactiveColor.
		ImageButton indicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode and pops a Toast.
	 *
	 * @param mode the new shuffle mode.
	 * @param message the message to show in a toast, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The activity's list is reshuffled whenever SHUFFLE is chosen. The service's list is
		// shuffled only if its order differs from ours or we have none, so when both refer to the
		// same instance, as after onServiceConnected adopts it, it is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !p.hasSameOrder(playlist) : true))
			{
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Preserve the shuffle mode.
		SharedPreferences sp =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				// The enum name is stored and read back with valueOf in loadShuffleMode; commit
				// writes synchronously, so an immediately following loadShuffleMode sees the new
				// value.
				spe.putString(PREF_PLAYLIST_MODE, mode.name());
				spe.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Show the image corresponding to the requested repeat mode.
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF dims the plain repeat icon, ONE_TRACK switches to the repeat-one icon in the
			// accent color, and ALL_TRACKS shows the plain icon in the accent color; the last
			// color filter set is the one that shows.
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.
						resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set the repeat mode and pops a Toast.
	 *
	 * @param mode the new repeat mode.
	 * @param message the message to show in a toast, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told first so playback already in progress follows the new mode; the
		// activity's copy and the stored preference follow.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Preserve the repeat mode.
		SharedPreferences sp =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_REPEAT_MODE, mode.name());
				spe.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show a confirmation dialog with two buttons sharing one listener.
	 *
	 * @param message the message to display in the alert dialog.
	 * @param okListener triggered if the user presses either button.
	 * @param cancelListener triggered if the dialog is cancelled.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument; a cancel
		// through back or an outside touch goes to the separate cancel listener instead.
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, okListener).
				setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	// Update the play and pause buttons as appropriate for the
	// given parameters.
	private void updatePlayPauseButtons(boolean active)
	{
		// Playback of a different playlist counts as not playing here, so the play button shows
		// and the pause button is hidden.
		boolean playing = active && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Tells us whether the given track has a cached file.
	private boolean isFileCached(String key)
	{
		// True only when the cache service is bound, the key is non-empty and a file exists at the
		// path the service gives for that key.
		return cacheService != null && key != null && key.length() > 0 &&
				new File(cacheService.getItemPath(key)).exists();
	}

	// Tells us whether the passed-in string differs from the last bad
	// HTML we found.
	private boolean isNewBadHtml(String html)
	{
		// Null never counts as new, so an item without a location is never looked up;
		// onPrepareDialog uses this to skip a live-stream metadata fetch for the location held in
		// lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Ask the user to allow modification of system settings.
	 * @param requestCode the request code.
	 * @param position the list position of the track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Code and position are stored first because the answer comes back through
		// onActivityResult after the system settings screen closes, and that handler continues
		// with the storage permission.
		pendingRequestCode = requestCode;
		pendingSoundType = position;
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The result is handled in onActivityResult().
					Intent intent = new Intent(Settings.
							ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is aimed at this application's package through a
					// package: URI.
					intent.setData(Uri.parse(
							"package:com.rennonex.asodfiaweradfzsdfs"));
					startActivityForResult(intent,
							RESULT_MANAGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingSoundType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		showConfirmDialog(getString(R.string.
				write_settings_permission_request),
				okListener, cancelListener);
	}

	// Sets the service's playlist to the given one, keeping the current
	// track if the service is already playing it.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. When the service already holds a list,
		// the new one takes over its current index and playback state; when it holds none, the new
		// list is simply installed.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list already equals the activity's, the new list keeps its
				// own index; otherwise a service list that does not match the new one means
				// another playlist is playing, and the early return leaves it untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept only while the new playlist's item at it is
					// the item actually playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by location.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// Example: the service plays item X at index 3 and in the new list X has moved
					// to 5. The item at 3 no longer matches X, so indexOf finds 5 and the new
					// list's current index becomes 5. If X is found neither as an item nor by URI
					// the result is -1 and the new list keeps its own current index.
					if (playlistIndex == -1 || !newPlaylist.isValidIndex(playlistIndex) ||
							!newPlaylist.getItem(playlistIndex).matches(
									audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playlistIndex = newPlaylist.indexOf(item);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The playback state is copied whenever the service has a list, so the new list
				// reports the state the service is in.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both when the service had no list and when the lists matched; the early
			// return above skips it only for an unrelated list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Show a toast with the specified string.
	 * @param msg the string for the toast.
	 */
	private void showToast(String msg)
	{
		// One Toast object is reused and its text replaced, so quick successive messages replace
		// one another instead of queuing up.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Update GUI elements according to the given toolbar color, or the
	// toolbar theme's color if it is -1.
	private void applyToolbarTheme(int color)
	{
		// -1 means take the text color of the toolbar theme; if that theme attribute resolves to
		// 0, accentColor keeps its previous value, at first 0xDFFFFFFF. inactiveColor starts equal
		// to the accent and is replaced by the theme's secondary color derived from it.
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor =
						ThemeUtils.getTextColor(ThemeUtils.
								getThemedContext(this, theme));
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int theme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.
					getThemedContext(this, theme), accentColor);
		}
		// Play, pause, previous and next icons and the title and time texts take the accent; the
		// shuffle and repeat indicators take the inactive color until updateShuffleIndicator and
		// updateRepeatIndicator recolor them for their mode.
		ImageView playIcon =
				(ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon =
				(ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView =
				(TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}
		TextView currentTimeTextView =
				(TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}
		ImageView prevIcon =
				(ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon =
				(ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon =
				(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView =
				(TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}
	}

	// Requests that the track at the given position be set as ringtone,
	// notification sound, or alarm.
	private void setTrackAsSound(int position,
			int soundType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, a non-live
		// track, and telephony for ringtones only; each failure shows its own long Toast. On
		// success SetRingtoneService receives the item, the playlist folder and the
		// RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				AudioItem trackToInvoke = null;
				if (playlist.isValidIndex(position)) {
					trackToInvoke = playlist.getItem(position);
				}
				if (trackToInvoke != null) {
					// Live items are refused for every sound type, with the type's name in the
					// message.
					if (trackToInvoke.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.
										unable_to_set_live_stream,
										getSoundTypeName(soundType)),
										Toast.LENGTH_LONG).
										show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only ringtones need it.
						if (hasTelephony() ||
								(soundType !=
								RingtoneManager.TYPE_RINGTONE))
						{
							Intent setRingtoneIntent =
									new Intent(this,
											SetRingtoneService.class);
							setRingtoneIntent.
							putExtra(EXTRA_AUDIO_ITEM,
									trackToInvoke);
							setRingtoneIntent.
							putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							setRingtoneIntent.
							putExtra(EXTRA_RINGTONE_TYPE,
									soundType);
							startService(setRingtoneIntent);
						} else {
							Toast.
							makeText(this,
									R.string.
									unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).
									show();
						}
					}
				} else {
					Toast.
					makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).
							show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).
						show();
			}
		} else {
			Toast.
			makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).
							show();
		}
	}

	// Updates the total time text (if any).
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Play the indicated track.
	 * @param i the index of the track to play in the track list.
	 */
	private void playTrack(int i)
	{
		// The current index is set on the playlist even if the adapter has no item there; playback
		// is requested only when the adapter returns a track for the same index and a service
		// object exists.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(i) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, i);
				startService(playIntent);

				// Make sure the title updates immediately.
				titleView = null;
				// Clearing titleView makes updateSeekBar, which sets the title only while that
				// view is null, read the now-playing text again. If the service is not bound, the
				// same play intent is used to bind, and onServiceConnected refreshes the seek bar.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Updates the current time text (if any).
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Get the key to be used when logging an event to the analytics
	 * service.
	 * @return the event key.
	 */
	private static String getEventKey()
	{
		// Lower-casing the fixed prefix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Returns the item type name associated with the given sound type.
	private String getSoundTypeName(int soundType)
	{
		// Throws IllegalArgumentException for any other value; the callers in this class pass only
		// the three RingtoneManager constants.
		String soundName = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " +
					soundType);
		}
		return soundName;
	}

	/**
	 * Update the GUI with the indicated track title.
	 * @param msg the message to show.
	 */
	private void setTrackTitle(String msg)
	{
		// statusText is kept apart from the view so it survives recreation through the saved
		// bundle and can be compared with the no_track text in AudioServiceReceiver.
		statusText = msg;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(msg);
		}
	}

	// Calls the manager service expander.
	private void expandPlaylist()
	{
		// The expander built here carries only the playlist id, source, stored modes and class
		// name; it goes into the manager's static slot before the intent is sent, while the
		// resource IDs and file name travel in the intent and the manager is told to save after
		// expanding. The refresh animation runs until PLAYLIST_EXPANDED_ACTION or an
		// ERROR_EXPANDING status stops it.
		Intent startIntent = new Intent(EXPAND_PLAYLIST_ACTION,
				null,
				getApplicationContext(),
				Audio283026_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio283026_PlaylistManager.setCurrentPlaylist(
				expander.build());
		startIntent.putExtra(EXTRA_FILES_RES_ID,
				FILES_RES_ID);
		startIntent.putExtra(EXTRA_TITLES_RES_ID,
				TITLES_RES_ID);
		startIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				DESCRIPTIONS_RES_ID);
		startIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
				TRACK_TYPES_RES_ID);
		startIntent.putExtra(EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		startIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING,
				true);
		startService(startIntent);
		startRefreshAnimation();
	}

	// Initialize the list of playlist items.
	void setupRecyclerView()
	{
		// The adapter is created on the first call and afterwards only handed the new playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio283026));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The scroll row comes from the activity's own preferences, where savePlaybackState
			// stores the first fully visible row; 0 when nothing was saved.
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int scrollToIndex = sp.getInt(LIST_INDEX_PREF_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollToIndex);
				}
			}
			// A pending refresh starts the first track only when the service is stopped, or paused
			// on a different playlist; paused playback of this same list is left for the user to
			// resume.
			if (needsRefresh && playlist != null && audioService !=
					null) {
				boolean thisIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!thisIsPlaying))
				{
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * @return the current repeat mode.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		// The stored enum name wins, with OFF when nothing was stored; the playlist, then the
		// service, then OFF are consulted only if no preferences object comes back. A stored name
		// unknown to the enum makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode mode = null;
		SharedPreferences sp =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * @return the current shuffle mode.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Same lookup as loadRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		Playlist.ShuffleMode mode = null;
		SharedPreferences sp =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			mode = Playlist.ShuffleMode.valueOf(
					sp.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Saves the list position and playback state in shared preferences.
	private void savePlaybackState()
	{
		// Nothing is saved before the layout manager exists. With no fully visible row,
		// NO_POSITION, row 0 is stored instead, for example while the list is empty.
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			SharedPreferences sp =
					getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putInt(LIST_INDEX_PREF_KEY, i);
					// The playback state name and current index are written only when a playlist
					// is present; the list row is written regardless.
					if (playlist != null) {
						spe.putString(PLAYER_STATE_PREF_KEY,
								playlist.playbackState.name());
						spe.putInt(CURRENT_TRACK_PREF_KEY,
								playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * Tells us whether the service is playing this playlist.
	 * @return true if this playlist is "playing."
	 */
	private boolean isPlayingThisPlaylist()
	{
		// matches, not identity, decides, since the service may hold its own instance of the same
		// list.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * @return true if the app may modify system settings. On M and
	 * higher this requires the user's permission.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 the permission is granted at install time, so no prompt is needed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	// Stops the blinking of the current time text and shows it.
	private void stopBlinking()
	{
		// The text is forced visible after stopping so a stop in the hidden phase does not leave
		// it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Tells us whether the device has telephony.
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only a reported phone type of NONE
		// disables ringtone actions.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Starts the refresh animation, or remembers to start it once the
	// menu item exists.
	private void startRefreshAnimation()
	{
		// The refresh item exists only after onCreateOptionsMenu, so a request made earlier is
		// remembered in showProgress and replayed there; showProgress is also saved in the bundle
		// to survive recreation.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	// Stops the refresh animation (if any).
	void stopRefreshAnimation()
	{
		// Clearing showProgress too keeps a menu rebuilt later from restarting the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		showProgress = false;
	}

	// Resets the seek bar and the current time text.
	private void resetSeekBar()
	{
		// Used when playback stops: the bar is zeroed and the time text reads 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Update the seek bar with the current track's track time and progress.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up on every call because onStop drops the reference. It is
		// enabled only while the service plays this playlist; otherwise it is disabled and nothing
		// else changes.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Before the service is prepared there is no duration, so only the progress is
				// zeroed. Once prepared, max becomes the duration in the same unit as positions,
				// and the update loop starts if playing.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seek = audioService.getPosition();
					if (seek == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					}
					int duration = audioService.getDuration();
					// -1 stands for an unknown duration and is shown as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on every call. Only drags by the user seek, and the
				// service moves only when it plays this list; otherwise just the time text follows
				// the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Request the service save our playlist.
	 */
	private void savePlaylist()
	{
		// The playlist is passed through the manager's static slot rather than the intent, so it
		// must be set before startService. The manager's PLAYLIST_SAVED_ACTION reply causes no
		// action in the receiver.
		Intent saveIntent = new Intent(SAVE_PLAYLIST_ACTION,
				null,
				this,
				Audio283026_PlaylistManager.class);
		saveIntent.
		putExtra(EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		Audio283026_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Starts blinking the current time text.
	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	// Shows the stored shuffle and repeat modes in the indicators.
	private void updateIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Respond to a click on a track title from the playlist.
	 * @param position the list position.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Create the context menu items for a given playlist element.
	 * @param menu the context menu we're constructing.
	 * @param position the index of the track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			int position)
	{
		// Each item's id is the list position and its group the action, which
		// onContextItemSelected reads back. The ringtone entry needs both its menu flag and
		// telephony; an invalid position yields an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_TRACK_INFO,
						position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Get this activity's name for use in analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283026_activity_title);
	}

	/**
	 * @return the type name of the activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Get the list of parent activities for this class.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();
		return r.getStringArray(PARENT_CLASSES_RES_ID);
	}

	/**
	 * Return false.
	 * @return false.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this,
				"material");
	}

	/**
	 * @return true.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handle the result of the write settings request.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		// Only the write-settings screen's result is handled; the result code is not consulted and
		// canWriteSettings is asked directly. If granted with a request still pending, the flow
		// continues with the storage permission; otherwise the pending request is dropped.
		switch (requestCode) {
		case RESULT_MANAGE_WRITE_SETTINGS:
			// Continue with the storage permission if we may now write
			// settings.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingSoundType != -1)
				{
					requestStoragePermissionThenSet(pendingRequestCode,
							pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handle the back key.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle operations triggered by clicking GUI elements.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
			// The whole playlist goes to the service together with its current index, or index 0
			// without a playlist, so play starts at the row the list marks as current.
			case R.id.play:
				// Start the player service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = (playlist != null) ?
							playlist.getCurrentIndex() : 0;
					startIntent.putExtra(EXTRA_TRACK_INDEX,
							trackIndex);
					startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(startIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;

			// Pause, and stop below, reach the service whatever playlist it is playing.
			case R.id.pause:
				// Pause the player service.
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				// Stop the player service.
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(stopIntent);
				}
				break;

			// When the service plays this list it moves the track itself; otherwise only the
			// list's own cursor moves and all rows are redrawn, so the next play starts from
			// there.
			case R.id.prev:
				// Start the previous track.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPreviousAction(),
									null, this,
									audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
				}
				break;

			case R.id.next:
				// Start the next track.
				if (isPlayingThisPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(),
									null, this,
									audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
				}
				break;

			// The toggle reads the stored mode, not the playlist, so it follows the same value the
			// indicator shows.
			case R.id.indicator_shuffle:
				if (loadShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a Toast
			// naming the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode =
						loadRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.
									repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Handles the context-menu items.
	 * @param item the selected menu item.
	 * @return true if this method handles the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry the list position set in onCreateItemContextMenu; -1 and unknown groups go
		// to the superclass.
		int position = item.getItemId();
		boolean result;
		if (position != -1) {
			switch (item.getGroupId()) {
			// All three sound actions share one chain: the write-settings permission first when it
			// is not yet granted, then the storage permission, then setTrackAsSound. Codes 1, 2
			// and 3 identify the sound type at every step.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			// Sharing sends plain text through an ACTION_SEND intent: the item's description, or
			// listening_to with the theme's display name if the description is empty.
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String description = describeItem(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										DisplayNames.getName(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									description);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).
									show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// This only records the item and opens the progress dialog; onPrepareDialog then
			// starts the lookup that fits the item.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLive();
						pendingInfoItem = infoItem;
						showDialog(DIALOG_GETTING_INFO_ID);
					}
				}
				break;

			// Only remote, non-live items are downloaded. With the cache service bound the call is
			// direct, its last argument mirroring the AUTOPLAY extra of the intent path; unbound,
			// an intent starts the service.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(position);
					if (itemToDownload != null && itemToDownload.isRemote() &&
							!itemToDownload.type.isLive())
					{
						if (cacheService != null) {
							cacheService.download(itemToDownload.uri,
									false, true);
						} else {
							Intent downloadIntent =
									new Intent(CACHE_DOWNLOAD_ACTION,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI,
									itemToDownload.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(position);
					if (itemToDownload != null && itemToDownload.isRemote() &&
							!itemToDownload.type.isLive())
					{
						if (cacheService != null) {
							cacheService.download(itemToDownload.uri,
									false, false);
						} else {
							Intent downloadIntent =
									new Intent(CACHE_DOWNLOAD_ACTION,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI,
									itemToDownload.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; there is no intent form for it.
			case CONTEXT_MENU_STOP_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem cachedItem = playlist.getItem(position);
					if (cachedItem != null) {
						cacheService.cancelDownload(cachedItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PLAY_LIST_ROW:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause, and stop below, act only when the row is the service's current track in this
			// same playlist; for other rows the entry does nothing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			// For the playing row the service seeks to 0 and the cached progress is reset; for
			// other rows only the cached progress is reset, which needs the cache service. Rows
			// are redrawn only if something changed.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(
									playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting the cached copy goes to the bound service directly or, unbound, by intent,
			// as downloads do.
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem toDelete = playlist.getItem(position);
					if (toDelete != null) {
						if (cacheService != null) {
							cacheService.deleteItem(toDelete.uri);
						} else {
							Intent deleteIntent =
									new Intent(CACHE_DELETE_ACTION,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI,
									toDelete.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			// Unknown groups return the superclass's answer at once; every handled group reports
			// true even when its action was skipped.
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Handle the activity's creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The control bar is inflated from a stub whose inflated view keeps the id from its own
		// layout; click listeners are then attached to whichever control buttons exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283026_activity_title);
		ViewStub musicControlsStub =
				(ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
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
		ImageButton prevButton =
				(ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton indicatorRepeatButton =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setOnClickListener(this);
		}
		// The list is taken from the layout; fixed size tells the RecyclerView its own size does
		// not depend on its contents.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = DisplayNames.getDefaultId(this);
		}

		// Restore state as appropriate.
		boolean gettingTrackInfo = false;
		// Track-info dialog content, a lookup still pending, the status text and the refresh-menu
		// state are restored; a restored pending item counts as a lookup in progress and changes
		// the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.
					getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml =
					savedInstanceState.
					getString(BUNDLE_LAST_BAD_HTML);
			pendingInfoItem = (AudioItem)savedInstanceState.
					getParcelable(BUNDLE_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingInfoItem != null;
			trackInfoTitle =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.
					getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.
					getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			// Restore status.
			statusText = savedInstanceState.
					getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore manager state.
			showProgress = savedInstanceState.
					getBoolean(BUNDLE_START_PROGRESS);
			needRefreshAction = savedInstanceState.
					getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.
					getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}

		needsRefresh = false;
		// With the manager idle, an expandable playlist is requested from it and the list is
		// filled when the load or expand broadcast arrives; otherwise the playlist is built from
		// resources right away and the list set up here.
		if (!Audio283026_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, TRACK_TYPES_RES_ID,
							FILES_RES_ID);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist, or expand it if it's too old.
				long maxElapsedMillisecs =
						(showingTrackInfo || gettingTrackInfo) ?
								0 : EXPANDED_ELAPSED_MILLISECS;
				requestPlaylistLoad(maxElapsedMillisecs);
			} else {
				// Build the playlist from resources and set up the list.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_PATH;
				expander = expander.fromResources(
						this, FILES_RES_ID,
						TITLES_RES_ID, DESCRIPTIONS_RES_ID,
						TRACK_TYPES_RES_ID);
				expander.source = Playlist.PlaylistSource.
						AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				setupRecyclerView();
			}
		} else {
			// The manager is already loading the playlist.
			if (savedInstanceState == null) {
				// While the manager is busy no new request is made: a fresh start works out
				// whether the refresh action is needed, a recreation keeps the saved flags, and an
				// expansion under way restarts the spinner.
				this.playlistExpandable =
						Playlist.isExpandable(this, TRACK_TYPES_RES_ID,
								FILES_RES_ID);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283026_PlaylistManager.isExpanding(this)) {
				// Show the progress animation.
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager)getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors are first taken from the toolbar theme; onToolbarSwatchReady applies them again
		// with the extracted accent later.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the track information and "getting track information"
	 * dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The metadata dialog's view is kept in infoView, which onPrepareDialog fills and
		// onSaveInstanceState reads the scroll offset from. OK and cancel both clear
		// showingTrackInfo so a recreation does not reopen the dialog.
		ProgressDialog progressDialog;
		Dialog dialog;
		switch(id) {
		case DIALOG_SHOW_METADATA_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			infoView = factory.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this).
					setCancelable(true).
					setView(infoView).
					setPositiveButton(android.R.string.ok, okListener).
					setOnCancelListener(cancelListener).
					create();
			break;

		// The progress dialog is indeterminate; cancelling it cancels the running lookup, forgets
		// the pending item and removes the dialog so it is rebuilt next time. With no task running
		// a cancel just closes it.
		case DIALOG_GETTING_INFO_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.
					getting_track_info));
			progressDialog.setIndeterminate(true);
			DialogInterface.OnCancelListener infoTaskCancelListener =
					new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO_ID);
					}
				}
			};
			progressDialog.setOnCancelListener(infoTaskCancelListener);
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Create the options menu items for this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the action bar with its icon. The refresh item stays only
		// when needRefreshAction is set and is kept in refreshMenuItem so the spinner can be
		// attached; a spinner requested earlier is replayed now.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.
							SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu,
				false);
	}

	/**
	 * Any necessary cleanup.
	 */
	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so it cannot post a dialog to a destroyed activity, and
		// the blinker is stopped.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * Handle option menu commands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent =
						new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// This entry only shows a Toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).
					show();
			handled = true;
			break;

		// The scroll row is saved before expanding so setupRecyclerView can restore it when the
		// new list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// When the service is prepared, its now-playing text is used unless it is empty or the
		// no_track text, followed by the URI of a remote current item. Otherwise the list's
		// current item is described; with nothing found, the theme's display name fills
		// listening_to.
		case R.id.share:
			// Describe the playing item, or the current list item.
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, name);
				}
				AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
				if (nowPlayingAudioItem != null && nowPlayingAudioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += nowPlayingAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
			description = (description.length() == 0) ? getString(R.string.
					listening_to,
					DisplayNames.getName(this, themeIndex)) :
						description;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;

		// Shuffle choices return false so the superclass also sees the item; the mode is applied
		// without a Toast.
		case R.id.shuffle_mode_off:
			// Turn off shuffle.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			// Turn on shuffle.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			handled = false;
			break;

		// Repeat choices need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handle activity pausing.
	 */
	@Override
	protected void onPause()
	{
		// Saving on every pause keeps the stored scroll row and current track up to date for the
		// next setupRecyclerView.
		super.onPause();

		// Retain the list position.
		savePlaybackState();

		configurationChanging = false;
	}

	/**
	 * Fill in the track information dialog, or start getting the
	 * track information.
	 * @param id the dialog ID.
	 * @param dialog the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Called on each showDialog. For the metadata dialog, each section, artist, album, year,
		// Shoutcast and description, shows its heading, divider and text only when its value is
		// non-empty and hides all three otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_METADATA_ID) {
			// Without showingTrackInfo or the inflated view the dialog is left as it was.
			if (showingTrackInfo && infoView != null) {
				// Show the title.
				TextView titleText =
						(TextView)infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				TextView text =
						(TextView)infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				text = (TextView)infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				text = (TextView)infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				text = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				text = (TextView)infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable so it runs after the
						// new text has been laid out; scrolling earlier would be limited by the
						// old content height.
						final ScrollView scrollView = (ScrollView)infoView.
								findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO_ID) {
			// Live streams fetch stream metadata, skipped when the location is the one that last
			// failed; other items read their tags from an asset or a remote file. Every path ends
			// in the info dialog, even on failure, and that closes the progress dialog. Without a
			// pending item the dialog is removed with a message.
			final AudioItem toInfoItem = pendingInfoItem;
			if (toInfoItem != null) {
				if (toInfoItem.type.isLive()) {
					if (isNewBadHtml(toInfoItem.uri)) {
						pendingInfoItem = toInfoItem;
						MetadataFetchTask.Listener userCallback =
								new TrackInfoDownloadListener(this, toInfoItem);

						MetadataFetchTask userTask =
								new MetadataFetchTask(userCallback);
						infoTask = userTask;
						userTask.execute(toInfoItem.uri);
					} else {
						showTrackInfo(toInfoItem, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = toInfoItem;
					TrackInfoListener userCallback =
							new TrackInfoCallback(this, toInfoItem);
					// Assets are opened relative to the playlist folder when it is non-empty:
					// folder audio and URI a.mp3 give audio/a.mp3; an empty or null folder uses
					// the URI as it is.
					if (toInfoItem.isAsset()) {
						AssetTrackInfoTask userTask =
								new AssetTrackInfoTask(userCallback);
						infoTask = userTask;
						try {
							String audioPath = toInfoItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String assetPath = (audioFolder != null &&
									!"".equals(audioFolder)) ?
									audioFolder + "/" + audioPath : audioPath;
							userTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened the lookup never starts, so the task
							// and pending item are cleared here and a fallback task is posted to
							// finish the dialog flow.
							e.printStackTrace();
							// We're done with this. Signal the failure.
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.
								post(new TrackInfoFallbackTask(this, toInfoItem));
							}
						}
					} else {
						RemoteInfoTask userTask =
								new RemoteInfoTask(userCallback);
						infoTask = userTask;
						userTask.execute(toInfoItem.uri);
					}
				}
			} else if (handler != null) {
				// Nothing to get information for; close the dialog.
				handler.
				post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Check the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio item for the stored mode is checked each time the menu opens; the same
		// variable is reused for the repeat submenu below.
		MenuItem shuffleMenuItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		shuffleMenuItem = menu.findItem(R.id.repeat_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId;
				switch (mode) {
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
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the result of a storage permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the sound types set in onContextItemSelected; the track position comes
		// from pendingSoundType because the system result carries only the code.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, denial included.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for an expandable list: the manager's status decides whether to expand again, on
		// EXPANDED, or reload the saved file with the one-day limit, on SAVED; other statuses
		// change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio283026_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(
						EXPANDED_ELAPSED_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is about to be recreated for a configuration change and cleared
		// again in onPause.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a lookup still pending is saved; onCreate then treats it as in progress.
		if (pendingInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO,
					pendingInfoItem);
		}

		// Save the last bad HTML, so we don't bother to look it up again.
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);

		// Save manager state.
		outState.putBoolean(BUNDLE_START_PROGRESS, showProgress);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION,
				needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE,
				playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Bind to the audio service and register the receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from preferences again at each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind while one is pending, from here or from playTrack;
		// onStop clears both flags after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent =
					new Intent(AUDIO_START_ACTION, null, this,
							AudioService.class);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent; onStop unregisters and nulls
		// each one, so a stopped activity receives no broadcasts.
		if (audioServiceReceiver == null) {
			// Set up a receiver for state changes.
			IntentFilter filter = new IntentFilter(STATE_CHANGED);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(POSITION_CHANGED);
			filter.addAction(TRACK_CHANGED);
			filter.addAction(AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			// Set up a receiver for ringtone completion.
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Set up a receiver for playlist load/save operations.
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the seek bar up to date at once if the service is already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	/**
	 * Save the playlist, unbind the player service, unregister the
	 * receivers and stop the progress animation.
	 */
	@Override
	protected void onStop()
	{
		// The playlist is saved on every stop of an expandable list unless the manager is already
		// saving. Then the cache sync is cancelled, the service unbound, the receivers removed and
		// view references dropped so updateSeekBar and setTrackTitle look them up again.
		super.onStop();
		if (playlistExpandable &&
				!Audio283026_PlaylistManager.isSaving(this))
		{
			// Request the service save our playlist.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

		// Stop our refresh animation.
		stopRefreshAnimation();
	}

	/**
	 * Apply the toolbar's colors to the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		// -1 means no swatch, so the control bar keeps its background and only the accent is
		// applied; applyToolbarTheme in turn treats an accent of -1 as "use the toolbar theme".
		// The parameter shadows the accentColor field.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControlsView =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receive broadcasts from the Set Ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent incoming)
		{
			String action = incoming.getAction();
			if (RINGTONE_SET_ACTION.equals(action)) {
			} else if (RINGTONE_ERROR_ACTION.equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent incoming)
		{
			// thisIsPlaying starts true and turns false when there is no service or the service
			// holds a different non-null playlist; a service with no playlist still counts as
			// playing this one.
			boolean thisIsPlaying = true;
			String action = incoming.getAction();
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist))
				{
					thisIsPlaying = false;
				}
				// Stored modes override whatever the loaded file contained, so the user's last
				// choice survives a reload.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Update the GUI with the new loaded playlist.
				Playlist p =
						Audio283026_PlaylistManager.getCurrentPlaylist();
				// The loaded list replaces ours, is synced into the service, shown and saved back;
				// when it is the playing list the service is given this instance directly.
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					updateIndicators();
					savePlaylist();
					if (thisIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service on this list restarts the blinking time text, which a
					// recreated activity would not otherwise show.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() ==
							AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// The playlist could not be loaded, so expand it.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				// Same as the loaded case except that the expanded list is neither saved nor used
				// to update the seek bar here, and the spinner stops even when no playlist came
				// back.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist))
				{
					thisIsPlaying = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Update the GUI with the new expanded playlist.
				Playlist p =
						Audio283026_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					updateIndicators();
					if (thisIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!PLAYLIST_SAVED_ACTION.equals(action) &&
					PLAYLIST_ERROR_ACTION.equals(action))
			{
				// Only an ERROR_EXPANDING status stops the spinner; a null status does nothing,
				// and a name unknown to PlaylistStatus makes valueOf throw.
				String statusValue = incoming.getStringExtra(EXTRA_STATUS);
				if (statusValue != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusValue);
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
	 * Handles broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receive state change broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Process broadcasts from the audio service, updating the GUI
		 * as appropriate.
		 * @param context the application context.
		 * @param incoming the incoming Intent.
		 */
		@Override
		public void onReceive(Context context, Intent incoming)
		{
			String action = incoming.getAction();
			// Broadcasts about another playlist's playback leave these controls untouched.
			if (isPlayingThisPlaylist()) {
				if (STATE_CHANGED.equals(action)) {
					String state =
							incoming.
							getStringExtra(EXTRA_STATE);
					incoming.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state extra is an enum name, which valueOf maps back to the playback
					// state.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button, stops blinking and zeroes the position
					// before a duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar, shows the play button and clears the title unless it
					// already shows the no_track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
					}
					// All rows are redrawn after any state change so the current row reflects the
					// new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						// Position broadcasts move the bar and time text directly, in the same
						// units updateSeekBar uses.
						int seek =
								incoming.
								getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					}
				} else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlaying =
							incoming.
							getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// Empty text shows no_track; non-empty text arriving while the service is
					// stopped clears the title instead, unless it already shows no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						// If playback has stopped, clear the title.
						if (audioService != null &&
								audioService.getState() ==
								AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!TRACK_CHANGED.equals(action) &&
						AUDIO_ERROR.equals(action))
				{
					// Error text replaces the title; TRACK_CHANGED takes no action here.
					String error =
							incoming.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Synchronize the cache with the playlist off the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity for which we're syncing the cache.
		 */
		Audio283026 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs in the background and reports through its Boolean result whether any cache
			// entry changed; each loop checks isCancelled per item so onStop can end it early.
			boolean modified;
			if (activity.playlist != null &&
					activity.cacheService != null)
			{
				// autoPurge decides whether a downloaded flag is kept: an entry stays marked
				// downloaded only when this setting is on and its file exists.
				boolean autoPurge = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, curr is AudioItem.empty(), and every item's
					// current flag is computed against it.
					AudioItem curr = playingThisPlaylist ?
							activity.audioService.getCurrentItem() :
								AudioItem.empty();
					int itemCount = activity.playlist.size();
					modified = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean current = item.matches(curr);
							if (activity.cacheService.containsItem(key)) {
								CacheItem entry =
										activity.cacheService.getItem(key);
								if (entry.downloaded &&
										!(autoPurge && activity.isFileCached(key)))
								{
									activity.cacheService.setItemDownloaded(key, false);
									modified = true;
								}
								CacheItem.CacheState status = entry.state;
								// Queued entries start downloading only with auto-download on and
								// only for remote, non-live items. Entries marked playing or
								// streaming that are not the service's current track in this list
								// are set to STOPPED.
								if (autoDownload &&
										status == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() &&
											!item.type.isLive())
									{
										activity.cacheService.download(item.uri,
												false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !current))
								{
									activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Mark the current track with the player's state.
							if (playingThisPlaylist && current) {
								// The current track is then marked STREAMING or PLAYING while the
								// service plays, PAUSED when paused; any such mark counts as a
								// change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.
										setItemStatus(key,
												CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.
										setItemStatus(key,
												CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.
									setItemStatus(key,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked, under the same
					// rule.
					int itemCount = activity.playlist.size();
					modified = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.containsItem(key) &&
									activity.cacheService.getItem(key).downloaded &&
									!(autoPurge && activity.isFileCached(key)))
							{
								activity.cacheService.
								setItemDownloaded(key, false);
								modified = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				modified = false;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn on the UI thread only when something changed and the task was not
			// cancelled.
			Boolean modified = (Boolean)result;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
