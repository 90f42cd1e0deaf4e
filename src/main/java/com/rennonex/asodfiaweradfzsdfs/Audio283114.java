/*
 * Shows one audio playlist in a RecyclerView with a bottom control bar and seek bar, and drives
 * playback by binding to AudioService and sending it intents. The playlist is built at once from
 * resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio283114_PlaylistManager, whose broadcasts replace the playlist field. onStart binds the
 * service and registers the receivers, and onStop undoes both, so service updates reach the screen
 * only between those two calls. Shuffle and repeat modes live in a named preferences file and are
 * read again on each use. Per-track context menu entries open a track-info dialog, share a track,
 * or send it to SetRingtoneService after permission checks.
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

/**
 * Passed three times to the PlaylistAdapter constructor in refreshPlaylistAdapter. It implements
 * the adapter's item-click and context-menu listener interfaces, whose callbacks receive playlist
 * indexes; the activity turns those indexes into service intents or menu entries.
 */
public class Audio283114 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------

    private static final String MODULE_NAME = "Audio";

    /**
     * Holds the shuffle and repeat modes. List position, playback state and track index go to
     * getPreferences instead.
     */
    private static final String PREFERENCES_NAME = "com.rennonex.asodfiaweradfzsdfs" + ".AudioActivity";
    /**
     * Written to the activity's own getPreferences file by savePlaybackPosition. The playback
     * state is stored as an enum name and the track index as the playlist's current index, both
     * taken from the playlist field and only when it is non-null.
     */
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * The first fully visible row, written by savePlaybackPosition. refreshPlaylistAdapter reads
     * it back with a default of 0 and scrolls the list there.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Both mode keys store enum names that are read back through valueOf. A stored value must
     * still name a constant of Playlist.ShuffleMode or Playlist.RepeatMode; an unknown name makes
     * valueOf throw IllegalArgumentException in loadShuffleMode or loadRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Saved instance state
    private static final String SAVED_IS_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. The key named
     * SAVED_IS_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable rather than a flag.
     * Its presence after a restore means a track-info fetch was under way.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastBadHtml, the URL that isDifferentFromLastHtml compares live items against, so the
     * decision to skip a fetch survives recreation.
     */
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track-info dialog, saved only while that dialog is open. onCreate
     * restores it with a default of 0, which is the top of the dialog.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These three flags restore the action bar state: a spinner requested before the menu existed,
     * whether the refresh item is kept, and whether the playlist comes from
     * Audio283114_PlaylistManager.
     */
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    // Playlist identification
    private static final String PLAYLIST_ID = "Audio283114/playlist_768836_703316_283114";
    /**
     * File name handed to Audio283114_PlaylistManager by loadPlaylist, savePlaylistToFile and
     * expandPlaylist, so all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio283114_playlist.json";
    /**
     * Row layout passed to each PlaylistAdapter this activity creates.
     */
    private static final int LAYOUT_RES_ID = R.layout.audio_list_row_audio283114;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Any other id goes to the base class in onCreateDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request types
    private static final int REQUEST_PERMISSION_SET_RINGTONE        = 1;
    /**
     * These codes are stored in pendingRequestType and passed as the requestCode of
     * requestPermissions. onRequestPermissionsResult maps the answer back to a RingtoneManager
     * sound type; other codes go to the base class.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION    = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM           = 3;

    /**
     * Request code of the system write-settings screen started in requestWriteSettingsPermission.
     * onActivityResult resumes the pending save when it sees this code.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;

    // Context menu identifiers
    private static final int CONTEXT_MENU_RINGTONE                  = 1;
    /**
     * Context menu group ids. onCreateItemContextMenu adds entries in these groups plus the
     * literal groups 4 (share) and 6 (track info), and onContextItemSelected switches on the group
     * to pick the action.
     */
    private static final int CONTEXT_MENU_NOTIFICATION              = 2;
    private static final int CONTEXT_MENU_ALARM                     = 3;

    //----------------------------------------------------------------------------------------------
    // Checks whether the parent activity is reachable
    //----------------------------------------------------------------------------------------------
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------

    // Track status text
    private String statusText;
    /**
     * Vibrant swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * The activity's playlist, null until it is built in onCreate or delivered by the playlist
     * manager. onServiceConnected can swap it for the service's own instance when the two match,
     * and the manager broadcasts replace it outright.
     */
    private Playlist playlist;					    // current playlist

    /**
     * Non-null only after cacheConnection connects. While it is null, the download and delete menu
     * actions send intents to AudioCacheService instead, and the cancel action does nothing.
     */
    private AudioCacheService cacheService;         // audio cache service
    private boolean cacheServiceBound;		        // true if bound to cache service
    private CacheSession cacheLoader;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy.
     * onServiceDisconnected keeps it, so a non-null value does not prove the binding is live.
     */
    private AudioService audioService;			    // service which plays the audio
    private boolean serviceBound = false;	        // flag to indicate that we are bound
    /**
     * Set before bindService, so a second onStart does not bind again while the first connection
     * is still pending. onStop clears both flags after it unbinds.
     */
    private boolean serviceBindRequested = false;   // we are binding
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedForConfigChange;	    // true if we were retained for a config change
    /**
     * Looked up again by updateSeekBar and set to null in onStop, which stops progressUpdater from
     * posting itself again.
     */
    private SeekBar seekBar;					    // seekbar at the bottom
    /**
     * Looked up lazily by setCurrentTimeText. The blinker and the Paused and Preparing handling
     * toggle its visibility.
     */
    private TextView currentTimeView;			    // current time in seekbar
    private TextView totalTimeView;				    // total time in seekbar
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null to force a fresh
     * lookup, and updateSeekBar only fills the title while it is null.
     */
    private TextView trackTitleView;			    // currently playing track title
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate replaces it with DisplayNames.getDefaultId, and the share actions
     * use its display name when no track text is available.
     */
    int sourceId = -1;                              // ID of the audio source

    // A task to cleanup items that are already downloaded

    private Audio283114.CacheCleanupTask cacheCleanupTask;

    private static boolean isFirstLaunch = true;

    /**
     * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
     * which unregisters it and clears the field. The null check in onStart prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;  // receives messages from the service
    private SetRingtoneReceiver setRingtoneReceiver;    // receives messages from SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver; // receives messages from PlaylistManager

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new message is set on the same
     * Toast instead of creating another one.
     */
    private Toast toast = null;

    // Action bar stuff
    private boolean needRefreshAction;                          // true if we have a refresh action
    /**
     * Set when showRefreshSpinner runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once refreshMenuItem is found. The flag is saved across recreation.
     */
    private boolean progressPending;                            // true if we want to show progress spinner
    /**
     * Null before the menu is created or when the refresh action was removed. showRefreshSpinner
     * and hideRefreshSpinner only touch the action view while it is set.
     */
    private MenuItem refreshMenuItem;                           // refresh menu item
    protected RecyclerView recyclerView;                        // list view
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection, or an adapter refresh with a bound service, starts
     * track 0 and clears it. onCreate resets it on each creation.
     */
    private boolean refreshPending;                             // refresh pending, fire off when we get a service connection

    // Playlist expansion
    private boolean playlistExpandable;

    // current things pending
    boolean showingTrackInfo;						            // true if we're showing track info metadata
    /**
     * Scroll position of the track-info ScrollView. It is captured in onSaveInstanceState, applied
     * by a posted scroll in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and restored from the bundle.
     * onPrepareDialog hides any section whose string is null or empty, and shows a fallback text
     * for an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), which reads it in onPrepareDialog. Completion,
     * onDestroy and a cancel while a task runs clear it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;		                        // task for getting track info
    /**
     * URL compared by isDifferentFromLastHtml. Because it is volatile, a write from any thread is
     * seen by the main thread, which reads it in onPrepareDialog.
     */
    volatile String lastBadHtml;	                            // last invalid HTML

    // Other instance variables
    private int pendingRequestType = -1;                        // type of a pending external storage request
    /**
     * Paired with pendingRequestType, with -1 meaning nothing is pending. Both are set before any
     * permission dialog or request, and reset to -1 after a result, a refusal, a cancel or a
     * finished save.
     */
    private int pendingItemIndex = -1;                          // index of pending item (permissions)





    //----------------------------------------------------------------------------------------------
    // This function is called when the user clicks on one of the list items.
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. playTrack moves the playlist's current index and sends the
        // service a play intent for that index.
        if (index >= 0)
        {
            playTrack(index);

            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }





    //----------------------------------------------------------------------------------------------
    // Called when a context menu is about to pop up
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Nothing is added for an invalid index or a missing playlist. The group id of each entry
        // picks the action later in onContextItemSelected.
        if (playlist                != null &&
            playlist.isValidIndex(itemIndex)    )
        {
            AudioItem item = playlist.getItem(itemIndex);

            // A valid index can still yield a null item. Then the header is generic and the
            // track-info entry is skipped, but the sound and share entries are still added. The
            // ringtone entry also needs a phone radio, matching the check setTrackAsSound makes.
            if (item != null)
            {
                // Group 6 is handled in onContextItemSelected, which stores the item and opens the
                // getting-track-info dialog.
                menu.setHeaderTitle(item.title);

                // Track info

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Set ringtone

            if (ringtoneMenuEnabled && hasCellularNetwork())
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);

            // Set notification sound

            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);

            // Set alarm sound

            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            // Share

            if (shareMenuEnabled)
            {
                // Group 4 is handled in onContextItemSelected, which shares the text
                // buildNowPlayingText builds for this item.
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Perform activity-specific creation tasks
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(Audio283114.ACTIVITY_TITLE_RES_ID);

        // Set up custom layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The control bar is inflated into the music_controls stub. With View.NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking one
        // from the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons are looked up only to attach the listener. All six route
        // to onClick, which dispatches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter contents do not change its own size, so item insert,
        // remove and change notifications need not measure the RecyclerView again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = DisplayNames.getDefaultId(this);

        // True when the saved state had a pending fetch or an open info dialog. It decides the age
        // limit passed to loadPlaylist below.
        boolean isGettingTrackInfo;

        // Restore state if saved instance
        if (savedInstanceState != null)
        {
            // Managed dialogs are restored after onCreate returns, so these fields must be set
            // here for onPrepareDialog to refill the info dialog or restart the fetch.
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_IS_GETTING_TRACK_INFO);
            isGettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            // Only a saved text replaces the title; a fresh start leaves the title view as the
            // layout defines it.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            isGettingTrackInfo = false;
        }

        refreshPending = false;

        // If we're not loading in a new playlist
        if (! Audio283114_PlaylistManager.isLoading(this))
        {
            // See if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283114_track_types, R.array.Audio283114_track_files);

            // For an expandable playlist the last saved one is requested from the manager, and it
            // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. 0L replaces the
            // one-day limit when showingTrackInfo or isGettingTrackInfo is true; for example a
            // rotation while the info dialog is open passes 0L.
            if (playlistExpandable)
            {
                // We have a refresh action

                needRefreshAction = true;

                // Load the last used playlist (at most one day old unless track info is pending)
                loadPlaylist( ! showingTrackInfo && ! isGettingTrackInfo
                        ? 86400000L
                        : 0L);
            }
            else
            {
                // Create the playlist from static resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The expander returned by fromResources replaces the local one, and the source,
                // modes and class name below are set on that returned object before build.
                expander.playlistId = Audio283114.PLAYLIST_ID;

                expander = expander.fromResources(this,
                        R.array.Audio283114_track_files,
                        R.array.Audio283114_track_titles,
                        R.array.Audio283114_track_descriptions,
                        R.array.Audio283114_track_types);

                // Set some additional stuff

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the preferences file, so a playlist rebuilt from resources
                // keeps the user's last shuffle and repeat choice.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();

                // Build and set the playlist in the adapter

                playlist = expander.build();

                // Creates the adapter on first use, or swaps the playlist into the existing one,
                // then scrolls to the saved list index.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // We have a refresh action

            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio283114_track_types, R.array.Audio283114_track_files);

            // While the manager is already loading, the playlist comes later through
            // PlaylistManagerReceiver once onStart registers it. A fresh start computes the
            // expandable flags here; a recreation keeps the ones restored from the bundle. A
            // running expansion gets the spinner, deferred through progressPending while the menu
            // does not exist.
            if (Audio283114_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show banner ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Stores the display rotation in lastRotation; with no display the field keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take the accent color from the toolbar_theme attribute
        // instead of from a swatch.
        applyToolbarTheme(-1);
    }





    //----------------------------------------------------------------------------------------------
    // Create the track info dialogs
    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown and onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both closing paths clear showingTrackInfo, so onSaveInstanceState no
                            // longer records the dialog as open and a recreation does not show it
                            // again.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress shown while pendingTrackInfoItem is fetched. onPrepareDialog
            // starts the fetch each time this dialog is shown.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling interrupts the task and removes the dialog, so the next
                        // showDialog builds a fresh one and starts a new fetch. When no task is
                        // running the dialog just closes and the pending item stays set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:

                // Call up the chain

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }





    //----------------------------------------------------------------------------------------------
    // Creates the options menu
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Action bar

        if (sharingMenuEnabled)
        {
            // The share action is pinned to the bar with its icon when sharingMenuEnabled is set;
            // otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Hide share menu

            menu.removeItem(R.id.share);
        }

        // Refresh action

        if (needRefreshAction)
        {
            // We have a refresh action

            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before this menu existed is shown now that refreshMenuItem is
            // known.
            if (progressPending)
                showRefreshSpinner();
        }
        else
        {
            // No refresh action

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }





    //----------------------------------------------------------------------------------------------
    // Perform any final cleanup before an activity is destroyed
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The info task is cancelled with interruption and the service reference dropped, so later
        // code that checks audioService treats the activity as unbound.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        // Stops the blinking of the current time text.
        if (blinker != null)
        {
            blinker.stop();
        }
    }





    //----------------------------------------------------------------------------------------------
    // Respond to an options menu item selection
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave this false, such as the shuffle entries or a repeat change without a
        // playlist, also pass the item to the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track message.
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;





            case R.id.refresh:
                handled = true;

                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it when the expanded playlist arrives. expandPlaylist then shows the spinner.
                savePlaybackPosition();
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;





            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;





            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;





            // Repeat changes need a playlist; without one nothing changes and the base class gets
            // the item.
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;





            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;





            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;





            case R.id.stop:

                handled = true;

                if (audioService != null)
                {
                    // Built from the service's own stop action and class, so the intent reaches
                    // the running service. Without a bound service this entry does nothing.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;





            case R.id.share:

                handled = true;
                // With a prepared service, listening_to wraps the now-playing text and a remote
                // item's URI is appended after a space. Otherwise the playlist's current item goes
                // through buildNowPlayingText. If text is still empty, the source's display name
                // is used.
                String text = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder counts as no text, so it is never shared as a
                    // title.
                    if (nowPlaying               != null &&
                        nowPlaying.length()     > 0    &&
                        ! nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += item2.uri;
                    }
                }
                else if (playlist                   != null &&
                            playlist.getCurrentIndex() != -1  )
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text here means the service branch found nothing to share, or there was
                // neither a prepared service nor a current playlist item.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, DisplayNames.getName(this, sourceId));

                // Send an intent to share
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
        }

        if (! handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }



    @Override
    protected void onPause()
    {
        // Runs on every pause, writing the list position and playlist state to the activity's
        // preferences.
        super.onPause();

        // Save the playback position

        savePlaybackPosition();
        // Cleared here so the flag only covers the window between a retained configuration change
        // and the next pause.
        retainedForConfigChange = false;
    }




    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Track info

        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while showingTrackInfo is set. Each section's heading,
            // divider line and text are shown or hidden together, depending on whether its string
            // is non-empty.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView trackInfoText;

                    // Title
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoText != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead of
                        // hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackInfoText.setText(trackInfoTitle);
                        else
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // SHOUTcast data
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView catTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    // Holds the multi-line stream status built by setTrackInfo, which is empty for
                    // items without stream metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);

                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);

                        if (catTextView != null)
                        {
                            catTextView.setText(trackInfoShoutcast);
                            catTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);

                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);

                        if (catTextView != null)
                            catTextView.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the ScrollView has not been laid out
                            // while the dialog is prepared; scrolling now would be clamped to 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Getting track info

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // showDialog calls onPrepareDialog every time, so each request starts a new fetch for
            // pendingTrackInfoItem. Managed dialogs are shown again after recreation, which is why
            // onSaveInstanceState keeps the pending item: the fetch restarts here with the
            // restored item. A null item posts Audio283114TrackInfoErrorRunnable.
            AudioItem item = pendingTrackInfoItem;

            // A null item, such as after a restore without a pending item, posts the error
            // runnable instead of fetching.
            if (item != null)
            {
                // Don't download again if this item has the same URL as the last HTML returned
                if (item.type.isLive())
                {
                    // A live item whose URI equals lastBadHtml is not fetched again. It is shown
                    // at once with StreamMetadata.empty(), which setTrackInfo treats as no
                    // metadata, so only the title and description appear.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        // Keeping the task in trackInfoTask lets the progress dialog's cancel
                        // listener and onDestroy stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                    else
                        // Same as last HTML
                        showTrackInfoDialog(item, StreamMetadata.empty());
                }
                else
                {
                    pendingTrackInfoItem = item;

                    Audio283114TrackInfoCallback callback = new Audio283114TrackInfoCallback(this, item);

                    // Assets are opened from the app package. A non-empty playlist folder is
                    // prefixed; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null &&
                               ! "".equals(folder))
                            {
                                url = folder + "/" + url;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            assetTask.execute(this.getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are dropped and
                            // TrackInfoRunnable is posted to the main handler with the item, so it
                            // runs after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new TrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Other non-live items are looked up from their URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                    handler.post(new Audio283114TrackInfoErrorRunnable(this));
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Prepare an options menu before it is displayed
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        // Submenu check marks are refreshed from the preferences each time the menu opens, so
        // changes made with the indicator buttons show up here too.
        if (item != null)
        {
            SubMenu menu2 = item.getSubMenu();

            if (menu2 != null)
            {
                // Mark the shuffle mode for the current playlist
                int id =
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = menu2.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        // Repeat

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu menu2 = item.getSubMenu();

            if (menu2 != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // A mode not listed falls back to the "off" entry.
                int id =
                        repeatMode == Playlist.RepeatMode.OFF          ? R.id.repeat_mode_off    :
                        repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                        repeatMode == Playlist.RepeatMode.ALL_TRACKS   ? R.id.repeat_mode_all    :
                        R.id.repeat_mode_off;

                item = menu2.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }





    //----------------------------------------------------------------------------------------------
    // Handle permission results
    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied. On a grant the save resumes with pendingItemIndex; the request codes
                // here are the values pendingRequestType holds.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }


            case REQUEST_PERMISSION_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }


            case REQUEST_PERMISSION_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // All paths reset the pending info

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }





    //----------------------------------------------------------------------------------------------
    // Reload or expand the playlist when the activity is restarted
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An EXPANDED status expands again,
        // SAVED reloads the saved file with the one-day limit, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable)
        {
            // Refresh the playlist

            AdManager.refresh();

            PlaylistStatus expanderStatus = Audio283114_PlaylistManager.getStatus(this);

            if (expanderStatus == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist

                expandPlaylist();
            }
            else if (expanderStatus == PlaylistStatus.SAVED)
            {
                // Re-load the playlist

                loadPlaylist(86400000L);
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Restore the instance state
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }





    //----------------------------------------------------------------------------------------------
    // Resume the activity
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
    }





    //----------------------------------------------------------------------------------------------
    // Remember that the activity is being retained for a configuration change
    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming recreation as a configuration change; the flag holds until onPause.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }





    //----------------------------------------------------------------------------------------------
    // Respond to a button click
    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Without a bound service the play button does nothing. The activity's playlist is
                // handed over with startIndex reset, and the play intent carries the playlist's
                // current index, or 0 when there is no playlist, plus player type 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local playlist's current index moves and the list is redrawn;
                // no audio starts.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    // Notify the current view to change the currently playing item.

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                // Same split as for previous: the service advances, or the local playlist advances
                // with a MANUAL reason and the list is redrawn.
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the current view to change the currently playing item.

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and shows the matching toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a
                // press while ONE_TRACK is stored sets ALL_TRACKS and shows the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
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
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // This function gets called when an item in the context menu is selected.
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean selected = true;
        // The item id is the playlist index set in onCreateItemContextMenu. An id of -1, or an unknown
        // group, goes to the base class.
        int itemIndex = item.getItemId();

        if (itemIndex != -1)
        {
            // The group id selects the action. The ringtone, alarm and notification groups use the
            // named constants; the rest use literal numbers.
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case CONTEXT_MENU_RINGTONE:

                    if (ringtoneMenuEnabled)
                    {
                        // With write-settings access the storage permission check runs now.
                        // Otherwise the system settings screen is requested first, and
                        // onActivityResult resumes with the stored type and index.
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
                        }
                    }

                    break;


                case CONTEXT_MENU_ALARM:

                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_PERMISSION_SET_ALARM, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, itemIndex);
                        }
                    }

                    break;


                case CONTEXT_MENU_NOTIFICATION:

                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, itemIndex);
                        }
                    }

                    break;


                case 4:

                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(itemIndex);

                            if (item2 != null)
                            {
                                // Shares the same kind of text as the action bar share, falling
                                // back to the source's display name. A missing item or playlist
                                // shows a toast and no intent is started.
                                String text = buildNowPlayingText(item2);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DisplayNames.getName(this, sourceId));

                                // Share
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;




                case 6:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemIndex);

                        if (item2 != null)
                        {
                            item2.type.isLive();

                            // The item must be stored before showDialog, because showDialog calls
                            // onPrepareDialog at once and that method reads pendingTrackInfoItem
                            // to start the fetch.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;





                case 11:    // Download with autoplay

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemIndex);

                        // Only downloadable, non-live items are downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent with FROM_URI and
                        // AUTOPLAY extras starts AudioCacheService. Groups 11 and 12 differ only
                        // in the autoplay flag, which is the third argument of download.
                        if (item2 != null                 &&
                            item2.isDownloadable()               &&
                            ! item2.type.isLive())
                        {
                            if (cacheService != null)

                                cacheService.download(item2.uri, false, true);

                            else
                            {
                                Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            // Analytics

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;






                case 12:    // Download without autoplay

                    if (playlist != null)
                    {
                        AudioItem item3 = playlist.getItem(itemIndex);

                        if (item3 != null                 &&
                            item3.isDownloadable()               &&
                            ! item3.type.isLive())
                        {
                            if (cacheService != null)

                                cacheService.download(item3.uri, false, false);

                            else
                            {
                                Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item3.uri);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;





                case 13:    // Cancel download

                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist  != null &&
                        cacheService != null)
                    {
                        AudioItem item4 = playlist.getItem(itemIndex);

                        if (item4 != null)
                           cacheService.cancelDownload(item4.uri);
                    }

                    break;





                case 14:	// Autoplay

                    // Groups 14 and 15 both call playTrack with the same index.
                    playTrack(itemIndex);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;





                case 15:	// Autoplay from last position

                    playTrack(itemIndex);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;





                case 16:    // Pause

                    if (audioService != null &&
                        playlist  != null)
                    {
                        // Pause and stop act only when the service's playlist matches this one and
                        // the index is valid. startIndex is reset and autoplay switched off before
                        // the intent is sent.
                        boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                        if (isPlaylist         &&
                            playlist.isValidIndex(itemIndex))
                        {
                            // Set the next index to the same one and don't autoplay it

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;





                case 17:    // Stop

                    if (audioService != null &&
                        playlist  != null)
                    {
                        boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                        if (isPlaylist         &&
                            playlist.isValidIndex(itemIndex))
                        {
                            // Set the next index to the same one and don't autoplay it

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;





                case 18:    // Restart

                    if (audioService != null &&
                        playlist  != null)
                    {
                        boolean doBroadcast = false;

                        // With this playlist playing and a valid index, the service seeks to 0 and
                        // the cached progress is zeroed. Otherwise only the cached progress is
                        // reset, which needs a cache service. The list is redrawn when either
                        // happened.
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(itemIndex))
                        {
                            // Set the next index to the same one and don't autoplay it

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)

                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                            doBroadcast = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            doBroadcast = true;
                        }

                        if (doBroadcast)
                        {
                            // Notify the current view to change the currently playing item.

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;





                case 19:    // Delete file

                    if (playlist != null)
                    {
                        AudioItem item5 = playlist.getItem(itemIndex);

                        if (item5 != null)
                        {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent with the item's URI is sent to AudioCacheService.
                            if (cacheService != null)
                                cacheService.deleteItem(item5.uri);

                            else
                            {
                                Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item5.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;





                default:
                    // An unknown group returns the base class result directly.
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }





    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }





    @Override
    protected void onUserLeaveHint()
    {
    }





    //----------------------------------------------------------------------------------------------
    // Save state for an activity
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Track state
        if (pendingTrackInfoItem != null)
        { savedInstanceState.putParcelable(SAVED_IS_GETTING_TRACK_INFO, pendingTrackInfoItem); }
        // Stored even when null; onCreate then reads it back as null.
        savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // Track info
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog only while it is open. Otherwise no
            // offset is saved and it restores as 0.
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save some UI stuff
        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }





    //----------------------------------------------------------------------------------------------
    // Bind to the audio service and register the receivers
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a player type changed elsewhere applies when the activity
        // returns.
        podcastMode = PodcastPreferences.getPlayerType(this);

        // If we haven't bound the service yet, do so now
        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;

            // The START action with player type 0 is the intent bound to. BIND_AUTO_CREATE creates
            // the service when it is not running, and the connection answers in
            // playerConnection.onServiceConnected.
            Intent playIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receiver which receives messages from the Audio
        if (audioServiceReceiver == null)
        {
            // Set up the intent filter for the Audio

            final IntentFilter filter = new IntentFilter();
            // Playback broadcasts handled by AudioServiceReceiver, which acts on them only while
            // the service plays this playlist.
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            // A filter with the DEFAULT category still matches broadcasts that carry no category,
            // and also accepts ones that carry DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver

            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Create the receiver which receives messages from the SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            // Set up the intent filter for the set ringtone receiver

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Create the receiver which receives messages from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            // Set up the intent filter for the PlaylistManager

            final IntentFilter filter = new IntentFilter();
            // Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded,
            // saved, expanded and error.
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Set up the seek bar and time indication
        updateSeekBar();
    }





    //----------------------------------------------------------------------------------------------
    // Perform final activity cleanup
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist to a file

        if (playlistExpandable &&
            ! Audio283114_PlaylistManager.isSavingOrExpanding(this))
        {
            // An expandable playlist is saved on every stop unless the manager is already saving
            // or expanding.
            savePlaylistToFile();
        }

        // Stop the cache cleanup task
        if (cacheCleanupTask != null)
        {
            // Cancelling lets the cleanup loop stop at its next isCancelled check, and onCancelled
            // runs instead of onPostExecute, so the list is not redrawn.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind from the Audio service
        if (serviceBound)
        {
            // Unbinds only after a connection arrived. Both flags are cleared so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the receivers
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

        // Release widget references
        trackTitleView = null;
        // Clearing seekBar stops progressUpdater, which reposts itself only while seekBar is set.
        // trackTitleView is looked up again on the next title change.
        seekBar = null;

        // Hide the refresh spinner
        hideRefreshSpinner();
    }





    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
    {
        // -1 means there is no vibrant color, so only the theme is reapplied.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            // Set the bottom toolbar color
            LinearLayout contentContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (contentContainer != null)
                contentContainer.setBackgroundColor(toolbarColor);
        }

        // Set the theme

        applyToolbarTheme(accentColor);
    }





    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }





    //----------------------------------------------------------------------------------------------
    // Return the activity title to be used for analytics
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(ACTIVITY_TITLE_RES_ID);
    }





    //----------------------------------------------------------------------------------------------
    // Return the activity type to be used for analytics
    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }





    //----------------------------------------------------------------------------------------------
    // Return true if we want the window container to have a custom window color
    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }





    //----------------------------------------------------------------------------------------------
    // Parent checker stuff
    //----------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The write-settings screen reports nothing useful in resultCode, so access is checked
        // again with canWriteSettings. On access the stored save resumes; without it the pending
        // pair is cleared. The base class runs afterwards in every case.
        if  (requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION)
        {
            // If it was granted, process the pending info

            if (canWriteSettings())
            {
                if (pendingRequestType != -1 &&
                    pendingItemIndex != -1)
                {
                    startSaveWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }





    //----------------------------------------------------------------------------------------------
    // Member functions
    //----------------------------------------------------------------------------------------------

    private static String getAnalyticsEventName()
    {
        // Lowercases the module name and adds a suffix, giving "audio_event".
        return MODULE_NAME.toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // Set the track title in the status bar.
    //----------------------------------------------------------------------------------------------
    private void setTrackTitle(String text)
    {
        // statusText is set before the view lookup, so the text is saved in the instance state
        // even when the view is missing.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        // Set the text
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }





    //----------------------------------------------------------------------------------------------
    // Set the current time text in the seek bar
    //----------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String text)
    {
        // Looked up on first use; a missing view leaves the text unset.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }





    //----------------------------------------------------------------------------------------------
    // Set the total time text in the seek bar
    //----------------------------------------------------------------------------------------------
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }





    //----------------------------------------------------------------------------------------------
    // Show the pause button while playing the current playlist, otherwise the play button
    //----------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this activity's playlist; for example playing a different
        // playlist shows the play button. Exactly one of the two buttons is visible afterwards
        // when both exist.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }





    //----------------------------------------------------------------------------------------------
    // Update the seek bar whenever the current track changes.
    //----------------------------------------------------------------------------------------------
    private void updateSeekBar()
    {
        // Set up the seek bar and time indication
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // With no seek bar in the layout nothing is updated.
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and keeps its last progress.
            if (audioService                        != null &&
                isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Before the player is prepared only the progress is zeroed. When prepared and
                // playing, progressUpdater is posted after 1000 ms and keeps reposting itself
                // while playback continues.
                if (audioService.isPrepared())
                {
                    // Set the maximum and position
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set the current track text if none
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the current time
                    int position = audioService.getPosition();

                    // A position of -1 shows the bar at 0 and the text "0:00".
                    if (position != -1)
                    {
                        // Set the progress
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Set the progress
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    duration = audioService.getDuration();

                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // If playing, start updating the seek bar
                    if (audioService.isPlaying())
                    {
                        // Callback to update it in 1 sec

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only user drags seek, and only while this playlist is the
                // one playing; the current time text follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    //--------------------------------------------------------------------------------
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser                != false &&
                            audioService                 != null)
                        {

                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }




                    //----------------------------------------------------------------------------
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)  {}
                });

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Receiver that receives results back from the Audio when the activity is in the foreground
    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // updates for another playlist leave this screen alone. Delivery is on the main
            // thread, as the receiver is registered without a handler.
            if ((isPlayingPlaylist()))
            {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing shows the now-playing title, the pause button and a reset
                        // time, and stops any pause blinking with the time text left visible.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;


                        // Stopped resets the bar and time and clears a non-null title unless it
                        // shows the no_track text; for example "Song A" becomes an empty title.
                        case Stopped:

                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;


                        // Playing runs updateSeekBar, which restarts the one-second progress
                        // updates.
                        case Playing:

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;


                        // Paused starts the blinking of the current time text.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();

                            break;
                    }

                    // The list is redrawn after every state change so its rows are bound again.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Set the progress

                    if (seekBar != null)
                    {
                        // Positions arrive as the SEEK_POSITION extra, defaulting to 0.
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String status = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no_track string. A real text is blanked
                    // when the service is stopped and the title is not already no_track; for
                    // example a stopped service with title "Song A" receiving "Song B" shows an
                    // empty title.
                    if (status != null && status.length() != 0)
                    {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                    else
                        status = getString(R.string.no_track);

                    // Update the track title

                    setTrackTitle(status);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
                {
                    // An error without a message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");

                    // Update the track title
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True with no service, or when the service holds a different playlist; false when
                // its playlist matches or is null. Because a null service gives true, the
                // !playingOldPlaylist branch below can call audioService without a null check.
                boolean playingOldPlaylist = (
                        audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist));

                // The modes are read from preferences before the manager's playlist is taken, then
                // stamped on it, so the stored choice wins over what the loaded file holds.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist localPlaylist = Audio283114_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist
                    setPlaylist(playlist);

                    // Refresh the playlist adapter view and indicators
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist to a file
                    savePlaylistToFile();

                    // When the service was on this playlist or had none, it now holds the newly
                    // loaded instance with startIndex reset.
                    if (! playingOldPlaylist)
                    {
                        // Reset the current next index and choose the current index
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Set up the seek bar and time indication
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingPlaylist())
                    {
                        // A paused service playing this playlist starts the time blinker again.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist

                expandPlaylist();
            }

            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as PLAYLIST_LOADED, except that the file is not saved here, since
                // expandPlaylist already sets SAVE_AFTER_EXPANDING, and neither the seek bar nor
                // the blinker is updated. The spinner is hidden even when the manager has no
                // playlist.
                boolean playingOldPlaylist = (
                        audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist localPlaylist = Audio283114_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist
                    setPlaylist(playlist);

                    // Refresh the playlist adapter view and indicators
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (! playingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh spinner
                hideRefreshSpinner();
            }

            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }

            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is parsed into PlaylistStatus, where an unknown name throws.
                // Only ERROR_EXPANDING acts, by hiding the spinner.
                String statusMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

                if (statusMessage != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            // Hide the refresh spinner if it is showing.

                            hideRefreshSpinner();
                            break;


                        default:

                            break;
                    }
                }
            }
        }
    }




    //----------------------------------------------------------------------------------------------
    // Task which cleans up invalid and queued cache items
    //----------------------------------------------------------------------------------------------
    final class CacheCleanupTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio283114 activity;

        //------------------------------------------------------------------------------------------
        @Override
        protected final Object doInBackground(Object... requests)
        {
            boolean needUpdate;

            // Needs both a playlist and a bound cache service; otherwise it reports that no redraw
            // is needed.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run.
                boolean cleanUnusedFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, every cached item is matched against what is playing. When
                // the service is on another list, nowPlaying is AudioItem.empty(), so matches
                // compares each item with an empty item.
                if (activity.audioService != null)
                {
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylist ? activity.audioService.getCurrentItem() :
                                                           AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    needUpdate = false;

                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int n = 0; n < playlistSize && ! isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);

                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Cache items that have the downloaded flag set, but don't
                                // have an actual file in the cache.

                                if (cacheItem.downloaded &&
                                    ! (cleanUnusedFiles && activity.cacheFileExists(url)))
                                {
                                    // The flag test keeps an item downloaded only when caching is
                                    // enabled and its file exists: enabled with a file keeps the
                                    // flag, enabled without a file clears it, and caching disabled
                                    // clears it even when a file is present.
                                    activity.cacheService.setItemDownloaded(url, false);
                                    needUpdate = true;
                                }

                                // Cache items that are queued and need to be resumed

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items resume downloading without autoplay when
                                // auto-download is on and the item is downloadable and not live.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() &&
                                       ! item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Items marked as playing which are no longer playing

                                else if ((status == CacheItem.CacheState.PLAYING ||
                                          status == CacheItem.CacheState.STREAMING) &&
                                         (! isPlaylist || ! isNowPlaying))
                                {
                                    // An item marked playing or streaming that is not the current
                                    // track of this playlist is reset to stopped.
                                    activity.cacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves its status
                            // unchanged.
                            if (isPlaylist && isNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);

                                        needUpdate = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING);

                                        needUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound player only the downloaded flags are checked, using the same
                    // rule as above.
                    int playlistSize = activity.playlist.size();
                    needUpdate = false;

                    for (int n = 0; n < playlistSize && ! isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null)
                        {
                            String url = item.uri;

                            // Cache items that have the downloaded flag set, but don't
                            // have an actual file in the cache.

                            if (activity.cacheService.containsItem(url) &&
                                activity.cacheService.getItem(url).downloaded &&
                                ! (cleanUnusedFiles && activity.cacheFileExists(url)))
                            {
                                activity.cacheService.setItemDownloaded(url, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                needUpdate = false;
            }

            // The flag is boxed as the Object result and unboxed in onPostExecute.
            return new Boolean(needUpdate);
        }




        //------------------------------------------------------------------------------------------
        @Override
        protected final void onCancelled() {}



        //------------------------------------------------------------------------------------------
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean needUpdate = (Boolean) result;

            if (! isCancelled() && needUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }


    }





    //----------------------------------------------------------------------------------------------

    // Activity title for the action bar
    private static final int ACTIVITY_TITLE_RES_ID = R.string.Audio283114_activity_title;

    // Custom items
    private boolean ringtoneMenuEnabled         = true;
    /**
     * Each flag gates both a context menu entry in onCreateItemContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled     = true;
    private boolean alarmMenuEnabled            = true;
    private boolean shareMenuEnabled            = true;
    /**
     * Governs the options-menu share action, while shareMenuEnabled governs the per-track share
     * entry.
     */
    private boolean sharingMenuEnabled          = true;

    // View of the track info dialog
    private View trackInfoView;

    // The current color scheme
    private int accentColor = 0xdfffffff;            // current accent color theme
    /**
     * Recomputed in applyToolbarTheme. Indicators for inactive modes use tintColor and those for
     * active modes use accentColor.
     */
    private int tintColor   = 0xdfffffff;            // current tint color theme (linked to accent color)

    // A handler to run things on the main thread
    private final Handler handler = new Handler();

    // Current state
    private boolean blinkOn = false;

    // The rotation as it was when the activity was last active
    private int lastRotation = -1;

    //----------------------------------------------------------------------------------------------
    // Connection which calls a function upon connection and the disconnection to the audio service
    //----------------------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get service

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Set flag indicating we are bound to the service
            serviceBound = true;

            // Set up seek bar and time indication

            updateSeekBar();

            // If playlist paused then start blinking the current time text

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // On connecting to a paused service, the time text starts blinking.
                if (blinker != null)
                    blinker.start();
            }

            // Reconciles the two playlists. An empty service playlist receives this one without
            // autoplay; a matching one replaces the activity's playlist and the adapter's, so both
            // sides share one instance and its current index; a different one is left as it is.
            if (playlist                         != null &&
                audioService                     != null)
            {
                // Load the new playlist

                Playlist incoming = audioService.getPlaylist();

                if (incoming                    == null ||
                    incoming.size()           == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(incoming))
                {
                    playlist = incoming;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the playlist adapter with the new playlist

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(incoming);
                }

                // A pending refresh starts track 0 once the service is available.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update the display indicators

            updateShuffleIndicator(loadShuffleMode());
            // Indicators are drawn from the stored modes after connecting.
            updateRepeatIndicator(loadRepeatMode());
        }





        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService still holds the last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache file used for this activity's tracks.
            cacheService.switchCache("Audio283114_cache.dat");
        }





        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    // Blinks the current time display when paused
    //----------------------------------------------------------------------------------------------
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void run()
        {
            // Each run flips the visibility; with blinkOn starting false, the first run hides the
            // text and the next shows it. The timing comes from BlinkController.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = ! blinkOn;
            }
        }
    });

    //----------------------------------------------------------------------------------------------
    // Handler for progress updater
    //----------------------------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable()
    {
        //------------------------------------------------------------------------------------------
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms while the service plays and seekBar is set, so clearing
            // seekBar in onStop or a pause ends the chain. A position of -1 is passed to
            // setProgress, which clamps it to the bar's range, and the text reads "0:00".
            if (audioService != null)
            {
                // Set the progress

                if (seekBar != null)
                {
                    // Set the current time
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        // Set the progress
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Set the progress
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    // If playing, keep updating the seek bar
                    if (audioService.isPlaying())
                    {
                        // Callback to update it in 1 sec

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // This function expands the playlist.
    //----------------------------------------------------------------------------------------------
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander expander = null;

        // Expand the playlist

        intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio283114_PlaylistManager.class);

        // Create and set the playlist expander for the playlist manager

        expander = new Playlist.PlaylistExpander(this);

        // The expander carries only identity, modes and class name here. The manager receives the
        // resource array ids and the file name in the intent, and fills the playlist from them.
        expander.playlistId     = Audio283114.PLAYLIST_ID;
        expander.source         = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode    = loadShuffleMode();
        expander.repeatMode     = loadRepeatMode();
        expander.className      = this.getClass().getName();

        // The playlist goes to the manager through its static setter before startService, so the
        // manager finds it when it handles EXPAND.
        Audio283114_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283114_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283114_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283114_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283114_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", Audio283114.PLAYLIST_FILENAME);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the spinner

        showRefreshSpinner();
    }




    //----------------------------------------------------------------------------------------------
    // Refresh the playlist adapter
    //----------------------------------------------------------------------------------------------
    void refreshPlaylistAdapter()
    {
        // Without a RecyclerView nothing is refreshed, including the pending autoplay.
        if (recyclerView != null)
        {
            // The adapter is created once; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        Audio283114.LAYOUT_RES_ID
                ));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the previous position
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                // Scrolls back to the index savePlaybackPosition wrote. Both use
                // getPreferences, the activity's own file, not PREFERENCES_NAME.
                int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh plays track 0 when the service is stopped, or paused on a
            // different playlist. The flag is cleared in either case.
            if (refreshPending &&
                playlist                  != null &&
                audioService              != null)
            {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isPlaylist))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Loads the repeat mode from the preferences
    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode loadRepeatMode()
    {
        // With a preferences object the result is never null, since the default is OFF's name, so
        // the fallback chain below runs only when getSharedPreferences returns null. A stored name
        // that is not a RepeatMode constant throws.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }





    //----------------------------------------------------------------------------------------------
    // Loads the shuffle mode from the preferences
    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same rule as loadRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }





    //----------------------------------------------------------------------------------------------
    // This function saves the playback position.
    //----------------------------------------------------------------------------------------------
    private void savePlaybackPosition()
    {
        // Needs the layout manager; the saved position is the first row fully on screen.
        if (layoutManager != null)
        {
            // Get the list view current position

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    // Save the list view information
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Save the playback state and current track number so we can restore if recreated
                    if (playlist != null)
                    {
                        // Stored as the enum name of playlist.playbackState.
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes the values before returning, on the calling thread.
                    editor.commit();
                }
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Returns true if audio service is playing the current playlist
    //----------------------------------------------------------------------------------------------
    private boolean isPlayingPlaylist()
    {
        // True only when both exist and the service's playlist matches this one; for example a
        // service playing another playlist gives false.
        return
            audioService            != null &&
            playlist             != null &&
            playlist.matches(audioService.getPlaylist());
    }





    //----------------------------------------------------------------------------------------------
    // Show the spinner in the refresh action item.
    //----------------------------------------------------------------------------------------------
    private void showRefreshSpinner()
    {
        // Without a menu item yet, the request is remembered in progressPending, and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }



    //----------------------------------------------------------------------------------------------
    // Hide the spinner in the refresh action item.
    //----------------------------------------------------------------------------------------------
    void hideRefreshSpinner()
    {
        // Hide the spinner
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        // Also clears any deferred request, so a later menu creation shows no spinner.
        progressPending = false;
    }



    //----------------------------------------------------------------------------------------------
    // Hand the new playlist to the audio service, keeping the track that is playing now.
    //----------------------------------------------------------------------------------------------
    private void setPlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // The comparison is with the activity's playlist field, not with newPlaylist. When
                // the service already holds that one, the index search is skipped.
                if (! oldPlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // handing anything over.
                    if (! oldPlaylist.matches(newPlaylist))
                        return;

                    // Start from the old index; it is used only while the new playlist's item there
                    // is the item the service is playing.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // Find the now-playing track in the new playlist if the old index doesn't match it

                    if (trackIndex == -1 ||
                        ! newPlaylist.isValidIndex(trackIndex) ||
                        ! newPlaylist.getItem(trackIndex).matches(audioService.getCurrentItem()))
                    {
                        // Worked case: the service plays "b.mp3" at old index 2, and the new
                        // playlist has an item inserted at 0, so index 2 now holds another item.
                        // indexOf finds the playing item at 3, or by URI when item matching fails,
                        // and 3 becomes current.
                        AudioItem nowPlayingItem = audioService.getCurrentItem();

                        if (nowPlayingItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(nowPlayingItem);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(nowPlayingItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // Could be -1 here.

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        // An index of -1 or out of range leaves the new playlist's current index
                        // unchanged.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so both report the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the playlist in the service and reset its next index

            audioService.setPlaylist(newPlaylist);
            // Every place that hands a playlist to the service also resets startIndex to 0; keep
            // the two together.
            audioService.startIndex = 0;
        }
    }





    //----------------------------------------------------------------------------------------------
    // Ask the playlist manager to load the saved playlist.
    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(long ageInMilliseconds)
    {
        // Load the playlist

        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.LOAD",
                null,
                this,
                Audio283114_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", Audio283114.PLAYLIST_FILENAME);
        // The age limit goes to the manager with the file name; onCreate and onRestart pass one
        // day, or 0 when a track-info dialog was pending.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);

        startService(intent);
    }





    //----------------------------------------------------------------------------------------------
    // Ask the playlist manager to save the playlist to a file.
    //----------------------------------------------------------------------------------------------
    private void savePlaylistToFile()
    {
        // Save the playlist to a file

        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283114.PlaylistManager.action.SAVE",
                null,
                this,
                Audio283114_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", Audio283114.PLAYLIST_FILENAME);
        // The manager receives the playlist through its static setter; the intent carries only the
        // file name.
        Audio283114_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }





    //----------------------------------------------------------------------------------------------
    // Plays the requested track in the playlist.
    //----------------------------------------------------------------------------------------------
    private void playTrack(int index)
    {
        // The index is set on the playlist before the lookup, so it moves even when no item or
        // service is found.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter; without an adapter or an item, nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null)
        {
            // Without a service only the playlist's current index changes.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Look up the title view again
                trackTitleView = null;

                // When not bound, the play intent is also used to bind; otherwise the seek bar is
                // refreshed for the new track.
                if (! serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Set the shuffle mode
    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Save it in the local playlist

        if (playlist != null)
        {
            // The local playlist is shuffled again on every switch to SHUFFLE.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Save it in the service's playlist

        Playlist sharedPlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service's playlist, which may be a different object from the local one, receives the
        // same mode.
        if (sharedPlaylist != null)
        {
            sharedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // Skipped when hasSameOrder holds, since that list was already shuffled
                    // above.
                    if (! sharedPlaylist.hasSameOrder(playlist))
                        sharedPlaylist.shuffle();
                }
                else
                    sharedPlaylist.shuffle();
            }
        }

        // Change the indicator

        updateShuffleIndicator(shuffleMode);

        // Write to preferences

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // The mode is written after the indicator changes; loadShuffleMode reads it back for later
        // menu and button use.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        // Show toast

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }





    //----------------------------------------------------------------------------------------------
    // Update the shuffle indicator
    //----------------------------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // The view is looked up on each call, so a missing indicator leaves nothing to update.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle on keeps the drawable and only switches to the accent tint; off, and any
                // other mode, restore the shuffle icon in the tint color.
                case SHUFFLE:
                    // Keep the current image, only change the tint
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }





    //----------------------------------------------------------------------------------------------
    // Update the repeat indicator
    //----------------------------------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Repeat one swaps to the repeat-one icon in the accent tint; all tracks uses the
                // plain icon in the accent tint; off uses the plain icon in the tint color.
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





    //----------------------------------------------------------------------------------------------
    // Set the repeat mode
    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the repeat mode

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // The service, the local playlist, the indicator and the preferences all get the new mode,
        // so loadRepeatMode returns it afterwards.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the indicator

        updateRepeatIndicator(repeatMode);

        // Write to preferences

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored as the enum name, read back by loadRepeatMode with valueOf.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        // Show toast

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }





    //----------------------------------------------------------------------------------------------
    // Shows a toast message
    //----------------------------------------------------------------------------------------------
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created with empty text on first use and kept in the toast field.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }



    //----------------------------------------------------------------------------------------------
    // Applies the toolbar theme for toolbar items
    //----------------------------------------------------------------------------------------------
    private void applyToolbarTheme(int accentColor)
    {
        // Set the accent color

        if (accentColor == -1)
        {
            // With -1 the accent comes from the toolbar_theme attribute; when that attribute
            // resolves to 0, the previous accentColor is kept.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // Set the tint color

        tintColor = this.accentColor;

        // The tint starts as the accent and becomes the theme's secondary color for it when a
        // toolbar theme exists.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }

        // Update controls

        ImageView imageView;

        // Play button
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        // Title text
        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        // Time position
        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        // Previous button
        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        // Next button
        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        // Indicators start in the tint color; updateShuffleIndicator and updateRepeatIndicator
        // switch active modes to the accent.
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Total time
        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.accentColor);

    }





    //----------------------------------------------------------------------------------------------
    // This function sets the selected track as the default ringtone, notification or alarm sound.
    //----------------------------------------------------------------------------------------------
    private void setTrackAsSound(int itemIndex, int soundType)
    {
        // Make sure external storage is available

        String state = Environment.getExternalStorageState();

        // The save needs mounted external storage; otherwise only a toast naming the sound type
        // appears.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist == null)
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // An invalid index leaves item null and shows a toast.
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null)
                {
                    // Live streams cannot become a sound, and a ringtone also needs a phone radio.
                    if (item.type.isLive())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the set ringtone service
                        Intent updateIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; the receiver registered in onStart listens for its RINGTONE_SET
                        // and ERROR actions.
                        updateIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        updateIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        updateIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(updateIntent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request permission to change system settings.  For Android 6 (API 23) and up.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        // The pair is stored before the dialog, so onActivityResult can resume the save after the
        // settings screen.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending pair, so onActivityResult has
                                // nothing to resume.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // result returns under REQUEST_SYSTEM_SETTINGS_PERMISSION.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Starts or requests a save (to set a ringtone, alarm or notification).  For Android 6 (API
     * 23) and up.
     */
    private void startSaveWithPermission(int requestType, int itemIndex)
    {
        // Stored first, so the permission dialog and onRequestPermissionsResult can use the pair.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Step 1. Verify that we have permission to write to external storage

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With storage permission already granted the sound is set at once and the pair is
        // cleared.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED)
        {
            // Step 2. Set the track as a ringtone or notification
            switch (requestType)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
        else
        {
            // Step 3. Request permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After an earlier refusal an explanation dialog comes first. OK sends the system
                // request with pendingRequestType as request code, while the other buttons or a
                // cancel clear the pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283114.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the system request is sent at once; its answer comes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio283114.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    /**
     * Displays a permission dialog (for Android 6)
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns true if we can write settings (change system settings).  For Android 6 (API level 23)
     * and up we need special permissions for that.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 writing settings needs no special grant, so the check always passes there.
        boolean supported = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            supported = Settings.System.canWrite(this);

        return supported;
    }

    //----------------------------------------------------------------------------------------------
    // Returns the display name of the sound type.
    //----------------------------------------------------------------------------------------------
    private String getSoundTypeName(int type)
    {
        // Throws for any other type; both callers pass only the three RingtoneManager constants.
        String name = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:		        name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:	        name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:		        name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }





    //----------------------------------------------------------------------------------------------
    // Builds the now-playing text for a track in the playlist.
    //----------------------------------------------------------------------------------------------
    private String buildNowPlayingText(AudioItem item)
    {
        // With a null item the inner text stays empty.
        String nowPlayingText = "";
        String artist=null,album=null,year=null;

        if (item != null)
        {
            nowPlayingText = item.title;

            // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
            // 1999)"; a remote item adds a space and its URI. Only filled parts appear, separated
            // by commas.
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                            nowPlayingText += (", " + album);

                        if (hasYear)
                            nowPlayingText += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                            nowPlayingText += (", " + year);
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += (" ");

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // A track with no title is described by its URI, or by empty text when that is
                // empty too.
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
                else
                    nowPlayingText = "";
            }
        }

        // The result always goes through the listening_to format string, even for a null item.
        return getString(R.string.listening_to, nowPlayingText);
    }





    //----------------------------------------------------------------------------------------------
    // Fills the track info fields from the item and its stream metadata.
    //----------------------------------------------------------------------------------------------
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The metadata is compared by reference with StreamMetadata.empty(); that value and null
        // both take the title-only branch.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title follows the track title after a blank line.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // An online value of 0 shows offline, any other value online. Listener counts, peak,
            // maximum and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so those dialog sections stay hidden;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }





    //----------------------------------------------------------------------------------------------
    // Shows the track info dialog on the main thread.
    //----------------------------------------------------------------------------------------------
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
    {
        // Runs first, so the task and item are dropped at once. The dialog work is posted to
        // handler, which was created with the activity on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and
                    // setTrackInfo fills the fields that onPrepareDialog reads during showDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }





    //----------------------------------------------------------------------------------------------
    // Readies the track info dialog for a finished lookup, as showTrackInfoDialog does: the task
    // and its pending item are dropped, and the dialog opens scrolled to the top.
    //----------------------------------------------------------------------------------------------
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }





    //----------------------------------------------------------------------------------------------
    // Returns true if the URL differs from the last invalid HTML
    //----------------------------------------------------------------------------------------------
    private boolean isDifferentFromLastHtml(String url)
    {
        // A null URL counts as not different; a null lastBadHtml makes every non-null URL
        // different.
        return url != null && ! url.equals(lastBadHtml);
    }





    //----------------------------------------------------------------------------------------------
    // Returns true if the cached file for the URL exists
    //----------------------------------------------------------------------------------------------
    private boolean cacheFileExists(String url)
    {
        // The cache path is checked only with a bound cache service and a non-empty URL.
        return cacheService != null &&
               url != null &&
               url.length() > 0 &&
               new File(cacheService.getItemPath(url)).exists();
    }





    //----------------------------------------------------------------------------------------------
    // Returns false only if the device has no phone radio.
    //----------------------------------------------------------------------------------------------
    private boolean hasCellularNetwork()
    {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports no
        // radio.
        boolean hasCellular = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasCellular = false;
        }

        return hasCellular;
    }
}
