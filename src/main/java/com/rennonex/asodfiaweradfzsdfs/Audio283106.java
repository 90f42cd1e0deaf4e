/*
 * Shows one playlist of audio tracks, drives a bound AudioService that plays them, and mirrors the
 * service's state in play and pause buttons, a seek bar, time labels and a title line. The
 * playlist is either built straight from resource arrays in onCreate, or loaded and expanded by
 * Audio283106_PlaylistManager. That service gets and returns the list through its static
 * setCurrentPlaylist and getCurrentPlaylist slot and reports back by broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers three receivers, and
 * onStop undoes both and saves an expandable playlist. Context menu entries carry the playlist
 * index as item id and the action as group id, and sound settings pass through write-settings and
 * storage permission steps before SetRingtoneService is started.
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

import java.io.File;
import java.io.IOException;

/*!
 <p>The main activity showing a list of the available audio programs and controls for playing.</p>
 */
public class Audio283106
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of the activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Body color from the toolbar swatch, applied to the music controls background in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	// dialog ids
	static final int DIALOG_TRACK_INFO           = 2;
	/**
	 * The progress dialog shown while a track lookup runs; onPrepareDialog for this id is what
	 * starts the lookup.
	 */
	static final int DIALOG_GETTING_TRACK_INFO   = 3;

	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * across recreation, and when playback stops it is compared with the no_track string to decide
	 * whether the title is cleared.
	 */
	private String statusText;

	/**
	 * True from the moment showTrackInfo opens the info dialog until OK or cancel. It survives
	 * recreation, and while it is set onCreate loads the playlist file with an age limit of 0
	 * instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Location that isNewTrackInfo compares a stream's uri against; restored from the
	 * "LastBad7Html" key in onCreate.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * The lookup currently running for the info dialog. It is cancelled by the progress dialog's
	 * cancel and by onDestroy, and cleared once results are delivered.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is parcelled into the saved state so that a recreated
	 * progress dialog can start the lookup again in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Scroll offset of the info dialog's scroll view. It is read in onSaveInstanceState while the
	 * dialog shows, reapplied in onPrepareDialog and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Fields shown by the info dialog; in onPrepareDialog a null or empty artist, album, year,
	 * stream or description value hides that field's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root of the inflated info dialog layout, created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Marker for no pending request in pendingRequestCode; pendingRequestType uses -1 the same
	 * way.
	 */
	private static final int NO_PERMISSION_REQUEST                = -1;
	/**
	 * Request codes passed to requestPermissions and returned to onRequestPermissionsResult; each
	 * maps to one RingtoneManager type in requestStoragePermission and in that callback.
	 */
	private static final int REQUEST_WRITE_STORAGE_SET_RINGTONE   = 1;
	private static final int REQUEST_WRITE_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_SET_ALARM      = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS               = 50;

	/**
	 * -1 means not yet set; onCreate fills it from DisplayNames.getDefaultId, and the share paths
	 * pass it to DisplayNames.getName to build fallback text.
	 */
	int accentColor = -1;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether the
	 * refresh action exists, whether onStop saves the playlist file and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and then clears the
	 * flag.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	/**
	 * Holds the request across the permission dialogs and the settings screen. pendingRequestType
	 * carries the playlist index of the chosen track, not a sound type.
	 */
	private int pendingRequestCode = NO_PERMISSION_REQUEST;
	private int pendingRequestType = -1;
	/**
	 * Null until the options menu exists or when the refresh item was removed; showRefreshMenuItem
	 * then records the request in progressRequested instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
	 * show it.
	 */
	private boolean progressRequested;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so each new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors. iconColor marks active controls, and tintColor
	 * marks the inactive shuffle and repeat indicators.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBound is set by the connection callback. serviceStarted is set as soon as a bind is
	 * requested, so that onStart and playTrackAt do not bind twice before the callback arrives.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Obtained from the binder's serviceReference in onServiceConnected and set to null in
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	protected RecyclerView playlistView;
	/**
	 * The activity's own playlist. After onServiceConnected adopts a matching service playlist,
	 * this field and the service hold the same object.
	 */
	private Playlist playlist;
	private CacheSession cacheServiceRef;
	/**
	 * Cancelled and released in onStop.
	 */
	private Audio283106.CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	/**
	 * Flags that gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Receivers registered in onStart and unregistered in onStop; null while unregistered, which
	 * is what the guards in onStart test.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Views looked up lazily and cached. trackTitleView is reset to null in playTrackAt and
	 * onStop, so that the next updateSeekBar call loads the title from the service again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Visibility that the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to run dialog work after onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Reconciles the activity playlist with the service once the bind completes. If the service
	 * already holds a non-empty playlist that matches, the service object is adopted so both sides
	 * share one index and state. If the service holds no playlist or an empty one, the activity's
	 * playlist is handed over. If the service holds a different non-empty playlist, each side
	 * keeps its own.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder localBinder) {
			// The binder is a ServiceBinder whose serviceReference leads to the service instance.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused at bind time makes the time label start blinking at
			// once.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Each hand-over of a playlist to the service resets startIndex to 0 and
						// turns auto-start off. Playback only begins through an explicit play
						// action.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A start requested before the service connected is carried out here, at track 0.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators show the saved modes from preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder localBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio283106_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	//! Asynchronous task to bring the cache states of the playlist items up to date
	//
	final class CacheSyncTask
			extends AsyncTask{

		//! The activity whose playlist is checked
		Audio283106 activity;

		/**
		 * Walks the playlist off the main thread and brings each cache entry in line with the file
		 * system and the player. It returns Boolean true when any entry changed, so that
		 * onPostExecute redraws the list. The loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, not once per item.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				// the current item only counts when the audio service plays this playlist
				if (activity.audioService != null) {
					boolean mutual = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so that no
					// item here counts as current.
					AudioItem playlistCurrentItem = mutual ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.matches(playlistCurrentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag stays only while caching is enabled and
									// the file at getItemPath exists. For example, with caching
									// disabled every downloaded entry is cleared and the run
									// reports a change.
									if (autoDelete && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()) {
										// do nothing
									}
									else {
										activity.cacheService.setItemDownloaded(uri, false);
										itemsChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued entries start downloading, except
								// live items and items that cannot be downloaded.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (!item.isDownloadable() || item.type.isLive()) {
										// do nothing
									}
									else {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is left over from earlier
									// playback unless the item is the service's current one, so it
									// is reset to STOPPED.
									if (!mutual || !currentItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused. This runs whether or not the item has a cache entry.
							if (mutual && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked, since no item can
					// be current.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (autoDelete && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()) {
										// do nothing
									}
									else {
										activity.cacheService.setItemDownloaded(uri, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. The list is redrawn only for an uncancelled run that
			// changed something.
			Boolean itemsChanged = (Boolean)result;
			if (!isCancelled() && itemsChanged && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Blinks the elapsed time while paused. Each tick shows the label when blinkVisible is set and
	 * hides it otherwise, then flips the flag. The state handlers stop it and force the label
	 * visible on play, prepare and stop.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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

	/**
	 * Generates the "listening to" text from the specified audio item.
	 * @param item The item to read.
	 * @return "Listening to" title, artist, album, and year depending on what fields are filled in.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// For a titled item, filled fields are appended in brackets. For example, title "Song",
		// artist "A", no album and year "1999" give "Song (A, 1999)". A remote item then gets a
		// space and its uri. An untitled item uses its uri alone and drops the other fields. A
		// null item gives empty text. The result is always wrapped in the listening_to string.
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
				else {
					nowPlayingText = "";
				}
			}
		}
		String title = getString(R.string.listening_to, nowPlayingText);
		return title;
	}

	/**
	 * Finds and caches the label on first use; if the layout has no such view, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated before the view lookup, so it reflects the latest text even when no
	 * title view exists.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Stores the request and the track index, then takes one of three paths. If permission is
	 * missing and a rationale is due, a dialog asks first, and OK requests with the stored code.
	 * If permission is missing with no rationale due, the request goes out directly. If permission
	 * is granted, the sound is set at once and the pending request is cleared. Answers to a
	 * request arrive in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingRequestType = soundType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, not when
								// the dialog was built.
								ActivityCompat.requestPermissions(Audio283106.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								// Any button other than OK abandons the request.
								pendingRequestCode = NO_PERMISSION_REQUEST;
								pendingRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = NO_PERMISSION_REQUEST;
							pendingRequestType = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// pendingRequestType holds the track index here, passed on as setMediaAsSound's first
			// argument.
			switch(requestCode) {
			case REQUEST_WRITE_STORAGE_SET_RINGTONE:
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_SET_NOTIFICATION:
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_SET_ALARM:
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = NO_PERMISSION_REQUEST;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist and passes it an age limit in
	 * milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day. The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.LOAD", null, this, Audio283106_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283106_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Builds a playlist carrying this activity's id, source, saved modes and class name, parks it
	 * in the manager's static slot, and starts the manager with the resource ids of the track
	 * files, titles, descriptions and types. The manager is asked to save after expanding. The
	 * refresh spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283106_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283106/playlist_768836_703316_283106";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The built playlist is handed to the manager through setCurrentPlaylist before the
		// service starts. The EXPANDED receiver later takes it back with getCurrentPlaylist.
		Audio283106_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283106_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283106_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283106_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283106_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283106_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenuItem();
	}

	/**
	 * Starts a save of the current playlist to the JSON file; the manager answers with
	 * PLAYLIST_SAVED, which the receiver accepts without action.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.action.SAVE", null, this, Audio283106_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283106_playlist.json");
		// The playlist to save travels through setCurrentPlaylist, not through an intent extra.
		Audio283106_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so the
	 * RecyclerView keeps one adapter. The scroll position comes from "listIndex" in the activity's
	 * private preferences, written by savePlaylistPosition. A pending start is then resolved
	 * against the service's state.
	 */
	void refreshPlaylistAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283106);
				playlistView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean mutual = playlist.matches(audioServicePlaylist);
				// This reads as isStopped() || (isPaused() && !mutual), because && binds tighter
				// than ||. A loading service always restarts at track 0, while a paused one
				// restarts only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !mutual) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Marks the index as current, then hands the whole playlist to the service and starts it with
	 * the play action and the index as TRACK_INDEX. Nothing is sent when the adapter has no item
	 * at the index or no service is bound yet. If the service is not bound, the same intent is
	 * also used to bind it; otherwise the seek bar is refreshed right away.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next updateSeekBar to load the title of the new track from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while the service plays and holds this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean current = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (current) {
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
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the track location differs from the last track info.
	 * @param html The track location to check.
	 * @return True if the track info represents a new track; otherwise, false.
	 */
	private boolean isNewTrackInfo(String html) {
		// A null location never counts as new, so a stream without a uri goes straight to
		// showTrackInfo with empty metadata.
		boolean differentTrackInfo = (html != null && !html.equals(lastTrackInfoHtml));
		return differentTrackInfo;
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track of the
	 * service playlist when both playlists match.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Returns early, leaving the service's playlist in place, when the service holds a
		// playlist that neither equals the current one nor matches the new one. When the service
		// holds no playlist, the new one is handed over directly. For example, if the service
		// index is 3 but item 3 of the reordered new list is another track, and the playing track
		// is found at 5, the new list's current index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if the new playlist's item there is the
					// item the service is playing. Otherwise the playing item is looked up in the
					// new playlist, first as an item and then by location. The index stays -1 when
					// nothing is found.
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
				// Copying the playback state lets the list show the service's play, pause or stop
				// state on its current row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with the active color. Every other mode restores
	 * the plain shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and any unlisted mode use the plain repeat drawable in the inactive tint. ALL_TRACKS
	 * uses the same drawable in the active color, and ONE_TRACK uses the repeat-one drawable in
	 * the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist. When both fields
	 * hold the same object, the first shuffle already makes hasSameOrder true, so the list is not
	 * shuffled twice. The mode is saved under PLAYLIST_MODE in the shared "AudioActivity"
	 * preferences that getShuffleMode reads. Menu selections pass a null toast, so only the
	 * indicator button shows a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service is told directly, the activity playlist's field is set, and the mode is saved
	 * under REPEAT_MODE for getRepeatMode. Unlike shuffle, the service playlist's field is not
	 * touched here.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Any phone type other than PHONE_TYPE_NONE counts, and a missing TelephonyManager counts as a
	 * phone. The result gates the ringtone menu entry and ringtone setting.
	 */
	private boolean isGsmPhone() {
		boolean isGsm = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isGsm = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isGsm;
	}

	/**
	 * True whenever the service's playlist matches this one, even if the service is stopped or
	 * paused.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return thisPlaylist;
	}

	/**
	 * Looks the seek bar up again on every call. The bar is enabled only while the service holds
	 * this playlist. Once the service is prepared, the bar's max becomes the duration, and a
	 * position or duration of -1 shows "0:00". While playing, the one-second progressUpdater loop
	 * is started. The seek listener seeks only while the playlists match but still updates the
	 * time label.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop that progressUpdater keeps going.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								// do not seek unless the player matches the playlist!
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Copies the service position into the bar and the label every second and reposts itself only
	 * while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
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
	 * Null or empty messages are ignored; the Toast is created once with empty text and reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch color of -1 means none, so the active color then comes from the toolbar theme's
	 * text color, if that theme attribute resolves. The inactive tint is derived from the active
	 * color through the same theme, falling back to the active color itself. Transport buttons and
	 * time labels get the active color, and the shuffle and repeat indicators get the tint until
	 * their update methods recolor an active mode.
	 */
	private void applyThemeColors(int swatchIconColor) {
		if (swatchIconColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			iconColor = swatchIconColor;
		}
		tintColor = iconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Before API 23 (Android M) no runtime check exists, so this is true.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Records the request, then explains the need. OK opens the system write-settings screen for
	 * this package, and its result arrives in onActivityResult, which continues with the storage
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingRequestType = soundType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = NO_PERMISSION_REQUEST;
						pendingRequestType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = NO_PERMISSION_REQUEST;
					pendingRequestType = -1;
				}
			});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a tap outside reaches the cancel listener.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * currentIndex is the playlist index carried in pendingRequestType. External storage must be
	 * mounted and the index valid. Live streams are refused, and so are ringtones on devices
	 * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the RingtoneManager type, and it reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setMediaAsSound(int currentIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				int index = currentIndex;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audio283106_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * playback state and current index. These go into the activity's private preferences, separate
	 * from the shared "AudioActivity" file that holds the modes.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels a running lookup and drops the pending item and the service reference, so no result
	 * is delivered to this instance, and stops the blinker's callbacks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The scroll offset is
	 * read from the dialog only while it is showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists the ads are refreshed and the playlist is reloaded according to the
	 * manager's last status: EXPANDED expands again, and SAVED loads the file with a one-day age
	 * limit. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio283106_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Binds the service with the START action, player type 0 and BIND_AUTO_CREATE, unless a bind
	 * is done or already requested. The receivers for player, ringtone and playlist broadcasts are
	 * registered only when not already registered, matching the unregistering in onStop. The seek
	 * bar is then synced.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The playlist file is saved unless the manager is already saving or expanding. The sync task
	 * is cancelled, the service unbound and the receivers unregistered. The cached title and seek
	 * bar views are dropped so that they are looked up again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio283106_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls and wires their buttons, sets up the list and restores saved state. If
	 * the manager is idle, an expandable playlist is loaded from file and a plain one is built
	 * from the resource arrays and shown at once. If the manager is busy, its result is awaited,
	 * and only a fresh start decides whether the playlist is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283106_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = DisplayNames.getDefaultId(this);
		}
		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open info dialog before recreation both count as
			// requested.
			trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}
		refreshPending = false;
		if (!Audio283106_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283106_track_types, R.array.Audio283106_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age limit 0 when the info dialog was involved, otherwise one day.
				loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio283106/playlist_768836_703316_283106";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio283106_track_files, R.array.Audio283106_track_titles, R.array.Audio283106_track_descriptions, R.array.Audio283106_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283106_track_types, R.array.Audio283106_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283106_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * The share item is shown as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is shown now. The base class
	 * finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				showRefreshMenuItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean handledMenu = super.onCreateOptionsMenu(menuInflater, menu, false);
		return handledMenu;
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; repeat OFF and any
	 * unlisted mode check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here fall through to the base class. Both shuffle entries leave
	 * handledItem false, so they also reach it. Sharing prefers the service's now-playing text and
	 * skips it when empty or equal to no_track, appending a remote uri. Without a prepared service
	 * it uses the playlist's current item, and with empty text it uses the DisplayNames name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledItem = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handledItem = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handledItem = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handledItem = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handledItem = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handledItem = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handledItem = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				String accent = DisplayNames.getName(this, accentColor);
				nowPlayingText = getString(R.string.listening_to, accent);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handledItem = true;
			break;
		default:
			break;
		}
		boolean success = handledItem || super.onOptionsItemSelected(item);
		return success;
	}

	/**
	 * The item id is the playlist index and the group id the action, as set up by
	 * onCreateItemContextMenu; an id of -1 goes to the base class. Downloads and deletes use the
	 * bound cache service when present and otherwise send an intent to AudioCacheService. Pause,
	 * stop and the seek in mark unplayed act only on the current track of the playlist the service
	 * holds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = true;
		int index = item.getItemId();
		if (index == -1) {
			success = super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
			case 6: // track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLive();
						pendingTrackItem = item2;
						// Opening the progress dialog is what starts the lookup, in
						// onPrepareDialog.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						// The item id carries the playlist index chosen in onCreateItemContextMenu,
						// so the second argument here is an item index, not a sound type. It is
						// kept in pendingRequestType and later handed to setMediaAsSound as the
						// index of the track to use.
						requestStoragePermission(REQUEST_WRITE_STORAGE_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_RINGTONE, index);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(REQUEST_WRITE_STORAGE_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_NOTIFICATION, index);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(REQUEST_WRITE_STORAGE_SET_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_SET_ALARM, index);
					}
				}
				break;
			case 12: // queue download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(item2.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(item2.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String nowPlayingText = buildNowPlayingText(item2);
							if (nowPlayingText.length() == 0) {
								String accent = DisplayNames.getName(this, accentColor);
								nowPlayingText = getString(R.string.listening_to, accent);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 14: // play
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.uri);
						}
						else {
							Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			case 18: // mark unplayed
				// On the service's current track, playback seeks to 0 and stored progress is reset
				// when a cache service exists. For any other track only the stored progress is
				// reset, which needs the cache service. The list is redrawn only when something
				// was reset.
				boolean markedUnplayed = false;
				if (playlist != null && audioService != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						markedUnplayed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						markedUnplayed = true;
					}
				}
				if (markedUnplayed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 16: // pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				success = super.onContextItemSelected(item);
			}
		}
		return success;
	}

	/**
	 * Without a menu item the request is remembered, and onCreateOptionsMenu shows the spinner
	 * once the menu exists.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRequested = false;
		}
		else {
			progressRequested = true;
		}
	}

	void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRequested = false;
	}

	/**
	 * Play hands this playlist to the service and asks for its current index, or 0 without a
	 * playlist. Previous and next go to the service while it holds this playlist; otherwise only
	 * the local current index moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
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
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reads the saved shuffle mode from the preferences, falling back to the
	 * activity playlist, then the service, then sequential play.
	 * @return The saved shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// When preferences exist the stored name decides, defaulting to SEQUENTIAL; a stored name
		// that is not a constant makes valueOf throw IllegalArgumentException. The playlist and
		// service fallbacks apply only when no preferences object is returned.
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the saved repeat mode from the preferences, falling back to the
	 * activity playlist, then the service, then no repeat.
	 * @return The saved repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode, with OFF as the default name.
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		boolean canReach = parentChecker.isReachable(this, "material");
		return canReach;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls' background as it is, but the icon colors are still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodybackgroundColor, int iconColor) {
		if (bodybackgroundColor != -1) {
			toolbarColor = bodybackgroundColor;
			LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The info dialog is built once around the inflated view, and OK or cancel clear
	 * showingTrackInfo. The progress dialog's cancel stops a running lookup, forgets the item and
	 * removes the dialog, so it is built afresh next time. With no lookup running, a cancel only
	 * dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, the title falls back to track_has_no_title, and each optional field
	 * hides its heading, line and text when empty. For the progress dialog the lookup starts here.
	 * A stream gets a metadata fetch only for a new location, an asset is read from its file
	 * descriptor, and any other track is read from its uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the dialog's layout pass; the saved
						// offset is restored only when a description exists.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				boolean stream = trackItem.type.isLive();
				if (stream) {
					if (isNewTrackInfo(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio283106MetadataListener(this, trackItem));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(trackItem.uri);
					}
					else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					TrackInfoListener trackInfoListener = new Audio283106TrackInfoListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetTrackInfoTask;
						try {
							String location = trackItem.uri;
							// The asset path is the playlist folder joined with the item location,
							// or the location alone. For example, folder "music" and "a.mp3" give
							// "music/a.mp3".
							String path = playlist != null ? playlist.folder : null;
							if (path == null || "".equals(path)) {
								path = location;
							}
							else {
								path += "/" + location;
							}
							assetTrackInfoTask.execute(getAssets().openFd(path));
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// The info without tags is posted so it runs after onPrepareDialog returns.
								handler.post(new Audio283106BasicTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(trackItem.uri);
					}
				}
			}
			else {
				// A restored dialog with no pending item is closed at once, and the failure is reported.
				if (handler != null) {
					handler.post(new Audio283106TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Readies the track info dialog for a finished lookup: the lookup and its pending item are
	 * dropped, so a cancel or a recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup at once, then posts the UI work: remove the progress dialog, fill the
	 * fields and show the info dialog. For stream metadata with a song, the title is the item
	 * title, two line breaks, then the song. The stream field lists online status, listeners,
	 * peak, maximum and bitrate, one per line, and online != 0 selects the online text. Artist,
	 * album and year are emptied so their sections hide.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else {
						String systemLineBreak = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + systemLineBreak + systemLineBreak + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						String statusText = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = statusText + systemLineBreak + currentListenersText + systemLineBreak + peakListenersText + systemLineBreak + maxListenersText + systemLineBreak + bitrateText;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The group id is the action and the item id the playlist index, which onContextItemSelected
	 * reads back. The track info entry needs a real item, and the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem playlistItem = playlist.getItem(itemIndex);
			if (playlistItem != null) {
				contextMenu.setHeaderTitle(playlistItem.title);
				contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isGsmPhone()) {
					contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A grant sets the sound for the track index kept in pendingRequestType; a denial does
	 * nothing. The pending request is cleared in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_STORAGE_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_STORAGE_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_STORAGE_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setMediaAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = NO_PERMISSION_REQUEST;
		pendingRequestType = -1;
	}

	/**
	 * After the settings screen, a granted permission moves a pending request on to the storage
	 * step, and a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != NO_PERMISSION_REQUEST && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = NO_PERMISSION_REQUEST;
				pendingRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both service results are recognised, and neither triggers any action here.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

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
	 * playlistUpdated is computed before the playlist field is replaced, so it reflects whether
	 * the service held the old list or none. A loaded or expanded playlist takes the saved modes,
	 * is merged with the service, shown and handed to the service when that flag is set. A failed
	 * load starts an expansion. Only ERROR_EXPANDING among error statuses hides the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistUpdated = false;
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only refresh playlist if the audio service is using this playlist
				playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// getCurrentPlaylist hands over the playlist that the manager produced. A null
				// result means there is nothing new, and the current list stays.
				Playlist pendingPlaylist = Audio283106_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again here; after an expansion the manager saves,
					// as the expand intent requested.
					savePlaylistFile();
					// only do this if the audio service is using this playlist
					if (playlistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// only refresh playlist if the audio service is using this playlist
				playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio283106_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// only do this if the audio service is using this playlist
					if (playlistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden even when no playlist was produced, since the expansion has ended.
				hideRefreshMenuItem();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283106.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenuItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the AudioService that are used
	 * to update the progress bar and elapsed and total times.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service holds this playlist. State changes update
		 * buttons, seek bar, blinker and title, then redraw the list so the current row's
		 * highlight follows. Position broadcasts move the bar, text changes set the title, and
		 * errors show their message in the title line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for null
					// or unknown text.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
					switch(playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Going through updateSeekBar restarts the one-second polling loop and
						// sets the bar's max.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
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
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(Audio283106.this.getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
					}
					// update the highlight in the playlist if it is visible
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio283106.this.getString(R.string.no_track);
					}
					else {
						// While the service is stopped, new text blanks the title unless the title
						// currently shows no_track.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio283106.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitleText(nowPlayingText);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do on a track change
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}
}
