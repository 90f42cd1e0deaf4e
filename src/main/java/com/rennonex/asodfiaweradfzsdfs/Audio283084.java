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

public class Audio283084
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Constants
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog: showing
	 * DIALOG_TRACK_INFO_PROGRESS starts a lookup in onPrepareDialog, and showTrackInfo later
	 * replaces it with DIALOG_TRACK_INFO, which shows the fields the lookup filled in.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean sIsFirstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one ParentChecker; only isParentReachable
	 * uses it.
	 */
	private static ParentChecker sSharedHelper = new ParentChecker();

	// Preferences
	/* package */int listeningColor = -1;

	// Properties
	private Playlist playlist;
	/**
	 * Assigned in onCreate from R.id.recycler. The receivers, click handlers and playTrackAt call
	 * recyclerView.getAdapter() without a null check, so this must be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cleared in onStop and looked up again by updateSeekBar or resetSeekBar, so a stale view from
	 * before the stop is never updated.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTrackTitle, setCurrentTimeText and setTotalTimeText. playTrackAt and
	 * onStop null trackTitleView on purpose so the next updateSeekBar rewrites the title from the
	 * service.
	 */
	private TextView trackTitleView, timeCurrentView, timeTotalView;

	/**
	 * Found in onCreate or in updatePlayPauseButtons; exactly one of the two is visible at a time.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * Last text given to setTrackTitle. It survives recreation through onSaveInstanceState. It is
	 * also compared with R.string.no_track to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * Recomputed by applyToolbarTheme. activeColor tints the playback controls and the shuffle or
	 * repeat indicator when that mode is on, and inactiveColor tints an indicator whose mode is
	 * off.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

	/**
	 * playlistExpandable is true when the list comes through the playlist manager service. When
	 * refreshPending is true, refreshList or onServiceConnected plays track 0 once and then resets
	 * it. needRefreshAction decides whether the options menu keeps the refresh item. All except
	 * refreshPending are saved in the instance state.
	 */
	private boolean playlistExpandable, refreshPending, needRefreshAction;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedNonConfig;

	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private CacheSession playlistState;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Audio service
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or a disconnect. audioServiceStarting is set
	 * before bindService so that onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;

	// SetRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means no ringtone request is pending. The type (1 ringtone, 2 notification, 3 alarm) and
	 * the row index are kept here across the rationale dialog, the system permission prompt and
	 * the write-settings screen, because each of those answers through a separate callback. The
	 * type also doubles as the permission request code.
	 */
	private int pendingRingtoneType = -1, pendingItemIndex = -1;
	/**
	 * Gate the context menu entries and the share action; each is checked both when the menu is
	 * built and when an entry is handled.
	 */
	private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true,
			showShareOption = true, showShareAction = true;

	// Playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Cache
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop so a running sync stops with the activity.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/* package */volatile String lastBadHtml;
	/* package */TrackInfoTask trackInfoTask;
	/* package */boolean showingTrackInfo;
	/* package */int trackInfoScrollY;
	/* package */String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/* package */AudioItem pendingTrackInfoItem;

	// Misc
	private boolean startProgressWhenReady;
	/**
	 * Background color from onToolbarSwatchReady, painted onto the music controls.
	 */
	private int toolbarColor;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null. While it is
	 * null, showRefreshAction can only record the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	// Blinker
	private BlinkController progressBlinker = new BlinkController( new Runnable()
	{
		// Alternates the elapsed-time label on each run: with blinkVisible false the label becomes
		// INVISIBLE and the flag turns true, and the next run makes it VISIBLE again. Nothing
		// happens while the label has not been looked up.
		public void run()
		{
			if ( timeCurrentView != null )
			{
				if ( blinkVisible )
					timeCurrentView.setVisibility( View.VISIBLE );
				else
					timeCurrentView.setVisibility( View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Toggle state for the blinker; stopBlinking forces the label visible whatever this holds.
	 */
	private boolean blinkVisible = false;

	// For delayed/repeated updates of seek bar
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed label from the service, then posts itself again 1000 ms
	 * later for as long as the service reports playing. Pausing or stopping therefore ends the
	 * loop on its own. A missing seek bar or service also ends it, because nothing is re-posted.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		public void run()
		{
			if ( audioService != null )
			{
				// Update seek bar
				if ( seekBar != null )
				{
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none. The bar is given -1 as well,
					// but the label shows "0:00" instead of a formatted negative time.
					if ( seekPos != -1 )
					{
						seekBar.setProgress( seekPos );
						setCurrentTimeText( TimeFormatter.format( seekPos ) );
					}
					else
					{
						seekBar.setProgress( seekPos );
						setCurrentTimeText( "0:00" );
					}

					// If still playing, schedule next update
					if ( audioService.isPlaying() )
						seekBar.postDelayed( seekBarUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	// Constructor
	public Audio283084()
	{
		// Call parent constructor
		super();
	}

	/**
	 * Builds the "listening to" text for one item: the title, then artist, album and year in
	 * parentheses, leaving out empty parts and separating the rest with ", ". For example, title
	 * "A" with no artist, album "B" and year "1999" gives "A (B, 1999)". Remote items get their
	 * URI appended after a space. An item with no title yields just its URI, and a null item
	 * yields an empty string, which is still wrapped in R.string.listening_to.
	 */
	private String describeItem( AudioItem item )
	{
		String listeningTo = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				listeningTo += title;
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title stays bare.
				if ( hasArtist || hasAlbum || hasYear )
				{
					listeningTo += " (";
					if ( hasArtist )
					{
						listeningTo += artist;
						if ( hasAlbum )
							listeningTo += ", " + album;
						if ( hasYear )
							listeningTo += ", " + year;
					}
					else if ( hasAlbum )
					{
						listeningTo += album;
						if ( hasYear )
							listeningTo += ", " + year;
					}
					else if ( hasYear )
					{
						listeningTo += year;
					}
					listeningTo += ")";
				}
				// Only remote items get the URI, because for local ones it would be an asset or
				// file name rather than something the recipient can open.
				if ( item.isRemote() )
				{
					if ( listeningTo.length() > 0 )
						listeningTo += " ";
					listeningTo += item.uri;
				}
			}
			else
			{
				// With no title the URI stands in for the whole description, and the parentheses
				// are skipped because artist and album are not consulted here.
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					listeningTo += item.uri;
			}
		}
		// Return text
		return getString( R.string.listening_to, listeningTo );
	}

	/**
	 * Receives the five service broadcasts registered in onStart. Every branch sits behind
	 * isPlayingThisPlaylist(), so while the service is playing a different playlist this screen
	 * ignores its state, position, text and error reports.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		// Implement BroadcastReceiver

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Get action
			String action = intent.getAction();

			if ( isPlayingThisPlaylist() )
			{
				if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals( action ) )
				{
					// Get state
					String stateName = intent.getStringExtra( "com.rennonex.asodfiaweradfzsdfs.extra.STATE" );
					intent.getIntExtra( "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0 );
					// The extra has to name a PlaybackState constant; Enum.valueOf throws for any
					// other string and for null.
					switch ( AudioService.PlaybackState.valueOf( stateName ) )
					{
						// Preparing shows the pause button and resets the position to zero before
						// the track actually starts, and stops any pause blink.
						case Preparing:
							if ( audioService != null )
								setTrackTitle( audioService.getNowPlayingText() );
							updatePlayPauseButtons( true );
							stopBlinking();
							if ( seekBar != null )
								seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
							break;

						// When stopped, the title is blanked unless it already shows the "no
						// track" text, so that message stays while a finished track's name is
						// cleared.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons( false );
							stopBlinking();
							if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
								setTrackTitle( "" );
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons( true );
							stopBlinking();
							break;

						// A pause is marked by blinking the elapsed-time label until a later state
						// calls stopBlinking.
						case Paused:
							updatePlayPauseButtons( false );
							startBlinking();
							break;

						default:
							break;
					}

					// Refresh list
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					// Rows show per-track playing state, so every state change redraws the whole
					// list.
					if ( recyclerViewAdapter != null )
						recyclerViewAdapter.notifyDataSetChanged();
				}
				else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals( action ) )
				{
					// The position extra defaults to 0, which moves the bar to the start if the
					// sender leaves it out.
					if ( seekBar != null )
					{
						int seekPos = intent.getIntExtra( "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( seekPos );
						setCurrentTimeText( TimeFormatter.format( seekPos ) );
					}
				}
				else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
					// An empty text becomes the "no track" string. A non-empty text that arrives
					// while the service is stopped is blanked instead, following the same rule as
					// the Stopped state, unless "no track" is already showing.
					String nowPlayingText = intent.getStringExtra( "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT" );
					if ( nowPlayingText == null || nowPlayingText.length() == 0 )
						nowPlayingText = getString( R.string.no_track );
					else if ( audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals( getString( R.string.no_track ) ) )
						nowPlayingText = "";
					setTrackTitle( nowPlayingText );
				}
				else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals( action ) )
				{
				}
				else if ( "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals( action ) )
				{
					// A null message is ignored, so the current title stays.
					String errorMessage = intent.getStringExtra( "com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE" );
					if ( errorMessage != null )
						setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		// Implement BroadcastReceiver

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Get action
			String action = intent.getAction();
			if ( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		// Implement BroadcastReceiver

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the delivered playlist,
	 * NOT_LOADED falls back to a fresh expansion, and ERROR with ERROR_EXPANDING stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		// Implement BroadcastReceiver

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Get action
			String action = intent.getAction();

			if ( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the playlist field is replaced, so it compares the service
				// with the list that was on screen. A service holding no playlist counts as a
				// match, which makes it receive the newly loaded list.
				boolean isPlayingThisPlaylist = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches( playlist ) ) );
				// Modes come from the saved preferences and override whatever the delivered
				// playlist carried.
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio283084_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					// syncServicePlaylist must run before refreshList so the adapter shows the
					// current index and playback state copied from the service.
					syncServicePlaylist( playlist );
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					// Writes the installed list, with the preference modes applied, back through
					// the manager.
					savePlaylist();
					if ( isPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						// Every setPlaylist call in this class is followed by startIndex = 0.
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Participate in blinking
					if ( audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused )
						startBlinking();
				}
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
				expandPlaylist();
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same install steps as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asks the manager to save after expanding, and without restarting the
				// blink. The branch always ends by hiding the refresh spinner, even when no
				// playlist was delivered.
				boolean isPlayingThisPlaylist = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches( playlist ) ) );
				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio283084_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					updateShuffleIndicator( loadShuffleMode() );
					updateRepeatIndicator( loadRepeatMode() );
					if ( isPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				// Clean up
				hideRefreshAction();
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// A null status is ignored. A non-null status must name a PlaylistStatus constant
				// or valueOf throws. Only ERROR_EXPANDING is acted on.
				String statusString = intent.getStringExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS" );
				if ( statusString != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status )
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service after carrying over the service's current track and
	 * playback state. When the service list differs from the activity's list but matches the new
	 * one, the service's index is kept if the new list has the same item there; otherwise the item
	 * is searched by identity and then by URI. Example: the service is at index 4 playing X, and
	 * the new list has X at 5, so the index test fails, indexOf finds 5 and that becomes current.
	 * If nothing is found the index is left as it was.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					// A service list that matches neither list belongs to another screen;
					// returning here leaves the service with its own playlist.
					if ( !servicePlaylist.matches( newPlaylist ) )
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( currentIndex == -1
							|| !newPlaylist.isValidIndex( currentIndex )
							|| !newPlaylist.getItem( currentIndex ).matches(
									audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							currentIndex = newPlaylist.indexOf( currentItem );
							if ( currentIndex == -1 )
								currentIndex = newPlaylist.indexOf( currentItem.uri );
						}
						else
							currentIndex = -1;
					}
					if ( newPlaylist.isValidIndex( currentIndex ) )
						newPlaylist.setCurrentIndex( currentIndex );
				}
				// The state is copied whenever the service holds a list, even when the index did
				// not need adjusting.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service with no playlist simply receives the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * On connect, the activity adopts the service's playlist object when it matches its own, so
	 * both share one instance and its index and state. Otherwise it pushes its list to the
	 * service. In both cases autoplay is turned off and a pending refresh plays track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// Get a system service binder
			ServiceBinder binder = (ServiceBinder)service;

			// Get a reference to the system service
			audioService = (AudioService)binder.serviceReference.get();

			// Set flag
			audioServiceBound = true;

			// Update seek bar
			updateSeekBar();

			// Participate in blinking
			if ( audioService.getState() == AudioService.PlaybackState.Paused )
				startBlinking();

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Replacing the field with the service's object keeps later index changes
					// visible on both sides, and the adapter is pointed at the same object.
					if ( playlist.matches( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}

				// A refresh requested before the service was bound is carried out here, once both
				// the playlist and the service exist.
				if ( refreshPending )
				{
					playTrackAt( 0 );
					refreshPending = false;
				}
			}

			// Update internal state
			updateShuffleIndicator( loadShuffleMode() );
			updateRepeatIndicator( loadRepeatMode() );
		}

		// Only the flag is cleared; the audioService reference stays until onDestroy clears it.
		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Unset flag
			audioServiceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is switched to this activity's own cache file so entries
	 * from other screens are not mixed in.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// Get a system service binder
			ServiceBinder binder = (ServiceBinder)service;

			// Get a reference to the system service
			audioCacheService = (AudioCacheService)binder.serviceReference.get();

			// Set flag
			cacheServiceBound = true;

			// Switch cache file
			audioCacheService.switchCache( "Audio283084_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Unset flag
			cacheServiceBound = false;
			// The cached state depends on the service, so it is discarded with the connection.
			playlistState = null;
		}
	};

	/**
	 * Reconciles the cache service's entries with the playlist off the main thread and returns a
	 * Boolean that says whether the list needs redrawing. The activity field has to be set before
	 * execute, since doInBackground reads through it without a check. onPostExecute then notifies
	 * the adapter on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// Properties
		Audio283084 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean updateAdapter = false;

			// Get sync info
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// When isCacheEnabled() is false the inner test below is false for every item, so
				// every entry marked downloaded is reset to not downloaded. When it is true, only
				// entries whose cache file no longer exists are reset.
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null )
				{
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, so no row of this list is treated as the one playing.
					boolean isPlayingThisPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
					AudioItem currentItem = ( isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty() );
					int count = activity.playlist.size();
					// isCancelled() is checked on every pass so the cancel in onStop ends the loop
					// early.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						String uri = item.uri;
						boolean isSameItem = item.matches( currentItem );

						if ( activity.audioCacheService.containsItem( uri ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( uri );
							if ( cacheItem.downloaded
									&& !( cleanupEnabled && activity.audioCacheService != null
											&& uri != null && uri.length() > 0
											&& new File( activity.audioCacheService.getItemPath( uri ) ).exists() ) )
							{
								activity.audioCacheService.setItemDownloaded( uri, false );
								updateAdapter = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued entry is downloaded only when auto-download is on and the
							// item is downloadable and not a live stream.
							if ( queueEnabled && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLive() )
									activity.audioCacheService.download( item.uri, false, false );
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
							{
								// PLAYING or STREAMING left on an entry that is no longer the
								// service's current item is reset to STOPPED.
								if ( !isPlayingThisPlaylist || !isSameItem )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
									updateAdapter = true;
								}
							}
						}

						// The service's current item gets STREAMING or PLAYING while it plays,
						// depending on isStreaming(), and PAUSED while paused. A stopped item
						// keeps whatever status the loop above left.
						if ( isPlayingThisPlaylist )
						{
							if ( isSameItem )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
										updateAdapter = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
										updateAdapter = true;
									}
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
									updateAdapter = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flag is reconciled;
					// playing states are left alone.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						String uri = item.uri;
						if ( activity.audioCacheService.containsItem( uri )
								&& activity.audioCacheService.getItem( uri ).downloaded
								&& !( cleanupEnabled && activity.audioCacheService != null
										&& uri != null && uri.length() > 0 && new File(
										activity.audioCacheService.getItemPath( uri ) ).exists() ) )
						{
							activity.audioCacheService.setItemDownloaded( uri, false );
							updateAdapter = true;
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// Return result
			return new Boolean( updateAdapter );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			Boolean updateAdapter = (Boolean)result;

			// Update view
			if ( !isCancelled() && updateAdapter.booleanValue() && activity.recyclerView != null )
			{
				RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
				if ( recyclerViewAdapter != null )
					recyclerViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the request first, because every later step (rationale dialog, system prompt,
	 * onRequestPermissionsResult) reads the pending fields rather than these parameters. Without
	 * storage permission it either explains first, when Android asks for a rationale, or requests
	 * directly. With permission it maps type 1, 2 or 3 to the RingtoneManager type and clears the
	 * pending fields.
	 */
	private void ensureStoragePermissionAndSetRingtone( final int type, final int itemIndex )
	{
		// Save params
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		// Make sure that we have permission to write external storage
		if ( android.support.v4.content.ContextCompat.checkSelfPermission(
				Audio283084.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					Audio283084.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// The request code is the pending type, which lets
								// onRequestPermissionsResult map codes 1 to 3 back to the ringtone
								// kind.
								ActivityCompat
										.requestPermissions(
												Audio283084.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType );
							}
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								// Declining or dismissing drops the pending request so a later
								// permission result cannot act on it.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						listener,
						cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions(
						Audio283084.this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		}
		else
		{
			// Set ringtone
			switch ( type )
			{
				// Types 1 to 3 are the context menu group IDs from onCreateItemContextMenu; other
				// values do nothing but still clear the pending fields.
				case 1: // Ringtone
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2: // Notification sound
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3: // Alarm sound
					setRingtoneOfType( itemIndex, RingtoneManager.TYPE_ALARM );
					break;

				default:
					break;
			}

			// Clear params
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The WRITE_SETTINGS runtime check exists only from Android M, so earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWriteSettings = Settings.System.canWrite( this );
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		boolean hasPhoneService = telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	/**
	 * Asks the user to grant write-settings access. OK opens the system screen for this package
	 * with request code 50, and onActivityResult continues with the storage step using the saved
	 * pending fields. Cancel, back or touching outside the dialog drops the request.
	 */
	private void ensureSettingsPermissionAndSetRingtone( final int type, final int itemIndex )
	{
		// Save params
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package name is fixed in the URI and has to match the installed
						// application ID for the settings screen to show this app.
						intent.setData( Uri.parse( "package:com.rennonex.asodfiaweradfzsdfs" ) );
						startActivityForResult( intent, 50 );
					}
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public final void onCancel( DialogInterface dialog )
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				listener,
				cancelListener );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A toolbarTextColor of -1 means the active color is derived as the contrast color of the
	 * toolbar theme's primary color; any other value is used as is. The inactive color starts
	 * equal to the active one and is then derived from the theme's primary color when the theme
	 * attribute exists. With -1 and no theme attribute, activeColor keeps its previous value.
	 */
	private void applyToolbarTheme( int toolbarTextColor )
	{
		// Get active color
		if ( toolbarTextColor == -1 )
		{
			int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				// Get primary color from Toolbar theme
				int toolbarPrimaryColor = ThemeUtils.getThemeColor( this, themeId );

				// Get active state color
				this.activeColor = ThemeUtils.getContrastColor( toolbarPrimaryColor );
			}
		}
		else
			this.activeColor = toolbarTextColor;

		// Get inactive color
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		{
			// Get primary color
			int toolbarPrimaryColor = ThemeUtils.getThemeColor( this, themeId );

			// Get inactive color
			this.inactiveColor = ThemeUtils.getInactiveColor( toolbarPrimaryColor, this.activeColor );
		}

		// Set tint for play button
		ImageView playButton = (ImageView)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// Set tint for pause button
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// Set track title text color
		TextView trackTitleTextView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleTextView != null )
			trackTitleTextView.setTextColor( activeColor );

		// Set current time text color
		TextView currentTimeTextView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeTextView != null )
			currentTimeTextView.setTextColor( activeColor );

		// Set tint for previous button
		ImageView previousButton = (ImageView)findViewById( R.id.prev );
		if ( previousButton != null )
			previousButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// Set tint for next button
		ImageView nextButton = (ImageView)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		// Set tint for shuffle indicator
		ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
		// Both indicators are tinted inactive here whatever the mode; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them for the current mode.
		if ( shuffleIndicator != null )
			shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		// Set tint for repeat indicator
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
			repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		// Set duration time text color
		TextView durationTimeTextView = (TextView)findViewById( R.id.time_total );
		if ( durationTimeTextView != null )
			durationTimeTextView.setTextColor( activeColor );
	}

	/**
	 * A background of -1 leaves the controls' background untouched. The text color goes to
	 * applyToolbarTheme, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor )
	{
		if ( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor( toolbarColor );
		}
		applyToolbarTheme( textColor );
	}

	/**
	 * Routes clicks from the control bar buttons registered in onCreate to the matching service
	 * intent or local playlist change.
	 */
	@Override
	public void onClick( View view )
	{
		// Get ID of clicked view
		if ( view != null )
		{
			int viewId = view.getId();
			if ( viewId == R.id.play )
			{
				// Play gives the service this playlist, then starts the play action at the list's
				// current index, or 0 when there is no list. Without a bound service the click
				// does nothing.
				if ( audioService != null )
				{
					// Start playing audio
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;

					// Create service intent
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
					intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					// Create service intent
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					// Create service intent
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.prev )
			{
				// When the service plays this list the step is delegated to it. Otherwise only the
				// local cursor moves and the rows are redrawn, so the next play starts from the
				// new position. With no playlist a toast is shown.
				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();

					// Refresh list view
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if ( recyclerViewAdapter != null )
						recyclerViewAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( Audio283084.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );

					// Refresh list view
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if ( recyclerViewAdapter != null )
						recyclerViewAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( Audio283084.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				// Any mode other than SEQUENTIAL counts as shuffle on, so the click switches it
				// off.
				if ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				// Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing the matching message.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if ( position >= 0 )
		{
			playTrackAt( position );

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries the playlist position as its item ID and the action as its group ID: 6
	 * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs
	 * phone service. A null item gets a generic header and no info entry, but the other entries
	 * are still added.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int itemPosition )
	{
		if ( playlist != null && playlist.isValidIndex( itemPosition ) )
		{
			AudioItem item = playlist.getItem( itemPosition );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, itemPosition, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			if ( showRingtoneOption && hasPhoneService() )
				menu.add( 1, itemPosition, 0, R.string.audio_context_menu_ringtone );
			if ( showNotificationOption )
				menu.add( 2, itemPosition, 0, R.string.audio_context_menu_notification_sound );
			if ( showAlarmOption )
				menu.add( 3, itemPosition, 0, R.string.audio_context_menu_alarm_sound );
			if ( showShareOption )
				menu.add( 4, itemPosition, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Get selected item position
		boolean handled = true;
		// Context menu items carry the playlist position as their item ID and the action as their
		// group ID; see the menu.add calls in onCreateItemContextMenu. -1 means the item was not added
		// that way.
		int itemPosition = item.getItemId();
		if ( itemPosition != -1 )
		{
			switch ( item.getGroupId() )
			{
				// For groups 1 to 3, settings write access is secured first; when it is missing
				// the user goes to the settings screen, and onActivityResult resumes with the
				// storage permission step.
				case 1:
				{
					// Set media as ringtone
					if ( showRingtoneOption )
					{
						if ( canWriteSettings() )
							ensureStoragePermissionAndSetRingtone( 1, itemPosition );
						else
							ensureSettingsPermissionAndSetRingtone( 1, itemPosition );
					}
				}
					break;
				case 2:
				{
					// Set media as notification sound
					if ( showNotificationOption )
					{
						if ( canWriteSettings() )
							ensureStoragePermissionAndSetRingtone( 2, itemPosition );
						else
							ensureSettingsPermissionAndSetRingtone( 2, itemPosition );
					}
				}
					break;
				case 3:
				{
					// Set media as alarm sound
					if ( showAlarmOption )
					{
						if ( canWriteSettings() )
							ensureStoragePermissionAndSetRingtone( 3, itemPosition );
						else
							ensureSettingsPermissionAndSetRingtone( 3, itemPosition );
					}
				}
					break;
				case 4:
				{
					// Create sharing intent
					if ( showShareOption )
					{
						// The share text comes from describeItem; a null item or a missing
						// playlist shows a toast and no chooser is started.
						Intent shareIntent = null;
						if ( playlist != null )
						{
							AudioItem track = playlist.getItem( itemPosition );
							if ( track != null )
							{
								// Describe item
								String listeningTo = describeItem( track );

								// Add current track to message
								if ( listeningTo.length() == 0 )
									listeningTo = getString( R.string.listening_to, DisplayNames.getName( this, listeningColor ) );

								// Create new sharing intent
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
										.show();
						}
						else
							Toast.makeText( Audio283084.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						if ( shareIntent != null )
						{
							// Start app picker
							startActivity( shareIntent );
						}
					}
				}
					break;
				// The item is parked in pendingTrackInfoItem; showing the progress dialog makes
				// onPrepareDialog start the lookup for it.
				case 6:
				{
					// Show track info dialog
					if ( playlist != null )
					{
						AudioItem track = playlist.getItem( itemPosition );
						if ( track != null )
						{
							track.type.isLive();
							pendingTrackInfoItem = track;
							showDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				}
					break;
				// Groups 11 to 19 are handled here as well; any menu that adds them has to put the
				// playlist position in the item ID. With the cache service bound the download goes
				// through it directly, otherwise a DOWNLOAD intent starts the service with
				// AUTOPLAY set to true.
				case 11: // Record (download track)
				{
					if ( playlist != null )
					{
						AudioItem track = playlist.getItem( itemPosition );
						if ( track != null && track.isDownloadable() && !track.type.isLive() )
						{
							if ( audioCacheService != null )
								audioCacheService.download( track.uri, false, true );
							else
							{
								// Launch download process using the service
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri );
								intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true );
								startService( intent );
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
					break;

				// Same as group 11, but the intent sends AUTOPLAY as false.
				case 12: // Download track without playing
				{
					if ( playlist != null )
					{
						AudioItem track = playlist.getItem( itemPosition );
						if ( track != null && track.isDownloadable() && !track.type.isLive() )
						{
							if ( audioCacheService != null )
								audioCacheService.download( track.uri, false, false );
							else
							{
								// Launch download process using the service
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri );
								intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
				}
					break;

				// Cancelling needs the bound cache service; without it the selection does nothing.
				case 13: // Cancel download
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem track = playlist.getItem( itemPosition );
						if ( track != null )
							audioCacheService.cancelDownload( track.uri );
					}
				}
					break;

				// Groups 14 and 15 behave the same: both play the selected row.
				case 14: // Play
				{
					playTrackAt( itemPosition );

					getEventName();
					getActivityTitleForAnalytics();
				}
					break;

				case 15: // Play
				{
					playTrackAt( itemPosition );

					getEventName();
					getActivityTitleForAnalytics();
				}
					break;

				// Pause acts only when the selected row is the current track of the list the
				// service is holding; for any other row nothing is sent.
				case 16: // Pause
				{
					if ( audioService != null
							&& playlist != null
							&& playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemPosition ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								Audio283084.this,
								audioService.getClass() );
						startService( intent );
					}
				}
					break;

				case 17: // Stop
				{
					if ( audioService != null
							&& playlist != null
							&& playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemPosition ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Audio283084.this,
								audioService.getClass() );
						startService( intent );
					}
				}
					break;

				// For the service's current track this seeks to 0 and clears the saved progress.
				// For any other row only the saved progress is cleared, and only when the cache
				// service is bound. The list is redrawn only if something changed.
				case 18: // Reset to 0
				{
					if ( audioService != null && playlist != null )
					{
						boolean refresh = false;
						if ( playlist.matches( audioService.getPlaylist() )
								&& playlist.isCurrentIndex( itemPosition ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setItemProgress( playlist.getUri( itemPosition ), 0 );
							refresh = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getUri( itemPosition ), 0 );
							refresh = true;
						}
						if ( refresh )
						{
							// Refresh list view
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
				}
					break;

				// Delete goes through the bound cache service when present, otherwise through a
				// DELETE intent to it.
				case 19: // Delete
				{
					if ( playlist != null )
					{
						AudioItem track = playlist.getItem( itemPosition );
						if ( track != null )
						{
							if ( audioCacheService != null )
								audioCacheService.deleteItem( track.uri );
							else
							{
								// Delete selected item using the service
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri );
								startService( intent );
							}
						}
					}
				}
					break;

				default:
				{
					handled = super.onContextItemSelected( item );
				}
					break;
			}
		}
		else
			handled = super.onContextItemSelected( item );

		// Return result
		return handled;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else; the callers in this class pass nothing else.
	 */
	private String getRingtoneTypeName( int type )
	{
		String result = null;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that phone service exists when the type is TYPE_RINGTONE. The
	 * first failed check shows a toast naming the problem. Only when all pass does
	 * SetRingtoneService start, with the item, the playlist's folder and the type.
	 */
	private void setRingtoneOfType( int itemPosition, int type )
	{
		// Check if external storage is available
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				AudioItem item = ( playlist.isValidIndex( itemPosition ) ? playlist.getItem( itemPosition )
						: null );
				if ( item != null )
				{
					// Cannot use live streams
					if ( !item.type.isLive() )
					{
						// Cannot set ringtone without phone service
						if ( hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE )
						{
							// Set ringtone
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
						else
						{
							// Show toast notification
							Toast.makeText(
									Audio283084.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG )
									.show();
						}
					}
					else
					{
						// Show toast notification
						Toast.makeText(
								Audio283084.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG )
								.show();
					}
				}
				else
				{
					// Show toast notification
					Toast.makeText(
							Audio283084.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG )
							.show();
				}
			}
			else
			{
				// Show toast notification
				Toast.makeText( Audio283084.this, R.string.error_no_playlist, Toast.LENGTH_LONG )
						.show();
			}
		}
		else
		{
			// Show toast notification
			Toast.makeText(
					Audio283084.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG )
					.show();
		}
	}

	// Initialization
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Call parent
		super.onCreate( savedInstanceState );

		// Show ActionBar title
		setToolbarTitle( R.string.Audio283084_activity_title );

		// Inflate music controls
		ViewStub musicControlsStub = (ViewStub)findViewById( R.id.music_controls );
		// The stub is replaced by the music controls layout. With -1, which is View.NO_ID, the
		// inflated root keeps its own ID, and onToolbarSwatchReady later finds it as a
		// LinearLayout under R.id.music_controls.
		if ( musicControlsStub != null )
		{
			musicControlsStub.setLayoutResource( R.layout.music_controls );
			musicControlsStub.setInflatedId( -1 );
			// If inflation produced nothing, the stub is hidden so it takes no space.
			if ( musicControlsStub.inflate() == null )
				musicControlsStub.setVisibility( View.GONE );
		}

		// Set click listeners for music controls
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		// The buttons are cached as fields because updatePlayPauseButtons toggles them on every
		// state change.
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		ImageButton previousButton = (ImageButton)findViewById( R.id.prev );
		if ( previousButton != null )
			previousButton.setOnClickListener( this );
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
			shuffleIndicator.setOnClickListener( this );
		ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
			repeatIndicator.setOnClickListener( this );

		// Set up list
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// -1 means unset; the default comes from DisplayNames and is used in share texts.
		if ( listeningColor == -1 )
			listeningColor = DisplayNames.getDefaultId( this );

		// Initialize state
		boolean hasTrackInfo;
		// These keys must match the ones written in onSaveInstanceState.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A track-info lookup or dialog being restored makes the playlist load below use a
			// maximum age of 0 instead of one day.
			hasTrackInfo = ( pendingTrackInfoItem != null || showingTrackInfo );
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			hasTrackInfo = false;
		// Never carried across recreation; only an explicit request sets it.
		refreshPending = false;

		// Load playlist
		if ( !Audio283084_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Check if playlist is expandable
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio283084_track_types, R.array.Audio283084_track_files );
			// An expandable list is requested from the manager with a maximum age of 86400000 ms
			// (24 hours), or 0 while track info is being restored. A fixed list is built right
			// away from the four resource arrays.
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				startPlaylistLoad( !showingTrackInfo && !hasTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// Load playlist from resources/assets
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				// The same playlist ID is used in expandPlaylist, so both paths describe the same
				// list.
				builder.playlistId = "Audio283084/playlist_768836_703316_283084";
				Playlist.PlaylistExpander resourcesBuilder = builder
						.fromResources(
								this,
								R.array.Audio283084_track_files,
								R.array.Audio283084_track_titles,
								R.array.Audio283084_track_descriptions,
								R.array.Audio283084_track_types );
				resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Saved modes are applied before build so the first list shown already uses them.
				resourcesBuilder.shuffleMode = loadShuffleMode();
				resourcesBuilder.repeatMode = loadRepeatMode();
				resourcesBuilder.className = getClass().getName();
				playlist = resourcesBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already loading or expanding, for example after a rotation, so no new
			// request is sent and its broadcast fills the list. Only a fresh start recomputes the
			// expandable flags, which are otherwise restored from state.
			if ( savedInstanceState == null )
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio283084_track_types, R.array.Audio283084_track_files );
			if ( Audio283084_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

		// Keep volume controls enabled
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Show ad
		LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
		// The ad view is placed in R.id.contentAdLayout.
		AdManager.attach( this, layout );

		// Save orientation
		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// Apply toolbar colors
		int themeColor = -1;
		// -1 makes applyToolbarTheme derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarTheme( themeColor );
	}

	/**
	 * The layout has to contain R.id.recycler, which onCreate uses without a null check.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Binds the audio service with BIND_AUTO_CREATE, which starts it if needed, and registers the
	 * three receivers. Each receiver field is null-checked so a second onStart without an onStop
	 * registers nothing twice. Ends by syncing the seek bar, which does nothing until the service
	 * connects.
	 */
	@Override
	protected void onStart()
	{
		// Call parent
		super.onStart();

		// Get preferred player type
		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to audio service (start it if not already started)
		if ( !audioServiceBound && !audioServiceStarting )
		{
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind again.
			audioServiceStarting = true;
			Intent intent = new Intent(
					"com.rennonex.asodfiaweradfzsdfs.audio.action.START",
					null,
					Audio283084.this,
					AudioService.class );
			intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Register service receiver
		if ( audioServiceReceiver == null )
		{
			// Configure filter
			IntentFilter filter = new IntentFilter( "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				registerReceiver( audioServiceReceiver, filter );
		}

		// Register SetRingtoneService receiver
		if ( setRingtoneReceiver == null )
		{
			// Configure filter
			IntentFilter filter = new IntentFilter( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				registerReceiver( setRingtoneReceiver, filter );
		}

		// Register Audio283084_PlaylistManager receiver
		if ( playlistManagerReceiver == null )
		{
			// Configure filter
			IntentFilter filter = new IntentFilter( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				registerReceiver( playlistManagerReceiver, filter );
		}

		// Update seek bar
		updateSeekBar();
	}

	/**
	 * Only for expandable lists: an EXPANDED status triggers a fresh expansion, and a SAVED status
	 * reloads with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Audio283084_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				startPlaylistLoad( 86400000L );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Call parent
		super.onPause();

		// The scroll position and playback state are saved on every pause so refreshList can
		// restore them later.
		savePlaylistPosition();

		// Deactivate retained custom non-configuration instance flag
		retainedNonConfig = false;
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		// Restore parent's state
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Writes the keys read back in onCreate. The scroll offset is taken from the live dialog view
	 * only while the track info dialog is showing; otherwise the key is left out and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Call parent
		super.onSaveInstanceState( outState );

		// Save state
		if ( pendingTrackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			// Save scroll Y
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set flag
		retainedNonConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters the receivers. The title and seek bar views
	 * are dropped so they are looked up again after the next start, and the refresh spinner is
	 * removed.
	 */
	@Override
	protected void onStop()
	{
		// Call parent
		super.onStop();

		// Save playlist if expandable and not already saved/saving/expanding
		if ( playlistExpandable
				&& !Audio283084_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		// Cancel tasks
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind from AudioService
		if ( audioServiceBound )
		{
			unbindService( audioServiceConnection );
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		// Unregister AudioService receiver
		if ( audioServiceReceiver != null )
		{
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		// Unregister SetRingtoneService receiver
		if ( setRingtoneReceiver != null )
		{
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		// Unregister PlaylistManager receiver
		if ( playlistManagerReceiver != null )
		{
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Clear other stuff
		trackTitleView = null;
		seekBar = null;

		// Clear refresh menu item
		hideRefreshAction();
	}

	/**
	 * Cancels an unfinished track-info lookup and stops the blinker so neither touches this
	 * instance after it is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if ( progressBlinker != null )
		{
			progressBlinker.stop();
		}
	}

	/* package */void expandPlaylist()
	{
		// Seeds the manager with a playlist that has only its ID, source, modes and class name
		// set, then sends the resource array IDs and the file name, asking it to save after
		// expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner starts
		// here.
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio283084_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.playlistId = "Audio283084/playlist_768836_703316_283084";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio283084_PlaylistManager.setLoadedPlaylist( builder.build() );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283084_track_files );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283084_track_titles );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283084_track_descriptions );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283084_track_types );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283084_playlist.json" );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// Show progress on the refresh action
		showRefreshAction();
	}

	/* package */void refreshList()
	{
		// The first call creates the adapter with this activity as context and both listeners;
		// later calls only swap in the current playlist. Either way it scrolls to the saved
		// listIndex, defaulting to 0.
		if ( recyclerView != null )
		{
			// Update list by updating adapter
			if ( recyclerView.getAdapter() == null )
				recyclerView.setAdapter( new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio283084 ) );
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( playlist );
			}

			// Restore previous list position
			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				int listIndex = settings.getInt( "listIndex", 0 );
				if ( layoutManager != null )
					layoutManager.scrollToPosition( listIndex );
			}

			// Play track
			if ( refreshPending && playlist != null && audioService != null )
			{
				// In the following condition && binds tighter than ||, so it reads as
				// isStopped() || (isPaused() && !isPlayingThisPlaylist).
				boolean isPlayingThisPlaylist = playlist.matches( audioService.getPlaylist() );

				// Restore player state
				if ( audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist )
					playTrackAt( 0 );
				refreshPending = false;
			}
		}
	}

	/**
	 * Moves the list's current index first, so the service receives the list already positioned.
	 * Playback starts only when the adapter has an item at that position and a service reference
	 * exists. When the service is not bound, the same play intent is also used to bind. Clearing
	 * trackTitleView makes the next updateSeekBar rewrite the title.
	 */
	private void playTrackAt( int position )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( position );
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( ( adapter != null ? (AudioItem)adapter.getItem( position ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position );
			startService( intent );
			trackTitleView = null;
			if ( !audioServiceBound )
			{
				audioServiceStarting = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
			else
				updateSeekBar();
		}
	}

	// UI
	/* package */void setCurrentTimeText( String time )
	{
		if ( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( time );
	}

	private void setTotalTimeText( String time )
	{
		if ( timeTotalView == null )
			timeTotalView = (TextView)findViewById( R.id.time_total );
		if ( timeTotalView != null )
			timeTotalView.setText( time );
	}

	/* package */void setTrackTitle( String title )
	{
		// Set status text (title can later be reset upon rotation changes)
		statusText = title;

		// Set title view
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}

	private void startBlinking()
	{
		if ( progressBlinker != null )
			progressBlinker.start();
	}

	private void stopBlinking()
	{
		// Stops only once the time label exists, then forces it visible so a pause blink cannot
		// leave it hidden.
		if ( progressBlinker != null && timeCurrentView != null )
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Puts the bar and the elapsed label back to zero, looking the bar up first if onStop dropped
	 * it.
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTimeText( "0:00" );
	}

	/* package */void updateSeekBar()
	{
		// Find seek bar (if one exists)
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		// The bar is enabled only while the service plays this playlist; otherwise it is disabled
		// and nothing else changes.
		if ( seekBar != null )
		{
			// Update status
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				// Activate seek bar
				seekBar.setEnabled( true );

				// Before the track is prepared its duration is unknown, so only the progress is
				// zeroed. Once prepared, the maximum is the duration, a duration of -1 shows
				// "0:00" as the total, and the one-second updater starts if playing.
				if ( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );
					if ( trackTitleView == null )
						setTrackTitle( audioService.getNowPlayingText() );
					int seekPos = audioService.getPosition();
					if ( seekPos != -1 )
					{
						seekBar.setProgress( seekPos );
						setCurrentTimeText( TimeFormatter.format( seekPos ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					int trackDuration = audioService.getDuration();
					if ( trackDuration != -1 )
						setTotalTimeText( TimeFormatter.format( trackDuration ) );
					else
						setTotalTimeText( "0:00" );

					// If currently playing, schedule seek bar update
					if ( audioService.isPlaying() )
						seekBar.postDelayed( seekBarUpdater, 1000 );
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Set seek bar handler
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					// Only drags by the user seek. The seek is sent only if the service still
					// plays this list, while the elapsed label follows the drag either way.
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Seek to new playing location
						if ( fromUser && audioService != null )
						{
							if ( isPlayingThisPlaylist() )
								audioService.seekTo( progress );

							// Update elapsed text
							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}

					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );

				// Update play/pause buttons
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				// Disable seek bar
				seekBar.setEnabled( false );
			}
		}
	}

	/* package */void startPlaylistLoad( long maxAgeMillis )
	{
		// Create service request
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.LOAD",
				null,
				Audio283084.this,
				Audio283084_PlaylistManager.class );
		// The manager reads the same file name that savePlaylist and expandPlaylist use.
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283084_playlist.json" );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		// Launch service (in case it is not already running)
		startService( intent );
	}

	/* package */void savePlaylist()
	{
		// The list to save is handed over through setLoadedPlaylist before the SAVE intent is
		// sent.
		Intent intent = new Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283084.PlaylistManager.action.SAVE",
				null,
				Audio283084.this,
				Audio283084_PlaylistManager.class );
		intent.putExtra( "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283084_playlist.json" );
		Audio283084_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	/* package */void savePlaylistPosition()
	{
		// Find list data
		if ( layoutManager != null )
		{
			// With no fully visible row, index 0 is saved. The playback state and current track
			// are stored next to the scroll index, and commit writes synchronously.
			int currentItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( currentItemIndex == -1 )
				currentItemIndex = 0;

			// Save data
			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", currentItemIndex );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	// Properties
	/* package */void setPlaylistMode( final Playlist.ShuffleMode shuffleMode, String message )
	{
		// Set mode for current playlist
		if ( playlist != null )
		{
			// The activity's list is reshuffled each time SHUFFLE is chosen. The service's list is
			// reshuffled only when hasSameOrder does not report it matching the activity's list,
			// which spares a second shuffle when both share one object.
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist serviceList;
		if ( audioService != null )
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if ( serviceList != null )
		{
			serviceList.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& ( playlist != null ? !serviceList.hasSameOrder( playlist ) : true ) )
				serviceList.shuffle();
		}

		// Configure indicators
		updateShuffleIndicator( shuffleMode );

		// Save shuffle mode for current activity
		SharedPreferences settings = getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE );
		// This file and its PLAYLIST_MODE and REPEAT_MODE keys are read back by loadShuffleMode
		// and loadRepeatMode.
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		// Show message
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Reads PLAYLIST_MODE and defaults to SEQUENTIAL. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw. The playlist or service fallback below runs only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// First check if the user manually set the preference for this activity
		SharedPreferences settings = getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE );
		if ( settings != null )
			shuffleMode = Playlist.ShuffleMode.valueOf( settings.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		// Failing all that, try to find the original mode
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		// Return result
		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode set
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		// Find image view
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			// Configure shuffle indicator
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The service, the playlist, the indicator and the stored preference are all updated, so the
	 * next loadRepeatMode returns this mode.
	 */
	private void setRepeatMode( final Playlist.RepeatMode repeatMode, String message )
	{
		// Set mode for current playlist
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		// Configure indicators
		updateRepeatIndicator( repeatMode );

		// Save repeat mode for current activity
		SharedPreferences settings = getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		// Show message
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Same lookup as loadShuffleMode with REPEAT_MODE and a default of OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// First check if the user manually set the preference for this activity
		SharedPreferences settings = getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE );
		if ( settings != null )
			repeatMode = Playlist.RepeatMode.valueOf( settings.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name() ) );

		// Failing all that, try to find the original mode
		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		// Return result
		return repeatMode;
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS ends with activeColor in SRC_IN mode
	 * because the second setColorFilter call replaces the first.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		// Find image view
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			// Configure repeat indicator
			switch ( repeatMode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/* package */boolean isNewBadHtml( String uri )
	{
		// True only for a non-null URI that differs from lastBadHtml. For example, with
		// lastBadHtml null, any non-null URI gives true. A live item whose URI equals lastBadHtml
		// skips the metadata fetch in onPrepareDialog.
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Runs every time showDialog is called. For DIALOG_TRACK_INFO it fills the cached view from
	 * the trackInfo fields. For DIALOG_TRACK_INFO_PROGRESS it starts one lookup per showing for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// Call parent
		super.onPrepareDialog( id, dialog );

		// Prepare new state
		if ( id == DIALOG_TRACK_INFO )
		{
			// Set track info view
			if ( showingTrackInfo && trackInfoView != null )
			{
				// Set title
				TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
				// An empty title falls back to R.string.track_has_no_title rather than hiding the
				// row like the other fields.
				if ( titleView != null )
				{
					String title;
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						title = trackInfoTitle;
					else
						title = getString( R.string.track_has_no_title );
					titleView.setText( title );
				}

				// Set artist
				View artistTitleView = trackInfoView.findViewById( R.id.artist_heading );
				View artistSeparatorView = trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				// Each field follows the same rule: heading, separator line and text are all shown
				// when the value is non-empty, and all hidden otherwise.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistTitleView != null )
						artistTitleView.setVisibility( View.VISIBLE );
					if ( artistSeparatorView != null )
						artistSeparatorView.setVisibility( View.VISIBLE );
					if ( artistView != null )
					{
						artistView.setText( trackInfoArtist );
						artistView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistTitleView != null )
						artistTitleView.setVisibility( View.GONE );
					if ( artistSeparatorView != null )
						artistSeparatorView.setVisibility( View.GONE );
					if ( artistView != null )
						artistView.setVisibility( View.GONE );
				}

				// Set album
				View albumTitleView = trackInfoView.findViewById( R.id.album_heading );
				View albumSeparatorView = trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumTitleView != null )
						albumTitleView.setVisibility( View.VISIBLE );
					if ( albumSeparatorView != null )
						albumSeparatorView.setVisibility( View.VISIBLE );
					if ( albumView != null )
					{
						albumView.setText( trackInfoAlbum );
						albumView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumTitleView != null )
						albumTitleView.setVisibility( View.GONE );
					if ( albumSeparatorView != null )
						albumSeparatorView.setVisibility( View.GONE );
					if ( albumView != null )
						albumView.setVisibility( View.GONE );
				}

				// Set year
				View yearTitleView = trackInfoView.findViewById( R.id.year_heading );
				View yearSeparatorView = trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearTitleView != null )
						yearTitleView.setVisibility( View.VISIBLE );
					if ( yearSeparatorView != null )
						yearSeparatorView.setVisibility( View.VISIBLE );
					if ( yearView != null )
					{
						yearView.setText( trackInfoYear );
						yearView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearTitleView != null )
						yearTitleView.setVisibility( View.GONE );
					if ( yearSeparatorView != null )
						yearSeparatorView.setVisibility( View.GONE );
					if ( yearView != null )
						yearView.setVisibility( View.GONE );
				}

				// Set Shoutcast streaming details
				View shoutcastTitleView = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastSeparatorView = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastTitleView != null )
						shoutcastTitleView.setVisibility( View.VISIBLE );
					if ( shoutcastSeparatorView != null )
						shoutcastSeparatorView.setVisibility( View.VISIBLE );
					if ( shoutcastView != null )
					{
						shoutcastView.setText( trackInfoShoutcast );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastTitleView != null )
						shoutcastTitleView.setVisibility( View.GONE );
					if ( shoutcastSeparatorView != null )
						shoutcastSeparatorView.setVisibility( View.GONE );
					if ( shoutcastView != null )
						shoutcastView.setVisibility( View.GONE );
				}

				// Set description
				View descriptionTitleView = trackInfoView.findViewById( R.id.description_heading );
				View descriptionSeparatorView = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionTitleView != null )
						descriptionTitleView.setVisibility( View.VISIBLE );
					if ( descriptionSeparatorView != null )
						descriptionSeparatorView.setVisibility( View.VISIBLE );
					if ( descriptionView != null )
					{
						descriptionView.setText( trackInfoDescription );
						descriptionView.setVisibility( View.VISIBLE );

						// Schedule moving the scrollbar
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted so the scroll runs after layout, when the description's
							// height is known. Only the description branch restores the scroll
							// offset.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionTitleView != null )
						descriptionTitleView.setVisibility( View.GONE );
					if ( descriptionSeparatorView != null )
						descriptionSeparatorView.setVisibility( View.GONE );
					if ( descriptionView != null )
						descriptionView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == DIALOG_TRACK_INFO_PROGRESS )
		{
			// Live items get a metadata fetch, unless isNewBadHtml rejects the URI, in which case
			// empty metadata is shown at once. Other items use AssetTrackInfoTask for bundled
			// assets and RemoteInfoTask otherwise, with results going to the listener.
			final AudioItem item = pendingTrackInfoItem;
			if ( item != null )
			{
				if ( item.type.isLive() )
				{
					if ( isNewBadHtml( item.uri ) )
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask.Listener listener = new Audio283084MetadataListener( this, item );
						MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( item.uri );
					}
					else
						showTrackInfo( item, StreamMetadata.empty() );
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new Audio283084TrackInfoListener( this, item );
					if ( item.isAsset() )
					{
						// Create task
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask( listener );
						trackInfoTask = assetTrackInfoTask;

						// Start task
						try
						{
							// Determine path to file
							String filename = item.uri;
							String resourcesDir = playlist != null ? playlist.folder : null;
							// The folder is prefixed when set: folder "audio" with uri "a.mp3"
							// opens "audio/a.mp3", while a null or empty folder opens "a.mp3".
							String path = ( resourcesDir != null && !"".equals( resourcesDir ) ? resourcesDir + "/" + filename
									: filename );

							// Execute info-read task
							assetTrackInfoTask.execute( getAssets().openFd( path ) );
						}
						catch ( IOException e )
						{
							// When the asset cannot be opened, the task and pending item are
							// dropped and a basic info runnable is posted instead, so the progress
							// dialog does not wait for a task that never runs.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if ( handler != null )
								handler.post( new Audio283084BasicTrackInfoRunnable( this, item ) );
						}
					}
					else
					{
						// Create task
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask( listener );
						trackInfoTask = remoteInfoTask;

						// Execute info-read task
						remoteInfoTask.execute( item.uri );
					}
				}
			}
			else if ( handler != null )
			{
				// There is no pending item, for example after state was lost, so the progress
				// dialog is removed once preparation finishes, with a toast that no info was got.
				handler.post( new Audio283084TrackInfoErrorRunnable( this ) );
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		// The track info view is inflated once, kept in trackInfoView and reused by
		// onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo so it
		// is not shown again after recreation.
		Dialog dialog = null;
		switch ( id )
		{
			case DIALOG_TRACK_INFO: // Track info
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder builder = new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView );
				AlertDialog alert = builder
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								// Clear flag
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								// Clear flag
								showingTrackInfo = false;
							}
						} )
						.create();
				dialog = alert;
			}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Show processing dialog
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public final void onCancel( DialogInterface dialog )
					{
						// Cancelling stops the task and removes the dialog, so the next showing
						// creates it anew and onPrepareDialog starts a new lookup. A cancel with
						// no task running leaves everything in place.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				} );
			}
				break;

			default:
			{
				dialog = super.onCreateDialog( id );
			}
				break;
		}
		return dialog;
	}

	/* package */void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
	{
		// Finish
		trackInfoTask = null;

		// Clear task
		pendingTrackInfoItem = null;
		// Posted through the handler created with the activity, so the dialog and field work runs
		// on that thread even when a task calls in from elsewhere.
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// Remove progress dialog
					removeDialog( DIALOG_TRACK_INFO_PROGRESS );

					// Set text
					if ( metadata != null && metadata != StreamMetadata.empty() )
					{
						// With real metadata the song title goes two line breaks below the item
						// title, and the stream block lists online status, current and unique
						// listeners, peak, maximum and bitrate on separate lines. Identity with
						// StreamMetadata.empty() counts as no metadata.
						String newLine = System.getProperty( "line.separator" );
						if ( metadata.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = ( metadata.online != 0 ? getString( R.string.metadata_status_online )
								: getString( R.string.metadata_status_offline ) )
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners )
								+ newLine
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners )
								+ newLine
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners )
								+ newLine
								+ getString(
										R.string.metadata_bitrate,
										metadata.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewBadHtml( item.uri );
				}
			} );
		}
	}

	// Interface
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate options menu
		MenuInflater menuInflater = getMenuInflater();
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// before the menu existed (startProgressWhenReady) is applied now.
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );

		// Show/hide share item
		if ( showShareAction )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if ( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// Show refresh option if a refresh action is needed
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Show menu
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	private boolean isPlayingThisPlaylist()
	{
		// Matching is delegated to Playlist.matches, so two different objects describing the same
		// list still count.
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	/**
	 * Before the menu exists there is no item to decorate, so the request is kept in
	 * startProgressWhenReady. onCreateOptionsMenu applies it later, and it survives recreation
	 * through the saved state.
	 */
	private void showRefreshAction()
	{
		// Show spinner if possible
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Readies the track info dialog for a lookup's result: the finished lookup is dropped, so a
	 * cancel or a recreation starts no other, and the dialog opens scrolled to the top.
	 */
	/* package */void prepareTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/* package */void hideRefreshAction()
	{
		// Always clears the deferred request too, so a later menu creation does not bring back a
		// finished spinner.
		if ( refreshMenuItem != null )
			MenuItemCompat.setActionView( refreshMenuItem, null );
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type label reported with analytics events.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Return activity title
		return getString( R.string.Audio283084_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Yields "audio_event", the lowercased "Audio" followed by "_event".
	 */
	private static String getEventName()
	{
		// Return event name
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Request 50 comes back from the write-settings screen. The result code is not used; access is
	 * checked again. If it is now granted, the saved ringtone request moves on to the storage
	 * permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRingtoneType != -1 && pendingItemIndex != -1 )
					ensureStoragePermissionAndSetRingtone( pendingRingtoneType, pendingItemIndex );
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Returns the class names from R.array.activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Delegates to the static ParentChecker shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Check if parent is reachable
		return sSharedHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		// Return false as this is not a detail view
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes. A grant finishes the request with
	 * the saved row index. The pending fields are cleared after every result, including denials
	 * and codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Check required permission
		switch ( requestCode )
		{
			case 1: // Write external storage (for setting ringtone)
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Complete operation in progress here
					setRingtoneOfType( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2: // Write external storage (for setting notification sound)
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Complete operation in progress here
					setRingtoneOfType( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3: // Write external storage (for setting alarm sound)
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Complete operation in progress here
					setRingtoneOfType( pendingItemIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Clear params
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Initialize result
		boolean handled = false;

		// Get selected menu item
		switch ( item.getItemId() )
		{
			// Prefers the service's now-playing text when the service is prepared and the text is
			// not the "no track" string, appending the URI for remote items. Otherwise it
			// describes the list's current item. An empty result falls back to the DisplayNames
			// name.
			case R.id.share:
			{
				// Initialize message
				String listeningTo = "";

				// Add current track if still playing
				if ( audioService != null && audioService.isPrepared() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 )
						if ( !trackTitle.equals( getString( R.string.no_track ) ) )
							listeningTo = getString( R.string.listening_to, trackTitle );

					// Add current track's URI if it is remote
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( listeningTo.length() > 0 )
							listeningTo += " ";
						listeningTo += currentItem.uri;
					}

				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					listeningTo = describeItem( playlist.getCurrentItem() );
				}

				// Add current state if there is no track displayed
				if ( listeningTo.length() == 0 )
					listeningTo = getString( R.string.listening_to, DisplayNames.getName( this, listeningColor ) );

				// Create new sharing intent
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
				startActivity( intent );
				handled = true;
			}
				break;

			case R.id.shuffle_mode_off:
				// Set shuffle mode to sequential
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				// handled stays false, so super.onOptionsItemSelected also receives the shuffle
				// items.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				// Set shuffle mode to shuffle
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Set repeat mode to off
				if ( playlist != null )
				{
					// Without a playlist the repeat items are not handled here and go on to super.
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Set repeat mode to repeat a single track
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Set repeat mode to repeat all tracks
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.stop:
				// Stop playback
				if ( audioService != null )
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio283084.this,
							audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				// Expand playlist
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// No current track
				Toast.makeText( Audio283084.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Call parent if no handler found option selected
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Checks the submenu items that match the stored modes so the menu reflects the preferences
	 * rather than the playlist object.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Get shuffle mode
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null )
		{
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
			if ( shuffleSubmenu != null )
			{
				// Find the item of the current shuffle mode
				int itemId = ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on );
				MenuItem item = shuffleSubmenu.findItem( itemId );
				if ( item != null )
					item.setChecked( true );
			}
		}

		// Get repeat mode
		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null )
		{
			SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
			if ( repeatSubmenu != null )
			{
				// Find the item of the current repeat mode
				int itemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode )
				{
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
				MenuItem item = repeatSubmenu.findItem( itemId );
				if ( item != null )
					item.setChecked( true );
			}
		}

		// Continue populating the menu
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * The same listener serves OK and Cancel, told apart by the which argument; back or touching
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * The pause button is shown only while playing and the service holds this playlist; otherwise
	 * the play button is shown.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean showPauseButton = ( isPlaying && isPlayingThisPlaylist() );

		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPauseButton )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPauseButton )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Empty or null messages show nothing; otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast( String message )
	{
		// Show toast if a message was provided
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

}
