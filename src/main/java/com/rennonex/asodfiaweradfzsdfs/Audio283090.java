/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and a seek bar,
 * and drives playback by sending intents to a bound AudioService. The list is built locally from
 * resource arrays, or, when Playlist.isExpandable reports so, loaded or expanded by the
 * Audio283090_PlaylistManager service. That service hands its result over through its static
 * current playlist and reports progress with broadcasts, which PlaylistManagerReceiver applies to
 * the list and to the player service. Shuffle and repeat modes are stored in shared preferences
 * and applied to both the local and the service playlist. Binding and broadcast receivers are set
 * up in onStart and released in onStop. The row context menu leads to setting ringtones through a
 * permission flow, sharing, cache actions, and a track info dialog filled by background lookup
 * tasks.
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

import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, so PlaylistAdapter routes row taps to onItemClick and row menus to
 * onCreateItemContextMenu.
 */
public class Audio283090 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * The list the adapter shows. It is replaced by the service's own instance when the service
	 * already holds a matching list, and by the manager's playlist when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from DisplayNames, and it names the station in
	 * share text when no track description is available.
	 */
	int stationNameRes = -1;
	
	private AudioService audioService;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	/**
	 * True while the track info dialog (id 2) is open. It survives recreation through the bundle,
	 * and while it is set onCreate loads the saved playlist without the one-day age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied after
	 * layout in onPrepareDialog; reset to 0 for each new lookup.
	 */
	int infoScrollY;
	
	/**
	 * Texts for the info dialog sections. showTrackInfo fills them; an empty or null value hides
	 * that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View infoDialogView;
	/**
	 * The item whose info lookup is running. It is non-null from the context menu choice until a
	 * result callback clears it, and it is saved in the bundle so a recreated activity restarts
	 * the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingLoader;
	/**
	 * A stream address that live metadata is not fetched for: isNewBadHtml compares against it,
	 * and an equal address shows the dialog with empty metadata instead. It is kept in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
	 * waiting on a permission dialog or the settings screen; -1 in both means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private CacheSession pendingTask;
	
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner and startRefreshAnimation clears the flag.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshList that sees the service, or the next service connection,
	 * starts playback at track 0 and clears the flag.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	
	/**
	 * Accent colors active controls and texts, and tint colors inactive shuffle and repeat icons;
	 * applyThemeColors recomputes both from the toolbar theme.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	
	private CacheSyncTask cacheTask;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private int toolbarColor;
	
	private Toast toast = null;
	
	private static boolean firstRun = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Lower-cases "Audio" and appends a suffix, so the result is "audio_event".
	 */
	private static String eventName() {return "Audio".toLowerCase()+"_event";}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then either starts a playlist load,
        // builds the list locally, or waits for the manager that is already loading.
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio283090_activity_title);
		
		// inflate the music controls from their view stub
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is optional in the layout; without it the music controls are simply absent and
		// the lookups below return null.
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file.
			// onToolbarSwatchReady finds it again by R.id.music_controls.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null)
			{
				// if inflation did not succeed hide view stub
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// now we can get references to the music controls themselves
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Each control is wired only if it exists, so layouts without some of the buttons still
		// work.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
        // The layout must contain R.id.recycler; unlike the controls, it is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The check keeps a resolved value if the field was already set before onCreate.
		if (stationNameRes == -1)
			stationNameRes = DisplayNames.getDefaultId(this);
		
		boolean receivedTrackInfoRequest = false;
		// Reads back exactly the keys written by onSaveInstanceState; a saved pending track means
		// a lookup was running and is restarted when dialog 3 is shown again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				receivedTrackInfoRequest = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshPending = false;
		
		// If the manager is not busy, this activity decides how the list is produced; otherwise it
		// waits for the manager's broadcast in PlaylistManagerReceiver.
		if (Audio283090_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			boolean loadedPlaylistJson = false;
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283090_track_types, R.array.Audio283090_track_files);
			// An expandable list is read from the saved JSON file through the manager. For
			// example, with no dialog showing, maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms; with
			// the info dialog open or a lookup pending, 0 is passed instead.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				long maxAge = 0L;
				if (showingTrackInfo == false && receivedTrackInfoRequest == false)
				{
					// use a refresh interval of one day
					maxAge = 24 * 60 * 60 * 1000L;
				}
				loadPlaylist(maxAge);
				loadedPlaylistJson = true;
			}
			
			// Non-expandable lists are built directly from the four resource arrays with the saved
			// shuffle and repeat modes, then shown at once.
			if (!loadedPlaylistJson)
			{
				// create the playlist locally
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.playlistId = "Audio283090/playlist_768836_703316_283090";
				expander = expander.fromResources(this, R.array.Audio283090_track_files, R.array.Audio283090_track_titles, R.array.Audio283090_track_descriptions, R.array.Audio283090_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				
				refreshList();
			}	
		}
		else
		{
			// only on a fresh start
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio283090_track_types, R.array.Audio283090_track_files);
				playlistExpandable = needRefreshAction;
			}
			
			// When the manager is expanding, the refresh spinner is requested; since the menu
			// usually does not exist yet, startRefreshAnimation only sets progressStartPending.
			if (Audio283090_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// set the volume controls to affect the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// try to add an ad to the layout
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// record current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// lastRotation starts at -1 and holds the display rotation seen at creation.
		if (display != null)
			lastRotation = display.getRotation();
		
		// set colors on views
		applyThemeColors(0xffffffff);
	}
	
	@Override
	protected void onPause()
	{
		// Saves the list scroll position and playback state so refreshList can restore the
		// position later.
		super.onPause();
		savePlaybackState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration change starting and the next pause.
		configurationChanging = false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private int lastRotation = -1;
	private boolean configurationChanging;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code for the write-settings screen started by
		// requestSettingsPermission. If the user granted it there, the stored ringtone request
		// continues to the storage permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types chosen in the context menu; pendingRequestArg
		// carries the track index saved by requestStoragePermission. Other codes go to the
		// superclass.
		switch (requestCode)
		{
		case 1:
		{
            // if request is cancelled, the result array will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case 2:
		{
            // if request is cancelled, the result array will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case 3:
		{
            // if request is cancelled, the result array will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Reset for every code, so a later result cannot reuse a stale track index.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		
		// Refreshed on each start so a changed preference takes effect without recreating the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceStarting stops a second bind request while the first is still waiting for
		// onServiceConnected; onStop clears both flags after unbinding.
		if (serviceBound == false && serviceStarting == false)
		{
			// bind to the music service
			serviceStarting = true;
			Intent bindIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			// The connection callback fills audioService; until then audioService stays null and
			// playback controls do nothing.
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register broadcast receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			// These actions are the results of the manager's LOAD, EXPAND and SAVE requests,
			// handled by PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// On a first start the service is usually not bound yet, so this disables the seek bar
		// until onServiceConnected calls it again.
		updateSeekBar();
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Each key written here must match the key read in onCreate, including the spelling of
		// "LastBad7Html".
		super.onSaveInstanceState(outState);
		
		// pass the track whose info is being loaded in the bundle
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is visible; otherwise the
		// value kept in infoScrollY is not saved.
		if (showingTrackInfo && infoDialogView != null)
		{	
			// track info dialog is visible, save its scroll position
			View scrollView = (View)infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// this is only called when there is a saved instance state
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
	{
		super.onResume();
	}
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to the activity, an expandable list is refreshed according to the manager's
		// last status: EXPANDED starts a new expand, SAVED reloads the file with the one-day age
		// limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio283090_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The list is written back only when the manager is idle, so a save never runs while the
		// manager is loading or expanding.
		if (playlistExpandable)
		{
			// only save the playlist if it isn't being loaded by Audio283090_PlaylistManager
			if (!Audio283090_PlaylistManager.isLoadingOrExpanding(this))
				savePlaylist();
		}

		// cancel(true) also interrupts the cache scan; doInBackground checks isCancelled between
		// items.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// unbind from the service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forgets cached views so they are looked up again; with seekBar null, a pending
		// progressTask stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A lookup still running must not deliver its result to a destroyed activity, so it is
		// cancelled and the pending track dropped.
		if (pendingLoader != null)
		{
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		
		pendingTrack = null;
		audioService = null;
		
		// The blink controller keeps toggling the time label until stopped.
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is forced into the toolbar with its icon when visible, and removed from
		// the menu otherwise.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The item reference is kept so the spinner can be attached later; a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        // Passes the inflater and menu to the base class overload with false as its third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the submenu entry matching the stored shuffle mode, so the radio state follows
    	// the preference each time the menu opens.
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null)
    	{
	    	SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
	    	if (shuffleMenu != null)
	    	{
				ShuffleMode shuffleMode = loadShuffleMode();
				int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
	    	}
    	}
    	
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null)
    	{
	    	SubMenu repeatMenu = repeatMenuItem.getSubMenu();
	    	if (repeatMenu != null)
	    	{
				int resid;
				RepeatMode repeatMode = loadRepeatMode();
				// Any mode other than ONE_TRACK and ALL_TRACKS falls to the "off" entry.
				switch (repeatMode)
				{
				case OFF:
				default:
					resid = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resid = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resid = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem modeItem = repeatMenu.findItem(resid);
				if (modeItem != null)
					modeItem.setChecked(true);
	    	}
    	}
		
		return super.onPrepareOptionsMenu(menu);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	int id = item.getItemId();
    	switch (id)
    	{
    	// Repeat changes need a playlist, so they are not handled while none exists and fall
    	// through to the superclass.
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    	// Shuffle changes do not need a playlist: setShuffleMode stores the preference and updates
    	// whichever playlists exist.
    	case R.id.shuffle_mode_off:
    		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(ShuffleMode.SHUFFLE, null);
    		break;
    	// Saves the scroll position before asking the manager to rebuild the list; the spinner
    	// runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    	case R.id.refresh:
    		{
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				
				handled = true;
    		}
    		break;
    	case R.id.share:
    		{
    			// Built in order of preference: the service's now-playing text plus a remote
    			// track's address, else the description of the list's current item, else the
    			// station name.
    			String shareText = "";
    			if (audioService != null && audioService.isPrepared())
    			{
    				String trackTitle = audioService.getNowPlayingText();
    				// The no-track placeholder is not shared as a title.
    				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
    					shareText = getString(R.string.listening_to, trackTitle);
    				
    				AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null && currentItem.isRemote())
    				{
    					if (shareText.length() > 0)
    						shareText += " ";
    					shareText += currentItem.uri;
    				}
    			}
    			else if (playlist != null && playlist.getCurrentIndex() != -1)
    			{
    				shareText = describeTrack(playlist.getCurrentItem());
    			}
    			
    			if (shareText.length() == 0)
    				shareText = getString(R.string.listening_to, DisplayNames.getName(this, stationNameRes));
    			
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
    		}
    		
    		handled = true;
    		break;
    		
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	// Stopping goes through the service's stop action intent, not a direct call.
    	case R.id.stop:
    		if (audioService != null)
    		{
				// request audio service to stop player
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
    		break;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands our playlist to the service first so the index in the intent refers
				// to this list; a missing playlist plays index 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service holds our list, skipping is done by the service; otherwise only
				// the highlighted item in the local list moves and the rows are redrawn.
				if (isCurrentPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes and shows a toast with the new state.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = loadRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
    
    private void requestSettingsPermission(int requestCode, int arg)
    {
		// Stored so onActivityResult can continue with the storage permission when the settings
		// screen returns with code 50.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The same listener serves both buttons, so the button is told apart by which;
					// only the positive button opens the settings screen.
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// open the system screen for modifying system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package only.
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			}
		);
	}
    
    private void requestStoragePermission(int requestCode, int arg)
    {
		// save the request params so we can retry after permission is granted
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		// check for storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showPermissionDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            		{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Passes pendingRequestCode so the result reaches the matching
								// case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio283090.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
                		
                	},
            		new DialogInterface.OnCancelListener()
            		{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
                		
                	}
                );
				
            }
            else
            {
                // ask for the permission directly
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                
                // NOTE: when the onRequestPermissionsResult method is called, the pending request parameters will be reset
            }
		}
		else
		{
			// storage permission has been granted
			switch (requestCode)
			{
			case 1:
				setRingtoneFor(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFor(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFor(arg, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	// OK and Cancel share one listener; dismissing the dialog by back or outside touch calls
    	// the cancel listener instead.
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
	
	/**
	 * Flags that control which entries the row context menu offers and whether the share action
	 * appears in the toolbar.
	 */
	private boolean shareMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuVisible = true;
	
	@Override
    public void onItemClick(int index)
    {
		// A negative index, such as RecyclerView's no-position value, is ignored.
		if (index >= 0)
		{
			playTrack(index);
			
			eventName();
			getActivityTitleForAnalytics();
		}
    }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		// The group id encodes the action and the item id carries the row position, so
		// onContextItemSelected can recover both from the chosen item.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info dialog; it is offered only when the row has an
				// item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs phone hardware; notification and alarm do not.
			if (ringtoneMenuEnabled && hasPhoneHardware())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);	
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);	
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);	
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled;
		
		// The row position comes from the item id set in onCreateItemContextMenu; -1 means the
		// item is not one of these row entries.
		int position = menuItem.getItemId();
		if (position != -1)
		{
			switch (menuItem.getGroupId())
			{
			// Groups 1 to 3 first need permission to write system settings, then storage
			// permission; requestStoragePermission or the settings flow eventually calls
			// setRingtoneFor with the group as request code.
			case 1:
				// the user wants to set the selection as ringtone
				if (ringtoneMenuEnabled)
				{
					// prompt user to approve save if necessary
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// the user wants to set the selection as notification sound
				if (notificationMenuEnabled)
				{
					// prompt user to approve save if necessary
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// the user wants to set the selection as alarm sound
				if (alarmMenuEnabled)
				{
					// prompt user to approve save if necessary
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// the user wants to share the selected item
				if (shareMenuEnabled)
				{
					// The share intent is started only when the item could be described; a missing
					// item or playlist shows an error instead.
					Intent shareIntent = null;
					String shareText;
					
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							shareText = describeTrack(selectedItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, DisplayNames.getName(this, stationNameRes));
						
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:
			{
				// the user wants to see track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						audioItem.type.isLive();
						// Setting pendingTrack before showDialog(3) matters: onPrepareDialog for
						// id 3 reads it to start the lookup.
						pendingTrack = audioItem;
						
						// show progress dialog and start load task for this track
						showDialog(3);
					}
				}
			}
			
				break;
			// Groups 11 and 12 download the item to the cache, with autoplay on and off
			// respectively. Live and non-downloadable items are skipped; with no bound cache
			// service the request is sent as a service intent instead.
			case 11:
				if (playlist != null)
				{
				// the user wants to cache an item for playing later
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true);
					}
					else
					{
						Intent cacheIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);						
						startService(cacheIntent);
					}
					
					eventName();
					getActivityTitleForAnalytics();
				}
				}
				
				break;
			case 12:
				if (playlist != null)
				{
				// the user wants to cache an item without playing it
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, false);
					}
					else
					{
						Intent cacheIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);						
						startService(cacheIntent);
					}
				}
				}
				
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				{
				// the user wants to cancel caching for this file
				AudioItem audioItem = null;
				if (playlist != null && audioCacheService != null)
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
				}
				
				break;
			case 14:
				// the user wants to play this item immediately
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current item of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null)
				{
					// check if the selected item is the one playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					// check if the selected item is the one playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Resets the stored progress of the chosen item to 0; if it is the current item in the
			// service, playback also seeks to 0. The rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					// check if the selected item is the one playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy, through the bound cache service if there is one, otherwise
			// by a service intent.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);						
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			
			// Every recognised group counts as handled even when its preconditions were not met.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
    protected boolean isToolbarEnabled() { return true; }
	
	@Override
    protected boolean isDetailActivity() { return false; }
	
	@Override
    protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the "material" parent activity can be navigated to.
		boolean reachable = navigationHelper.isReachable(this, "material");
		return reachable;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color was provided, so the controls keep their current background;
        // the text color is applied either way.
        if (color != -1) {
            toolbarColor = color;

            // music_controls is declared as LinearLayout in the XML
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            	layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }
	
	private void applyThemeColors(int textColor) {
        // White means "derive": the accent becomes the contrast color of the toolbar theme's
        // primary color. Any other value is used as the accent directly.
        if (textColor == 0xffffffff) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, themeRes);
				accentColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }
        else
            accentColor = textColor;
		
		// The tint starts as the accent and becomes the theme's inactive variant when the toolbar
		// theme resolves; with no theme, inactive icons use the accent.
		tintColor = accentColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			int primaryColor = ThemeUtils.getThemeColor(this, themeRes);
			tintColor = ThemeUtils.getInactiveColor(primaryColor, accentColor);
		}
 
        // Play, pause, prev, next and the time texts get the accent; the shuffle and repeat
        // indicators get the inactive tint until their modes switch them on.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
			text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
			text.setTextColor(accentColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
			text.setTextColor(accentColor);
    }
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// Active shuffle uses the accent color; sequential and any other mode use the inactive
			// tint.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but
			// colors it with the accent; the second setColorFilter call replaces the first.
			switch (repeatMode)
			{
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Reads both modes from preferences and redraws both indicators.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		// The local list is shuffled first. The service list is shuffled only if its order now
		// differs from ours, so when both refer to the same list it is not shuffled twice.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// shuffle the service playlist unless it already has the order of our playlist
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Stored as the enum name, which loadShuffleMode reads back with valueOf; the toast is
		// shown only for a non-empty message.
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Updates the service, the local list, the indicator and the stored preference; any of the
	 * first two may be absent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
    protected void setContentView() {
        // Gives the base activity the layout that onCreate then searches for controls and the
        // list.
        setContentView(R.layout.audio_main);
    }
	
    @Override
	protected Dialog onCreateDialog(int id)
	{
    	Dialog dialog = null;
    	
		// Dialog 2 shows track info and dialog 3 is the progress shown during a lookup; other ids
		// go to the superclass.
		switch (id) {
		
		case 2:
			// track info dialog
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the info dialog either way clears the flag so it is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			// show progress dialog here
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog; 
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the lookup and removes the dialog, so the next
					// showDialog(3) creates a fresh one and onPrepareDialog starts a new lookup.
					if (pendingLoader != null)
					{
						pendingLoader.cancel(true);
						pendingLoader = null;
						pendingTrack = null;
						
						removeDialog(3);
					}
				}
				
			});
			break;
			
		default:
            dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Refilled on every show because the dialog instance is reused between tracks.
		if (id == 2)
		{
			if (showingTrackInfo && infoDialogView != null)
			{
				// dialog is showing, refresh its contents
				TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
				// Each section is shown only when its text is non-empty; for example an empty
				// artist hides its heading, divider line and text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
					
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
					
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);	
						descriptionText.setVisibility(View.VISIBLE);
						
						// wait until the view is laid out to restore the scroll position
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting waits until the dialog is laid out, since scrolling an
							// unmeasured view has no effect.
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
							    	scrollView.scrollTo(0, infoScrollY);
							    }
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}					
			}
		}
		else if (id == 3)
		{
			// Starts the lookup for pendingTrack. Every path ends in a callback that removes
			// this dialog and opens dialog 2.
			final AudioItem playlistItem = pendingTrack;
			if (playlistItem != null)
			{
	    		// Live streams use the metadata fetch; other items use asset or remote track tags.
	    		if (playlistItem.type.isLive())
	    		{
	    			final String url = playlistItem.uri;
	    			// only query the stream metadata if the url differs from the last bad one
	    			if (isNewBadHtml(url))
	    			{
	    				// save current track for later cancellation
	    				pendingTrack = playlistItem;
	    				
		    			MetadataFetchTask.Listener callback = new Audio283090MetadataListener(this, playlistItem);
		    			
		    			// start task to load metadata
		    			MetadataFetchTask loadMetadata = new MetadataFetchTask(callback);
		    		
		    			pendingLoader = loadMetadata;
		    			loadMetadata.execute(url);
	    			}
	    			else
	    			{
	    				// An address equal to lastBadHtml skips the network fetch and shows the
	    				// dialog with empty metadata.
	    				showTrackInfo(playlistItem, StreamMetadata.empty());
	    			}
	    		}
	    		else
	    		{
					// save current track for later cancellation
					pendingTrack = playlistItem;
		    		
		    		TrackInfoListener callback = new Audio283090TrackInfoListener(this, playlistItem);
	    			
					if (playlistItem.isAsset())
					{
						// this is a track bundled in the app's assets
						AssetTrackInfoTask loadMetadata = new AssetTrackInfoTask(callback);
						pendingLoader = loadMetadata;
						
						try {
							String trackFile = playlistItem.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							// Reads playlist.folder when a playlist is present; while it is
							// still loading the asset path is used as given.
							if (audioFolder != null && !"".equals(audioFolder))
								trackFile = audioFolder + '/' + trackFile;
							AssetFileDescriptor afd = getAssets().openFd(trackFile);
							loadMetadata.execute(afd);
						}
						catch (IOException e)
						{
			    			e.printStackTrace();
			    			pendingLoader = null;
			    			pendingTrack = null;
				    		
				    		if (handler != null)
				    		{
				    			handler.post(new Audio283090BasicTrackInfoRunnable(this, playlistItem));
				    		}
						}
					}
					else
					{
						RemoteInfoTask loadMetadata = new RemoteInfoTask(callback);
						pendingLoader = loadMetadata;
		    			loadMetadata.execute(playlistItem.uri);
					}
	    		}
			}
			else
			{
				// With no pending track there is nothing to look up, so the error runnable is
				// posted to close the progress.
				if (handler != null)
				{
					handler.post(new Audio283090TrackInfoErrorRunnable(this));
				}
			}
		}
	}
    
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Cleared at once so a save during the handoff does not restart the lookup from the
		// bundle.
		pendingLoader = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			// Dialog work is posted to the activity's handler so the lookup callback does not
			// touch views directly.
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);
					
					String lineBreak = System.getProperty("line.separator");
					// The empty metadata instance is compared by identity. With metadata, the
					// title gains the stream's song title on its own line, and the status text
					// lists online state, listeners, peak, maximum and bitrate, one per line.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						// build a displayable message from the stream metadata
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						// no metadata available
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Stream lookups have no artist, album or year, so those sections are hidden;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					// The returned value is not used here.
					isNewBadHtml(item.uri);
				}
				
			});
		}
	}
	
	/**
	 * Readies the info dialog for a lookup's result, as showTrackInfo does: the finished lookup and
	 * its pending track are dropped, so a later save does not restart it, and the dialog opens
	 * scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		pendingLoader = null;
		pendingTrack = null;
		infoScrollY = 0;
	}
	
	private void loadPlaylist(long maxAge)
	{
		// start playlist manager and tell it to load the playlist
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.LOAD", null, this, Audio283090_PlaylistManager.class);
		
		// pass filename in intent extra
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283090_playlist.json");
		
		// pass max age in milliseconds
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Background scan that brings the cache records of every playlist item in line with the files
	 * and the player, returning Boolean true when any record changed so onPostExecute redraws the
	 * list. activity must be assigned before execute, since doInBackground dereferences it without
	 * a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio283090 activity;

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			// if there are any tracks
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean changed = false;
				// A record marked downloaded is cleared when caching is disabled or its file is
				// missing.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheOnAdd = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// The current track counts only when the service is playing this list;
					// otherwise an empty item is used, which matches no row.
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					
					AudioItem currentTrack;
					if (playlistPlaying)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();
						
					// update the cache state of all items in the playlist
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem currentItem = activity.playlist.getItem(i);
						if (currentItem != null)
						{
							String trackUrl = currentItem.uri;
							
							boolean itemCurrent = currentItem.matches(currentTrack);
							
							if (activity.audioCacheService.containsItem(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								
								if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(trackUrl)))
								{
									activity.audioCacheService.setItemDownloaded(trackUrl, false);
									changed = true;
								}
								
								CacheState cacheState = cacheItem.state;
								
								// With auto-download on, queued downloadable non-live items start
								// downloading without autoplay.
								if (cacheOnAdd && cacheState == CacheState.QUEUED)
								{
									// queued for downloading to cache
									if (currentItem.isDownloadable() && !currentItem.type.isLive())
									{
										activity.audioCacheService.download(currentItem.uri, false, false);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								{
									// A record left in PLAYING or STREAMING for an item that is
									// not current is set back to STOPPED.
									if (!playlistPlaying || !itemCurrent)
									{
										activity.audioCacheService.setItemStatus(trackUrl, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistPlaying && itemCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(trackUrl, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackUrl, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(trackUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem currentItem = activity.playlist.getItem(i);
						if (currentItem != null)
						{
							String trackUrl = currentItem.uri;
								
							if (activity.audioCacheService.containsItem(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(trackUrl)))
								{
									activity.audioCacheService.setItemDownloaded(trackUrl, false);
									changed = true;
								}
							}
						}
					}
				}
				
				return new Boolean(changed);
			}
			
			if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return new Boolean(false);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled scan leaves the list as it is; otherwise it is redrawn only when a
			// record changed.
			if (!isCancelled())
			{
				if (((Boolean)result) && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
	}
	
	private boolean cachedFileExists(String url)
	{
		// False for a null or empty address or an unbound cache service; otherwise checks the file
		// at the cache path the service reports.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getItemPath(url)).exists();
	}
	
	/**
	 * True when the service holds a playlist matching ours, whether or not it is actually playing.
	 */
	private boolean isCurrentPlaying()
	{
		if (audioService != null && playlist != null)
			return playlist.matches(audioService.getPlaylist());
		else
			return false;
	}
	
	/**
	 * The label is looked up once and cached; onStop does not clear this cache.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTime);
	}
	
	private void setTotalTime(String totalTime)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(totalTime);
	}
	
	/**
	 * statusText keeps the title so it survives recreation; the view is looked up again after
	 * onStop or playTrack set it to null.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	private void playTrack(int index)
	{
		// The index is set even without a service, so the row highlight moves regardless.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem pressedItem = null;
		if (adapter != null)
			pressedItem = (AudioItem)adapter.getItem(index);
		if (pressedItem != null && audioService != null)
		{
			// must set the playlist even if the user is pressing on the track that is already playing
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Clearing the cached title view makes the next updateSeekBar copy the service's
			// now-playing text into the title.
			trackTitleView = null;
			
			// If the service is not bound, the play intent is also used to bind, and
			// onServiceConnected then updates the seek bar.
			if (serviceBound == false)
			{
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	void refreshList()
	{
		if (recyclerView != null)
		{
			// create the list items
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283090));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
				
        	// restore the last scroll position
        	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        	if (preferences != null)
			{
    			// Restores the first fully visible row saved by savePlaybackState, or row 0 if
    			// none was stored.
    			int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				
				// A pending refresh plays from the start when the service is stopped, or paused on
				// a different list.
				if ((audioService.isStopped()) || 
					(audioService.isPaused() && !playlistPlaying))
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			// One toast is reused so quick taps replace the text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		// apply the loaded playlist to the audio service
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist autoPlaylist = audioService.getPlaylist();
		
			if (autoPlaylist != null)
			{
				Playlist.prepare();
				
				// A list different from the service's but matching it keeps the service's
				// position. For example, if the service is on index 3 but the loaded list has
				// another item there, the item is looked up in the loaded list, then by its
				// address, and the found index becomes current.
				if (autoPlaylist.isEqualTo(playlist) == false)
				{
					// leave the service alone if its playlist differs from the loaded one
					if (autoPlaylist.matches(loadedPlaylist) == false)
						return;
					
					// find the track the service is on in the loaded playlist
					AudioItem currentTrack;
					int currentIndex = autoPlaylist.getCurrentIndex();
					// The stored index is trusted only if the loaded list's item there is the item
					// the service is playing. Otherwise the item is searched for in the loaded
					// list, first as an item and then by file name.
					if (currentIndex == -1 || loadedPlaylist.isValidIndex(currentIndex) == false || loadedPlaylist.getItem(currentIndex).matches(audioService.getCurrentItem()) == false)
					{
						currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentTrack);
						
							if (currentIndex == -1)
							{
								// fall back to searching by file name
								currentIndex = loadedPlaylist.indexOf(currentTrack.uri);
							}
						}
						else
							currentIndex = -1;
					}
					
					if (loadedPlaylist.isValidIndex(currentIndex))
						loadedPlaylist.setCurrentIndex(currentIndex);
				}
				
				// The loaded list takes over the service's playback state, and the service then
				// adopts it.
				loadedPlaylist.playbackState = audioService.getState();
			}			
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio283090_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

	private boolean isNewBadHtml(String url)
    {
    	boolean retval = false;
        // A null address returns false; any other address differing from lastBadHtml returns true.
        if (url != null)
    	{
        	if (!url.equals(lastBadHtml))
        	{
        		retval = true;
        	}
    	}
    	
    	return retval;
    }
	
	private String typeLabel(int type)
	{
		String label;
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}
	
	private void setRingtoneFor(int trackIndex, int ringtoneType) {
		// check that there is external storage
		String storageState = Environment.getExternalStorageState();
		// The checks run in order: external storage mounted, playlist present, valid item, not a
		// live stream, and phone hardware for the ringtone type, each failing with its own toast.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				
				if (item != null)
				{
					if (item.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, folder and type travel to SetRingtoneService in the intent.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	private String describeTrack(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			trackName = item.title;
			
			// An item without a title is described by its address alone, without the details or
			// appended address.
			if (trackName == null || trackName.length() == 0)
			{
				if (item.uri != null && item.uri.length() > 0)
					trackName = item.uri;
				else
					trackName = "";
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined by ", " inside parentheses; for example title "Song", artist
				// "Artist" and album "Album" give "Song (Artist, Album)".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackName += " (";
					if (hasArtist)
					{
						trackName += artist;
						
						if (hasAlbum)
							trackName += ", " + album;
						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasAlbum)
					{
						trackName += album;
						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasYear)
						trackName += year;
					
					trackName += ")";
				}
				
				// if the file name is a url then add the url
				if (item.isRemote())
				{
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}
	
	private void updatePlayPauseButtons(boolean playingTrack)
	{
		// Pause is shown only when playing and our list is the service's list; otherwise play is
		// shown.
		boolean showpause = playingTrack && isCurrentPlaying();
		
		// swap visibility of play/pause buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showpause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showpause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		// Reads the stored enum name, defaulting to SEQUENTIAL; the playlist or service mode is
		// used only when no preferences object is returned.
		if (preferences != null)
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private RepeatMode loadRepeatMode()
	{	
		RepeatMode repeatMode = null;
		// Same as loadShuffleMode but for repeat, defaulting to OFF.
		SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}		
		
		return repeatMode;
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			
			// save the scroll position and state
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Stores the playlist's state name and current index with the scroll
						// position in the activity's preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
		{
			// the menu handler starts the animation once the refresh item exists
			progressStartPending = true;
		}
	}
	
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view restores the plain refresh icon; the pending flag is
			// cleared either way.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		progressStartPending = false;
	}
	
	private boolean canWriteSettings()
	{
		// NOTE: the app will be automatically granted this on OS versions below 6.0
		boolean approved = true;
		// Below API 23 writing system settings needs no runtime approval, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			approved = Settings.System.canWrite(this);
		return approved;
	}
	
	private boolean hasPhoneHardware()
	{
		boolean hasPhone = true;
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // A device without a TelephonyManager is treated as having a phone.
	    if (manager != null)
	    	hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    return hasPhone;		
	}
	
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar works only while the service holds our list; otherwise it is disabled.
			if (audioService != null && isCurrentPlaying())
			{
				seekBar.setEnabled(true);
				
				// check if a track is loaded
				if (audioService.isPrepared())
				{
					// Max and progress use the service's duration and position values directly,
					// and -1 from the service shows "0:00".
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTime("0:00");
					}
					
					int totalDuration = audioService.getDuration();
    				if (totalDuration != -1)
    				{
    					setTotalTime(TimeFormatter.format(totalDuration));
    				}
    				else
    				{
    					setTotalTime("0:00");
    				}
					
					// keep updating the progress while playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTask, 1000);
					}
				}
				else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                   
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                   
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
   
                    	// Only user drags seek, and only when our list is the service's;
                    	// programmatic updates pass through without seeking.
                    	if (fromTouch && audioService != null)
                    	{
                    		if (isCurrentPlaying())
                        		audioService.seekTo(progress);
                    		
                    		setCurrentTime(TimeFormatter.format(progress));
                    	}
                    }
                });

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	private void resetSeekBar()
	{
		// Reuses the cached bar if there is one; the time label is reset even without a bar.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Updates the bar and time label once a second while the service plays; it stops rescheduling
	 * when playback stops or the bar reference is cleared.
	 */
	private Runnable progressTask = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
	
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTask, 1000);
					}
				}
			}
		}
		
	};

	/**
	 * Current visibility phase of the blinking time label.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity on the main thread; lookup results and dialog updates are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	// cause the timecurrent label to blink
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// Flips the phase so the label alternates between visible and invisible on each
				// tick.
				blinkOn = blinkOn ? false : true;
			}
		}
		
	});
	
	private void startBlinking()
	{
		if (blinkTask != null)
			blinkTask.start();
	}
	
	private void stopBlinking()
	{
		// Stopping also forces the label visible so it is not left hidden mid-blink.
		if (blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void expandPlaylist()
	{		
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283090_PlaylistManager.class);
		
		// The manager receives an empty shell list carrying the id, modes and class name through
		// its static current playlist; the tracks come from the resource arrays named in the
		// extras.
		PlaylistExpander expander = new PlaylistExpander(this);
		
		expander.playlistId = "Audio283090/playlist_768836_703316_283090";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		
		Audio283090_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283090_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283090_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283090_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283090_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283090_playlist.json");
		// The manager saves the list itself after expanding, so the PLAYLIST_EXPANDED handler does
		// not save it.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// make the refresh menu item, if there is one, animate until it is finished
		startRefreshAnimation();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// only hand the playlist to the service if it has none or the same one
				boolean replaced = true;
				// Decided before the playlist field is replaced: the new list goes to the service
				// when it has no list or one matching our old list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					replaced = false;
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist = Audio283090_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// copy over repeat mode and shuffle mode and use as our playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					
					refreshList();					
					
					updateIndicators();
					
					// A loaded list is saved back through the manager; the expanded one is saved
					// by the manager itself.
					savePlaylist();
					
					if (replaced)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null)
					{
						if (isCurrentPlaying())
						{
							// A service paused on our list makes the time label blink.
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// the playlist could not be loaded, rebuild it
				expandPlaylist();				
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// only hand the playlist to the service if it has none or the same one
            	boolean replaced = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					replaced = false;
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist = Audio283090_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					
					refreshList();
					
					updateIndicators();
					
					if (replaced)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}					
				}
				
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();				
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do here
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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
	
	private void savePlaylist()
	{
		// save the playlist using the default file name
		Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283090.PlaylistManager.action.SAVE", null, this, Audio283090_PlaylistManager.class);
		serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283090_playlist.json");		
		
		// The static current playlist is set before the service starts, because the manager saves
		// whatever it holds.
		Audio283090_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}
	
	// state of the binding to the audio service
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference from which the service instance is taken.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			// A service already paused when we connect starts the blinking time label.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			
			if (playlist != null && audioService != null)
			{
				Playlist autoPlaylist = audioService.getPlaylist();
				
				// A service already holding a matching non-empty list keeps it, and this activity
				// adopts that instance so both share position and order; a service with no list
				// receives ours.
				if (autoPlaylist != null && autoPlaylist.size() != 0)
				{
					if (playlist.matches(autoPlaylist))
					{
						// use the service's playlist as ours
						playlist = autoPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(autoPlaylist);
					}
				}
				else
				{
					// the service has no playlist yet, give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			
			// Redraws shuffle and repeat indicators from the stored preferences once the service
			// is known.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Once connected, the cache service switches to this activity's cache file.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			audioCacheService.switchCache("Audio283090_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			
			// Losing the cache service drops the pending cache session.
			pendingTask = null;
		}
	};
	
	private boolean cacheBound;
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// All service broadcasts are ignored unless the service holds our list.
			if (isCurrentPlaying())
			{
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

					// The state extra must be an AudioService.PlaybackState constant name.
					switch (AudioService.PlaybackState.valueOf(state))
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
							
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						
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
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seek = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no-track string; while stopped, a real title is
					// replaced by an empty one.
					String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title; a missing message leaves it unchanged.
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null) 
						setTrackTitle(message);
				}
			}
		}
	}
	

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
