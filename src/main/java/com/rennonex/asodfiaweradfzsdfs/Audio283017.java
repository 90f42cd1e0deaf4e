/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService. It sends
 * the service intents and follows its broadcasts of state, position, now-playing text and errors.
 * The playlist is either built at once from resource arrays or, when expandable, loaded from a
 * saved file or expanded by Audio283017_PlaylistManager, whose broadcasts swap the new playlist in
 * and hand it to the service. onStart binds the service and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them. A per-row context menu reaches sharing,
 * track-info dialogs, cache actions and setting a track as a ringtone, notification or alarm
 * sound.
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
 * Receives its own button clicks, plus row clicks and row context-menu requests from
 * PlaylistAdapter through the two listener interfaces.
 */
public class Audio283017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Replaced from PodcastPreferences on every onStart; STREAM only until the first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Cancelled and cleared in onStop so a sync running in the background does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created once by showToast and then reused with setText, so quick repeated mode changes
	 * update one toast instead of stacking new ones.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both tints start as 0xdfffffff, white at alpha 0xdf (223 of 255, about 87% opaque), until
	 * applyColorTheme replaces them from the toolbar theme or swatch. normalTint marks an active
	 * mode and accentTint an inactive one.
	 */
	private int normalTint = 0xdfffffff, accentTint = 0xdfffffff, toolbarColor;
	/**
	 * -1 until onCreate fills it from DisplayNames; it is later passed to DisplayNames.getName to
	 * build the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * The runnable does one blink step: each run applies blinkOn to the current-time label and
	 * then flips it. Starting from false, the first run hides the label and the next shows it
	 * again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is only found lazily by setCurrentTimeText, so a blink step before that
			// does nothing.
			if(currentTimeView != null)
			{
				// Toggle the current time's visibility.
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is restored from the saved
	 * bundle so the menu stays the same across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts the spinner and showRefreshButton clears the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the resource track list needs expanding by the playlist manager, which also
	 * enables saving the playlist to file in onStop and reloading it in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When set, the next service connection or adapter refresh starts track 0 and clears it.
	 * onCreate resets it on every creation.
	 */
	private boolean refreshPending;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	private boolean blinkOn = false;
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no request is waiting. Together with pendingTrackIndex it carries a set-as-sound
	 * request across the write-settings screen and the storage permission dialog, and both are
	 * reset together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These request codes double as the sound kind: 1 sets a ringtone, 2 a notification sound and
	 * 3 an alarm sound. All three ask for WRITE_EXTERNAL_STORAGE.
	 */
	private static final int CODE_READ_EXTERNAL_STORAGE = 1;
	private static final int CODE_WRITE_EXTERNAL_STORAGE = 2;
	private static final int CODE_BOTH_EXTERNAL_STORAGE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	/**
	 * Each context-menu entry uses one of these as its group id and the row position as its item
	 * id, so onContextItemSelected reads the action from the group and the row from getItemId.
	 */
	private static final int CTXMENU_GROUP_RINGTONES = 1;
	private static final int CTXMENU_GROUP_NOTIFICATIONS = 2;
	private static final int CTXMENU_GROUP_ALARMS = 3;
	private static final int CTXMENU_GROUP_SHARE = 4;
	private static final int CTXMENU_GROUP_TRACK_INFO = 6;
	private static final int CTXMENU_GROUP_CACHE_WAIT = 11;
	private static final int CTXMENU_GROUP_CACHE_NOWAIT = 12;
	private static final int CTXMENU_GROUP_CACHE_CANCEL = 13;
	private static final int CTXMENU_GROUP_PLAYER_PLAY = 14;
	private static final int CTXMENU_GROUP_PLAYER_SINGLE_TRACK = 15;
	private static final int CTXMENU_GROUP_PLAYER_PAUSE = 16;
	private static final int CTXMENU_GROUP_PLAYER_STOP = 17;
	private static final int CTXMENU_GROUP_RESET_POSITION = 18;
	private static final int CTXMENU_GROUP_CACHE_DELETE = 19;

	/**
	 * True while the track-info dialog is open. It is saved in the bundle, and a restored true
	 * value stops onCreate from accepting a day-old saved playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Built on the thread that creates the activity, so work posted from lookup listeners, such as
	 * dialog changes, runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Connecting stores the service and then aligns the two playlists: it adopts the service's
	 * playlist when it matches, or hands this activity's playlist over when the service has none.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceReference yields the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The seek bar can now read duration and position from the service.
			updateSeekBar();
			AudioService.PlaybackState state = audioService.getState();
			if(state == AudioService.PlaybackState.Paused)
			{
				// Blink the current time while paused.
				startBlinking();
			}
			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist means nothing else is queued, so the service
				// receives this activity's playlist. A different non-empty playlist is left in
				// place.
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(playlist.matches(servicePlaylist))
					{
						// Taking the service's instance means the activity and the service share
						// one object, so index changes on either side are seen by both.
						playlist = servicePlaylist;
						// Resets the start index and turns auto-play off, the same pair of calls
						// made wherever a playlist is handed to the service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh asked for before the service connected starts the first track now.
				if(refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators follow the modes saved in preferences, not the modes held by the
			// service.
			updateShuffleButton(getSavedShuffleMode());
			updateRepeatButton(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * True from onServiceConnected until onStop unbinds. serviceBindRequested is set before
	 * bindService and guards against a second bind while the first is still connecting. onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connection, points the cache service at this activity's own cache file; a disconnect
	 * drops any pending cache load.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio283017_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingCacheLoad = null;
		}
	};
	private boolean cacheServiceBound;
	private CacheSession pendingCacheLoad;

	/**
	 * Builds the "listening to" text from an item's tags. For example, title "Song", album "Best",
	 * no artist and year "1999" give "Song (Best, 1999)", and a remote item then gets " " plus its
	 * URI. With no title the URI alone is used, and with a null item the name is "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String format = "";
		String trackTitle = "";
		String album = "";
		String artist = "";
		String year = "";
		String name = "";
		String description = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;

		if(item != null)
		{
			trackTitle = item.title;
			if((trackTitle != null) && (trackTitle.length() > 0))
			{
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = (album != null) && (album.length() > 0);
				hasArtist = (artist != null) && (artist.length() > 0);
				hasYear = (year != null) && (year.length() > 0);

				// Details go in parentheses in album, artist, year order, separated by ", ". With
				// none of them the bare title is used.
				if(hasAlbum || hasArtist || hasYear)
				{
					name = trackTitle + " (";

					if(hasAlbum)
					{
						name += album;
						if(hasArtist)
						{
							name += ", " + artist;
						}
						if(hasYear)
						{
							name += ", " + year;
						}
					}
					else if(hasArtist)
					{
						name += artist;
						if(hasYear)
						{
							name += ", " + year;
						}
					}
					else if(hasYear)
					{
						name += year;
					}
					name += ")";
				}
				else
				{
					name = trackTitle;
				}

				// Remote items carry their URI so that the shared text points at the stream or
				// file.
				if(item.isRemote())
				{
					if(name.length() > 0)
					{
						name += " ";
					}
					name += item.uri;
				}
			}
			else
			{
				// An item without a title falls back to its URI. If that is also null or empty,
				// the name stays "".
				description = item.uri;
				if((description != null) && (description.length() > 0))
				{
					name = item.uri;
				}
			}
		}

		// The name is substituted into the listening_to string resource, including the case where
		// it is empty.
		format = getString(R.string.listening_to, name);
		return format;
	}

	/**
	 * Reacts to player broadcasts only while the service's playlist matches this activity's
	 * playlist, so playback started from another playlist does not change this screen's controls
	 * or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isPlayingThisPlaylist())
			{
				if("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					int type = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState constant name; Enum.valueOf throws
					// on null or on an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch(state)
					{
						// A new track is starting: show its now-playing text and the pause button,
						// and reset the bar and clock to 0:00.
						case Preparing:
						{
							if(audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							stopBlinking();
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						} // End case Preparing.

						case Playing:
						{
							updateSeekBar();
							updatePlayControls(true);
							stopBlinking();
							break;
						} // End case Playing.

						case Paused:
						{
							updatePlayControls(false);
							startBlinking();
							break;
						} // End case Paused.

						case Stopped:
						{
							// onStop nulls seekBar, so it may need finding again here.
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayControls(false);
							stopBlinking();
							// Stopping blanks the title unless it already shows the no_track
							// message, which is left visible.
							if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTitleText("");
							}
							break;
						} // End case Stopped.

						default:
							break;
					} // End switch(state)

					// The list is rebound after every state change so rows can show the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// Positions use the same units as the seek bar's maximum, which
						// updateSeekBar takes from getDuration, and TimeFormatter turns them into
						// the clock text.
						int seekPos = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track message. Non-empty text is blanked while the
					// service is stopped, unless the title already shows no_track, which matches
					// the Stopped case above.
					if((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}

					setTitleText(text);
				}
				else if("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do.
				}
				else if("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
				{
					// A message-less error leaves the title unchanged.
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if(message != null)
					{
						setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist at once
	 * or asks the playlist manager for it. The manager is skipped while it is already loading or
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283017_activity_title);

		// The controls are a ViewStub. With an inflated id of View.NO_ID, the inflated layout
		// keeps its own root id instead of taking the stub's id.
		ViewStub ctl = (ViewStub) findViewById(R.id.music_controls);
		if(ctl != null)
		{
			ctl.setLayoutResource(R.layout.music_controls);
			ctl.setInflatedId(View.NO_ID);
			View v = ctl.inflate();
			if(v == null)
			{
				ctl.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayControls swaps their
		// visibility; the other buttons only need a listener.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the RecyclerView is used without a null
		// check here and throughout the activity.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultColor == -1)
		{
			defaultColor = DisplayNames.getDefaultId(this);
		}

		// True when a track-info lookup or dialog survived recreation. In that case the saved
		// playlist must be fresh rather than a day old.
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrack != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text through setTitleText also refills the title view.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTitleText(statusText);
			}

			// These three flags are restored from the bundle. When the manager is idle, the branch
			// below replaces playlistExpandable and needRefreshAction.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		refreshPending = false;

		if(!Audio283017_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded or expanded asynchronously, and the result arrives
			// through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283017_track_types, R.array.Audio283017_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;

				// Accept a saved copy up to 24 hours old unless track info is involved.
				if((!showingTrackInfo) && (!trackInfoPending))
				{
					// 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Otherwise maxAge stays 0.
					maxAge = 86400000L;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// Playlist is complete, don't need to wait or load from file.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must match the one used in expandPlaylist so that both paths build the
				// same playlist.
				expander.playlistId = "Audio283017/playlist_768836_703316_283017";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio283017_track_files, R.array.Audio283017_track_titles, R.array.Audio283017_track_descriptions, R.array.Audio283017_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.className = this.getClass().getName();

				// A built playlist can go into the adapter right away; no broadcast is awaited.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// When the manager is busy, only a fresh start recomputes the flags here, since a
			// restored bundle already holds them. A spinner is shown only while the manager is
			// expanding.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283017_track_types, R.array.Audio283017_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio283017_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take the tint from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyColorTheme(-1);
	}

	/**
	 * Binds the audio service and registers the service, ringtone and playlist-manager receivers.
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start so a preference changed elsewhere takes effect here.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind AudioService if starting activity, not if returning
		// from next activity.
		if(!serviceBound && !serviceBindRequested)
		{
			// The flag is set before binding so that a second onStart before the connection
			// arrives does not bind twice.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, Audio283017.this, AudioService.class);
			serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);	
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so every start registers exactly one of each.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Looks the seek bar up again, since onStop dropped it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
	 * all three receivers. Each step is guarded so that a stop without a matching start does
	 * nothing.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if(playlistExpandable && !Audio283017_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			// Unbinding also clears serviceBindRequested, so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Look these widgets up again next time.
		titleView = null;
		// setTitleText and updateSeekBar find these views again on their next use. A null
		// titleView also lets updateSeekBar refill the title from the service.
		seekBar = null;

		// Clears progressWhenReady as well, so a menu rebuilt later does not restart the spinner.
		hideRefreshButton();
	}

	/**
	 * For expandable playlists, reacts to the manager's last status: EXPANDED expands again, SAVED
	 * reloads a copy up to a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio283017_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Cancels a running track-info lookup so it cannot open dialogs on a destroyed activity, stops
	 * the blinker and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		if(blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list scroll index and playback state so that refreshPlaylistAdapter can
		// restore the scroll later.
		savePlaylistPosition();
		retainingInstance = false;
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
	 * item only when needRefreshAction is set. A spinner requested before this point starts now
	 * through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		boolean retValue = false;

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    			if(shareItem != null)
    			{
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			// Keeping the item in refreshMenuItem lets showRefreshButton and hideRefreshButton
			// swap in the progress view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		retValue = super.onCreateOptionsMenu(inflater, menu, false);
		
		return retValue;
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * saved preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the Playlist Mode item's checkbox.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Set the Repeat Mode item's checkbox.
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Starts at off, so a mode outside the three cases still checks an entry.
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

    	boolean result = super.onPrepareOptionsMenu(menu);

    	return result;
	}

	/**
	 * Items this method handles return true at once. Unhandled items go to the superclass, and
	 * only when that also declines does the method return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch(id)
		{
			case R.id.goto_current_track:
			{
				// This entry only ever shows a no_current_track toast.
				Toast.makeText(Audio283017.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			} // End case R.id.goto_current_track.

			case R.id.shuffle_mode_on:
			{
				// handled stays false for both shuffle entries, so the item is also passed to
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			} // End case R.id.shuffle_mode_on.

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			} // End case R.id.shuffle_mode_off.

			case R.id.repeat_mode_off:
			{
				// Repeat entries act only when a playlist exists; otherwise they fall through to
				// the superclass.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			} // End case R.id.repeat_mode_off.

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			} // End case R.id.repeat_mode_single.

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			} // End case R.id.repeat_mode_all.

			// Picks the share text in order: the service's now-playing text when it is prepared,
			// with the URI added for a remote current item; then this playlist's current item;
			// then a fallback built from DisplayNames.getName.
			case R.id.share:
			{
				String intentText = "";
				String currentTitle = "";

				if((audioService != null) && (audioService.isPrepared()))
				{
					currentTitle = audioService.getNowPlayingText();
					// A no_track title is not shared, although a remote item's URI still is.
					if((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
					{
						intentText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && (currentItem.isRemote()))
					{
						if(intentText.length() > 0)
						{
							intentText += " ";
						}
						intentText += currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					intentText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(intentText.length() == 0)
				{
					intentText = getString(R.string.listening_to, DisplayNames.getName(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);

				startActivity(shareIntent);
				handled = true;
				break;
			} // End case R.id.share.

			case R.id.refresh:
			{
				// Reload the playlist.
				savePlaylistPosition();
				// Also starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
				// hides it.
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String description = getActivityTitleForAnalytics();

				handled = true;
				break;
			} // End case R.id.refresh.

			case R.id.stop:
			{
				if(audioService != null)
				{
					// The service is asked for its own stop action and class, so the intent
					// targets whatever AudioService instance is bound.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			} // End case R.id.stop.
		} // End switch(id).
    		
		if((!handled) && (!super.onOptionsItemSelected(item)))
		{
			return false;
		}

	    return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Compares cache entries for this playlist with the files on disk and with the player's state,
	 * off the UI thread. onPostExecute then redraws the list when any entry changed. activity must
	 * be assigned before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio283017 activity;

		@Override
		protected final void onCancelled()
		{
			// Stub method.
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean wasSaved = false;
			
			if((activity.playlist != null) && (activity.cacheService != null))
			{
				// When the cache is disabled, exists below is always false, so every downloaded
				// flag in the playlist is cleared.
				boolean deleteEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if(activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// Synchronize the current playlist's items' cache status.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					String uri;
					boolean matchesCurrentTrack;
					CacheItem cacheItem;
					int size = activity.playlist.size();
					AudioItem item;
					CacheItem.CacheState state;
					boolean wasItemSaved;
	
					// Checking isCancelled on each pass lets cancel(true) from onStop end the loop
					// between items.
					for(int i = 0; (i < size) && (!isCancelled()); i++)
					{
						item = activity.playlist.getItem(i);
						if(item != null)
						{
							uri = item.uri;
							matchesCurrentTrack = item.matches(currentItem);
							wasItemSaved = false;
							if(activity.cacheService.containsItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								// Clear the downloaded flag when the file is missing.
								if(cacheItem.downloaded)
								{
									// The flag stays only when caching is enabled, the URI is
									// non-empty and the cached file exists at the service's path
									// for it.
									boolean exists = ((deleteEnabled) && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getItemPath(uri)).exists()));
	
									if(!exists)
									{
										activity.cacheService.setItemDownloaded(uri, false);
										wasItemSaved = true;
									}
								}
	
								state = cacheItem.state;
								// Resume queued downloads.
								if((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
								{
									if((item.isDownloadable()) && (!item.type.isLive()))
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// Stop items that are no longer the current track.
									if((!isCurrentPlaylist) || (!matchesCurrentTrack))
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										wasItemSaved = true;
									}
								}
							}
	
							// Mark the current track with the player's state.
							if(isCurrentPlaylist)
							{
								if(matchesCurrentTrack)
								{
									if(activity.audioService.isPlaying())
									{
										if(activity.audioService.isStreaming())
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
											wasItemSaved = true;
										}
										else
										{
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
											wasItemSaved = true;
										}
									}
									else if(activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										wasItemSaved = true;
									}
								} // End if(matchesCurrentTrack).
							} // End if(isCurrentPlaylist).

							if(wasItemSaved)
							{
								wasSaved = true;
							}
						} // End if(item != null).
					} // End for(i).
				} // End if(activity.audioService != null).
				else
				{
					// audioService isn't initialized.  Just synchronize the downloaded flags.
					String uri;
					CacheItem cacheItem;
					int size = activity.playlist.size();
					AudioItem item;
					boolean wasItemSaved;

					for(int i = 0; (i < size) && (!isCancelled()); i++)
					{
						item = activity.playlist.getItem(i);
						if(item != null)
						{
							wasItemSaved = false;
							uri = item.uri;
							if(activity.cacheService.containsItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								// Clear the downloaded flag when the file is missing.
								if(cacheItem.downloaded)
								{
									boolean exists = ((deleteEnabled) && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getItemPath(uri)).exists()));

									if(!exists)
									{
										activity.cacheService.setItemDownloaded(uri, false);
										wasItemSaved = true;
									}
								}
							}

							if(wasItemSaved)
							{
								wasSaved = true;
							}
						}
					}
				}
			} // End if((activity.playlist != null) && (activity.cacheService != null)).
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// The result is true when at least one item's cache entry was changed.
			return new Boolean(wasSaved);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean wasSaved = (Boolean) result;

			// A cancelled task leaves the list alone; its activity may already be stopped.
			if(!isCancelled())
			{
				if((wasSaved) && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/*
	 * Layout utility methods.
	 */
	@Override
	protected void setContentView()
	{
		// Every view id looked up in this class must exist in audio_main or in the inflated
		// music_controls layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283017_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Dispatches the player buttons by view id. Play, pause and stop send intents to the service.
	 * Previous and next go through the service only when it is playing this playlist; otherwise
	 * they just move the activity's own index.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play always hands this activity's playlist to the service first, so it
					// replaces whatever the service was playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;

					if(playlist != null)
					{
						// The track to play is the playlist's current index, or 0 when there is no
						// playlist.
						currentIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
		
					String eventName = getAnalyticsEventName();
					String description = getActivityTitleForAnalytics();

				} // End if(audioService != null).
			} // End case R.id.play.
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} // End case R.id.pause.
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} // End case R.id.stop.
			else if(id == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null)
				{
					// Without playback of this playlist, previous only moves the highlighted
					// index, and the list is redrawn to show the change.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio283017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} // End case R.id.prev.
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null)
				{
					// The MANUAL reason tells the playlist the step came from the user, not from
					// the end of a track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio283017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} // End case R.id.next.
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} // End case R.id.indicator_shuffle.
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					} // End case OFF.

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					} // End case ONE_TRACK.

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					} // End case ALL_TRACKS.
				} // End switch(repeatMode).
			} // End case R.id.indicator_repeat.
		} // End if(v != null).
	}

	/**
	 * The row position is stored as each entry's item id. Track info is offered only when the row
	 * has an item, the ringtone entry only on a device with phone service, and the remaining
	 * entries per their enable flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CTXMENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if((ringtoneEnabled) && (hasTelephony()))
			{
				menu.add(CTXMENU_GROUP_RINGTONES, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(CTXMENU_GROUP_NOTIFICATIONS, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(CTXMENU_GROUP_ALARMS, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(CTXMENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the row from the item id and the action from the group. Items with id -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retValue = true;
		int position = item.getItemId();

		if(position != -1)
		{
			int group = item.getGroupId();
			switch(group)
			{
				case CTXMENU_GROUP_RINGTONES:
				{
					if(ringtoneEnabled)
					{
						// Setting a sound first needs permission to write system settings. Without
						// it, the settings screen is visited first and onActivityResult continues
						// with the same request code and row.
						if(canWriteSettings())
						{
							requestStorageThenSet(CODE_READ_EXTERNAL_STORAGE, position);
						}
						else
						{
							requestWriteSettingsThenSet(CODE_READ_EXTERNAL_STORAGE, position);
						}
					}
					break;
				} // End case CTXMENU_GROUP_RINGTONES.

				case CTXMENU_GROUP_NOTIFICATIONS:
				{
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							requestStorageThenSet(CODE_WRITE_EXTERNAL_STORAGE, position);
						}
						else
						{
							requestWriteSettingsThenSet(CODE_WRITE_EXTERNAL_STORAGE, position);
						}
					}
					break;
				} // End case CTXMENU_GROUP_NOTIFICATIONS.

				case CTXMENU_GROUP_ALARMS:
				{
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							requestStorageThenSet(CODE_BOTH_EXTERNAL_STORAGE, position);
						}
						else
						{
							requestWriteSettingsThenSet(CODE_BOTH_EXTERNAL_STORAGE, position);
						}
					}
					break;
				} // End case CTXMENU_GROUP_ALARMS.

				case CTXMENU_GROUP_SHARE:
				{
					if(shareEnabled)
					{
						// The share intent is sent only when an item's text was built; a missing
						// playlist or item ends with a toast instead.
						String positionText = null;
						Intent shareIntent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								positionText = buildNowPlayingText(audioItem);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(positionText != null)
						{
							if(positionText.length() == 0)
							{
								positionText = getString(R.string.listening_to, DisplayNames.getName(this, defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, positionText);
							startActivity(shareIntent);
						}
					}
					break;
				} // End case CTXMENU_GROUP_SHARE.

				case CTXMENU_GROUP_TRACK_INFO:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							boolean isLive = audioItem.type.isLive();

							// pendingTrack must be set before showDialog, because onPrepareDialog
							// for the progress dialog starts the lookup for that track.
							pendingTrack = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				} // End case CTXMENU_GROUP_TRACK_INFO.

				case CTXMENU_GROUP_CACHE_WAIT:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							// Only downloadable, non-live items are fetched. With the cache
							// service bound it is called directly; otherwise AudioCacheService is
							// started with a DOWNLOAD intent. The wait and no-wait entries differ
							// only in the final flag, sent as AUTOPLAY in the intent.
							if((audioItem.isDownloadable()) && (!audioItem.type.isLive()))
							{
								if(cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}

								String eventName = getAnalyticsEventName();
								String description = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				} // End case CTXMENU_GROUP_CACHE_WAIT.

				case CTXMENU_GROUP_CACHE_NOWAIT:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if(audioItem != null)
						{
							if((audioItem.isDownloadable()) && (!audioItem.type.isLive()))
							{
								if(cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					break;
				} // End case CTXMENU_GROUP_CACHE_NOWAIT.

				case CTXMENU_GROUP_CACHE_CANCEL:
				{
					// Cancelling needs a bound cache service; there is no intent path for it here.
					if((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				} // End case CTXMENU_GROUP_CACHE_CANCEL.

				case CTXMENU_GROUP_CACHE_DELETE:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// Deleting uses the bound cache service when present, otherwise a
							// DELETE intent to AudioCacheService.
							if(cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				} // End case CTXMENU_GROUP_CACHE_DELETE.

				case CTXMENU_GROUP_RESET_POSITION:
				{
					if((audioService != null) && (playlist != null))
					{
						boolean positionReset = false;

						// When the row is the service's current track in this playlist, the player
						// also seeks to 0. Otherwise only the stored cache progress is reset,
						// which needs the cache service.
						if((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if(cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							positionReset = true;
						}
						else if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
							positionReset = true;
						}

						if(positionReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				} // End case CTXMENU_GROUP_RESET_POSITION.

				case CTXMENU_GROUP_PLAYER_PAUSE:
				{
					if((audioService != null) && (playlist != null))
					{
						// Pause and stop act only on the row the service is currently playing from
						// this playlist. Other rows are ignored.
						if((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				} // End case CTXMENU_GROUP_PLAYER_PAUSE.

				case CTXMENU_GROUP_PLAYER_STOP:
				{
					if((audioService != null) && (playlist != null))
					{
						if((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				} // End case CTXMENU_GROUP_PLAYER_STOP.

				case CTXMENU_GROUP_PLAYER_PLAY:
				{
					// Play and single-track entries both start playback at the row through
					// playTrackAt.
					playTrackAt(position);

					String eventName = getAnalyticsEventName();
					String description = getActivityTitleForAnalytics();
					break;
				} // End case CTXMENU_GROUP_PLAYER_PLAY.

				case CTXMENU_GROUP_PLAYER_SINGLE_TRACK:
				{
					playTrackAt(position);

					String eventName = getAnalyticsEventName();
					String description = getActivityTitleForAnalytics();
					break;
				} // End case CTXMENU_GROUP_PLAYER_SINGLE_TRACK.

				default:
				{
					retValue = super.onContextItemSelected(item);
					break;
				}
			} // End switch(group).
		} // End if(position != -1).
		else
		{
			retValue = super.onContextItemSelected(item);
		}

		return retValue;
	}

	/**
	 * Applies a repeat mode to the service, the activity's playlist and the indicator, then
	 * persists it. commit writes the preference synchronously, so a getSavedRepeatMode right after
	 * sees the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);

		// Repeat and shuffle modes share this preference file, under the REPEAT_MODE and
		// PLAYLIST_MODE keys.
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Reads the stored mode, defaulting to OFF's name. valueOf throws if the stored string is not
	 * a RepeatMode name. The playlist and service fallbacks apply only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and the service's playlist, shuffling each
	 * when turning shuffle on, then updates the indicator and persists the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist activityPlaylist = null;

		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			activityPlaylist = playlist;
		}

		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled on its own only when there is no activity
				// playlist or hasSameOrder reports a different order, so one shared order is not
				// shuffled twice.
				if((activityPlaylist == null) || (!servicePlaylist.hasSameOrder(activityPlaylist)))
				{
					// If the audio service contains a different playlist than
					// this activity, shuffle it separately.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(mode);

		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Shows pause while playing and play otherwise. Playback counts only for this playlist: with
	 * isPlaying true but another playlist in the service, the play button stays visible.
	 */
	private void updatePlayControls(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An active mode is tinted with normalTint and an inactive one with accentTint, the same
	 * scheme as updateRepeatButton.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode)
	{
		ImageButton playerShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(playerShuffleButton != null)
		{
			// SHUFFLE keeps whatever drawable the button already shows and only changes its tint.
			switch(mode)
			{
				case SEQUENTIAL:
				{
					playerShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playerShuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case SEQUENTIAL.
	
				case SHUFFLE:
				{
					playerShuffleButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case SHUFFLE.
	
				default:
				{
					playerShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playerShuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case default:.
			} // End switch(mode).
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentTint, ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in normalTint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode)
	{
		ImageView playerRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(playerRepeatIndicator != null)
		{
			switch(mode)
			{
				case OFF:
				{
					playerRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playerRepeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case OFF.
	
				case ONE_TRACK:
				{
					playerRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					playerRepeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case ONE_TRACK.
	
				case ALL_TRACKS:
				{
					playerRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playerRepeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					playerRepeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case ALL_TRACKS.
	
				default:
				{
					playerRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					playerRepeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				} // End case default:.
			} // End switch(mode).
		}
	}

	/**
	 * With -1, normalTint comes from the toolbar theme's text color and is left unchanged when the
	 * theme attribute is missing. Otherwise the given color is used. accentTint is derived from
	 * normalTint as the theme's secondary color, and both are then applied to every control.
	 */
	private void applyColorTheme(int color)
	{
		if(color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				normalTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			normalTint = color;
		}

		accentTint = normalTint;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), normalTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
		{
			play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(normalTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null)
		{
			timeCurrent.setTextColor(normalTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if(timeTotal != null)
		{
			timeTotal.setTextColor(normalTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color was found, so the control bar keeps its color and only the
		// foreground tint is applied.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(foregroundColor);
	}

	/**
	 * Makes the row current, hands the playlist to the service and starts it at that row. Nothing
	 * is sent without an adapter item or a service.
	 */
	private void playTrackAt(int position)
	{
		Intent serviceIntent = null;
		AudioItem playItem = null;

		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null)
		{
			// The item is read from the adapter, so a position the adapter cannot resolve leaves
			// playItem null and nothing plays.
			playItem = (AudioItem)adapter.getItem(position);
		}

		if((playItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
	
			serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// A null titleView makes updateSeekBar refill the title from the service's now-playing
			// text.
			titleView = null;
	
			if(!serviceBound)
			{
				serviceBindRequested = true;
				// When the service is not bound, it is bound with the same play intent, and
				// onServiceConnected updates the seek bar once it connects.
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/*
	 * Activity subclass utility methods.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * Messaging methods.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case CODE_READ_EXTERNAL_STORAGE:
			{
				// Ringtone request.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			} // End case CODE_READ_EXTERNAL_STORAGE.

			case CODE_WRITE_EXTERNAL_STORAGE:
			{
				// Notification sound request.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			} // End case CODE_WRITE_EXTERNAL_STORAGE.

			case CODE_BOTH_EXTERNAL_STORAGE:
			{
				// Alarm sound request.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			} // End case CODE_BOTH_EXTERNAL_STORAGE.

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			} // End case default:.
		} // End switch(requestCode).

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if permission is now granted and a request is
		// waiting, go on to the storage permission step; otherwise drop the request.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if((pendingRequestType != -1) && (pendingTrackIndex != -1))
				{
					requestStorageThenSet(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android 6.0 (API 23) writing settings needs no runtime approval, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Starting in Android 6.0, writing system settings needs the user's approval.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True only when both the service and this playlist exist and the service's playlist matches
	 * this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean matches = false;

		if(audioService != null)
		{
			if(playlist != null)
			{
				matches = playlist.matches(audioService.getPlaylist());
			}
		}

		return matches;
	}

	/**
	 * Reports telephony present when no TelephonyManager is returned. Otherwise a phone type of
	 * PHONE_TYPE_NONE, as on tablets without a modem, means no telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Stores the request, then asks the user to allow system-settings writes. OK opens the
	 * settings screen for this package with REQUEST_CODE_WRITE_SETTINGS, while cancel, any other
	 * button or a back-press clears the request.
	 */
	private void requestWriteSettingsThenSet(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		);
	}

	/**
	 * Stores the request and makes sure storage write permission is held. The permission request
	 * uses the sound kind as its request code, so onRequestPermissionsResult knows which sound to
	 * set. With permission already held, the sound is set at once and the request cleared.
	 */
	private void requestStorageThenSet(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Starting in Android 6.0, permissions must be requested as they are
		// needed, not in the manifest.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the user first sees an explanation
			// and the permission request is made only after OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
			
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The dialog's callback runs later, so it reads the stored
								// pendingRequestType rather than the method argument.
								ActivityCompat.requestPermissions(Audio283017.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } , pendingRequestType);
								break;
							}
			
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } , requestType);
			}
		}
		else
		{
			switch(requestType)
			{
				case CODE_READ_EXTERNAL_STORAGE:
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
	
				case CODE_WRITE_EXTERNAL_STORAGE:
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
	
				case CODE_BOTH_EXTERNAL_STORAGE:
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument:
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType)
	{
		String soundType = null;

		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundType = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundType = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				soundType = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return soundType;
	}

	/**
	 * Checks the conditions for setting a sound and, when all hold, passes the item, its folder
	 * and the sound type to SetRingtoneService. Each failed check shows a toast instead: storage
	 * not mounted, no playlist, an invalid row, a live stream, or a ringtone on a device without
	 * telephony.
	 */
	private void setTrackAsSound(int selectedIndex, int ringtoneType)
	{
		AudioItem item = null;

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			// The playlist might have changed while waiting for permissions.
			if(playlist != null)
			{
				// The row is checked again because the playlist may have been replaced while the
				// permission steps were in progress.
				if(playlist.isValidIndex(selectedIndex))
				{
					item = playlist.getItem(selectedIndex);
				}
	
				if(item != null)
				{
					if(item.type.isLive())
					{
						Toast.makeText(Audio283017.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent ringtoneIntent = new Intent(Audio283017.this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot before the
	 * SAVE intent, which carries only the file name.
	 */
	private void savePlaylistToFile()
	{
		Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.SAVE", null, this, Audio283017_PlaylistManager.class);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283017_playlist.json");
		Audio283017_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * then either adopts the loaded playlist or starts an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.LOAD", null, this, Audio283017_PlaylistManager.class);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283017_playlist.json");
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Places a new empty playlist carrying this activity's id, modes and class name in the
	 * manager. The manager receives the track resource ids to expand into it and saves the result
	 * to the playlist file afterwards.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283017_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283017/playlist_768836_703316_283017";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = this.getClass().getName();

		Audio283017_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283017_track_files);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283017_track_titles);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283017_track_descriptions);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283017_track_types);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283017_playlist.json");
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The activity picks up the expanded playlist when the manager broadcasts it.
		startService(serviceIntent);

		// Start the refresh progress indicator.
		showRefreshButton();
	}

	/**
	 * Creates the list adapter on the first call and afterwards only swaps in the current
	 * playlist. It then scrolls back to the index saved by savePlaylistPosition and, when a
	 * refresh is pending, starts the first track.
	 */
	void refreshPlaylistAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio283017.this, playlist, R.layout.audio_list_row_audio283017));
			}
			else
			{
				// Update the existing adapter's playlist.
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list's scroll position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if((refreshPending) && (playlist != null) && (audioService != null))
			{
				boolean matches = playlist.matches(audioService.getPlaylist());

				// The first track starts only when the service is stopped, or paused on a
				// different playlist, so paused playback of this playlist is not interrupted.
				if((audioService.isStopped()) || ((audioService.isPaused()) && (!matches)))
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's playback state and its current index in
	 * this activity's preferences.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0.
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/*
	 * Copies the service's track position into the new playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// For example, if the service is at index 3 and newPlaylist's item 3 matches
					// the service's current item, 3 is kept. If the track moved to index 5,
					// indexOf finds 5. If no match is found, the index stays -1 and the current
					// index is left unchanged.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while the new playlist's item at it is
					// the item the service reports as current. Otherwise the current item is looked
					// up in the new playlist, first as the same item and then by URI.
					if((servicePlaylistIndex == -1) || (!newPlaylist.isValidIndex(servicePlaylistIndex)) || (!newPlaylist.getItem(servicePlaylistIndex).matches(audioService.getCurrentItem())))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							servicePlaylistIndex = newPlaylist.indexOf(currentTrack);
							if(servicePlaylistIndex == -1)
							{
								servicePlaylistIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(servicePlaylistIndex))
					{
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/*
	 * AudioActivity control methods.
	 */
	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Swaps the refresh item for a spinner. Before the menu exists, the request is kept in
	 * progressWhenReady and carried out by onCreateOptionsMenu.
	 */
	private void showRefreshButton()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			// Start the progress once the menu item exists.
			progressWhenReady = true;
		}
	}

	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrack = null;
		trackInfoScrollY = 0;
	}

	void hideRefreshButton()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * After stopping the blinker, the label is made visible so it is not left hidden mid-blink.
	 * Nothing happens until the label has been found.
	 */
	private void stopBlinking()
	{
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar again and enables it only while the service plays this playlist. It
	 * then sets the maximum, the position and the clock text from the service, starts
	 * once-a-second progress updates while playing, and lets the user drag to seek.
	 */
	private void updateSeekBar()
	{
		int currentPosition = 0;
		int totalDuration = 0;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					totalDuration = audioService.getDuration();
					seekBar.setMax(totalDuration);

					// The title is refilled only when titleView was dropped, which happens in
					// onStop and playTrackAt.
					if(titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					totalDuration = audioService.getDuration();
					if(totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						// progressUpdater re-posts itself every 1000 ms while the service is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by code reaches this listener with
						// fromUser false.
						if((fromUser) && (audioService != null))
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the bar and clock to the service's position and posts itself again one second later
	 * while the service keeps playing. It stops once playback stops or the seek bar is dropped.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int currentPosition = 0;

			if(audioService != null)
			{
				if(seekBar != null)
				{
					currentPosition = audioService.getPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
		
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is kept in statusText so that onSaveInstanceState can save it and the receiver can
	 * compare it with no_track.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Negative positions, which adapters use for rows with no position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrackAt(position);

			String eventName = getAnalyticsEventName();
			String description = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives the result and error broadcasts of SetRingtoneService; both are ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing.
			}
			else if("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Takes the playlist that the manager loaded or expanded, reapplies the saved modes to it,
	 * syncs it with the service and redraws the list. A load also saves the playlist back to file.
	 * A failed expansion hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;
				Playlist managerPlaylist = null;
				if(audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// Worked out against the old playlist before the swap: true also when the
					// service holds no playlist.
					if((audioPlaylist == null) || (audioPlaylist.matches(playlist)))
					{
						isPlayingThisPlaylist = true;
					}
				}

				// Save the current modes in case the user changed them earlier.
				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

				managerPlaylist = Audio283017_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null)
				{
					playlist = managerPlaylist;

					// Restore the saved modes.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getSavedShuffleMode());
					updateRepeatButton(getSavedRepeatMode());
					// Writes the loaded playlist back to the playlist file.
					savePlaylistToFile();

					if(isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if((audioService != null) && (isPlayingThisPlaylist()))
					{
						AudioService.PlaybackState playbackState = audioService.getState();
						if(playbackState == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved copy, the playlist is expanded from resources.
				expandPlaylist();
			}
			else if("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;
				Playlist managerPlaylist = null;

				if(audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if((audioPlaylist == null) || (audioPlaylist.matches(playlist)))
					{
						isPlayingThisPlaylist = true;
					}
				}

				// Save the current modes in case the user changed them earlier.
				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

				managerPlaylist = Audio283017_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null)
				{
					playlist = managerPlaylist;

					// Restore the saved modes.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleButton(getSavedShuffleMode());
					updateRepeatButton(getSavedRepeatMode());

					// An expanded playlist is not saved here, because expandPlaylist asked the
					// manager to save after expanding.
					if(isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Whether or not the new playlist was retrieved, hide the progress indicator.
				hideRefreshButton();
			}
			else if("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing for now.
			}
			else if("com.rennonex.asodfiaweradfzsdfs.Audio283017.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					// The STATUS extra must be a PlaylistStatus name; valueOf throws on any other
					// string. Only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Saves the track-info state, the refresh flags and the status text under the keys onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// pendingTrack is saved only while a lookup is waiting, so onCreate's null check tells
		// whether one was in progress.
		if(pendingTrack != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing, so reopening after
		// recreation scrolls back to the same place.
		if((showingTrackInfo) && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Track Info methods and variables
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info lookup is running; cleared when its result is shown or the lookup is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so that a value written on another thread is seen by differsFromLastHtml.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Records that the lookup has ended and posts the dialog work to the handler, so it runs on
	 * the UI thread whatever thread the lookup listener calls from.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					if((metadata != null) && (metadata != StreamMetadata.empty()))
					{
						String separator = System.getProperty("line.separator");
						// With stream metadata, the title is the item's title, a blank line, then
						// the stream's song title when there is one.
						if(metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Builds one line each for online status (online when metadata.online is
						// non-zero), current and unique listeners, peak listeners, maximum
						// listeners and bitrate, joined with the platform line separator.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// This path always leaves artist, album and year empty, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					boolean differs = differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/*
	 * Returns whether an HTML page differs from the last HTML page that
	 * couldn't be parsed into track metadata.
	 */
	private boolean differsFromLastHtml(String pageUrl)
	{
		boolean differs = false;

		if((pageUrl != null) && (!pageUrl.equals(lastBadHtml)))
		{
			differs = true;
		}

		return differs;
	}

	/*
	 * Dialog creation
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case PROGRESS_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running lookup and forgets its
						// track, so no result dialog follows.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
	
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			} // End case PROGRESS_DIALOG.

			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio283017.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo. The inflated view is kept in
				// trackInfoView for onPrepareDialog and onSaveInstanceState.
				dialog = new AlertDialog.Builder(Audio283017.this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				break;
			} // End case TRACK_INFO_DIALOG.

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/*
	 * Dialog preparation
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Track info: each of the five sections is shown only when its text is non-empty and
		// hidden otherwise. Progress: the lookup for pendingTrack is started here, so each showing
		// of the progress dialog begins one lookup.
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG)
		{
			if((showingTrackInfo) && (trackInfoView != null))
			{
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						// An empty or null title shows the track_has_no_title message instead.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View line = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}

				heading = (View) trackInfoView.findViewById(R.id.album_heading);
				line = (View) trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(album != null)
					{
						album.setVisibility(View.GONE);
					}
				}

				heading = (View) trackInfoView.findViewById(R.id.year_heading);
				line = (View) trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(year != null)
					{
						year.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Scrolling is posted so that it runs after the dialog has laid out
							// its text. trackInfoScrollY is 0 for a new lookup and the saved
							// offset after recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == PROGRESS_DIALOG)
		{
			final AudioItem track = pendingTrack;
			if(track != null)
			{
				// Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
				// case the dialog opens at once with StreamMetadata.empty(), showing only the
				// item's title and description.
				if(track.type.isLive())
				{
					if(differsFromLastHtml(track.uri))
					{
						pendingTrack = track;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio283017MetadataListener(this, track));
						trackInfoTask = metadataTask;
						metadataTask.execute(track.uri);
					}
					else
					{
						showTrackInfo(track, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrack = track;
					TrackInfoListener listener = new Audio283017TrackInfoListener(this, track);

					if(track.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets are opened relative to the playlist folder: folder "music"
							// and URI "a.mp3" give "music/a.mp3", while a null or empty folder
							// uses the URI alone.
							String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
							assetTask.execute(getAssets().openFd(path));
						}
						catch(IOException e)
						{
							// When the asset cannot be opened, the lookup is dropped and a
							// runnable posted to the handler shows the basic track info instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;

							if(handler != null)
							{
								handler.post(new Audio283017BasicTrackInfoRunnable(this, track));
							}
						}
					}
					else
					{
						// Any item that is neither live nor an asset is looked up from its remote
						// URI.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			}
			else
			{
				// With no pending track there is nothing to fetch. The progress dialog is removed, and
				// a toast tells of the failure, on a later message rather than during its own preparation.
				if(handler != null)
				{
					handler.post(new Audio283017TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * "Audio".toLowerCase() + "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
}
