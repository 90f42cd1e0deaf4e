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
 * Implements the button click listener and the adapter's item-click and context-menu listeners;
 * updateSetupList hands this activity to PlaylistAdapter so rows report taps and long presses back
 * here.
 */
public class Audio283112
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean featureEnabled = true;

    /**
     * Last primary colour received in onToolbarSwatchReady, used as the background of the control
     * strip.
     */
    private int toolbarColor;

    // Track info metadata and cached data
    int trackInfoScrollY;

    /**
     * Texts shown in dialog 2. showTrackInfo fills them, onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog survives recreation. showTrackInfo sets artist,
     * album and year to empty, so after a fresh lookup those sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled. It is saved as a parcelable, so onCreate can tell that a lookup
     * was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup started in onPrepareDialog(3); the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask metadataLoader;

    /**
     * isNewHtml compares this with a live stream's URI. When the two are equal, onPrepareDialog
     * skips the metadata fetch and shows the item with empty metadata. It is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist manager builds the track list rather than the resource arrays. It
     * controls the refresh menu entry, the playlist save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateSetupList or onServiceConnected starts track 0 and clears the flag;
     * onCreate resets it to false for every new instance.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;

    // Playlist display
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the current options menu, or null before the menu is built or when the menu
     * has no refresh entry; showRefreshAction and hideRefreshAction need it to swap the spinner in
     * and out.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu shows
     * the spinner once the refresh item is available.
     */
    private boolean refreshSpinnerPending;

    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that the
     * manager expands.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; the dialog's OK button and cancel listener clear it. If it is
     * still true when onCreate runs after a recreation, the playlist load uses a zero age.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    private CacheSession cacheWriter;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String id of the default name from DisplayNames, used in share texts when nothing better is
     * known; -1 means it has not been looked up yet.
     */
    int nowPlayingDefault = -1;

    /**
     * These two carry a sound request across the write-settings screen and the permission dialogs.
     * The code is 1, 2 or 3 for ringtone, notification or alarm, and pendingRingtoneType holds the
     * list position of the chosen track. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Playback preference
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast, created on first use by showToast and reused, so repeated messages update
     * one toast instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and for the icons of modes that are on. applyColorTheme replaces
     * this start value with the toolbar theme's text colour when the theme attribute resolves.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while those modes are off; applyColorTheme derives it
     * from controlColor.
     */
    private int indicatorColor = -536870913;

    private int toolbarSwatchUnused;

    /**
     * Bound playback service, set in onServiceConnected and nulled in onDestroy.
     * onServiceDisconnected leaves it in place and only clears serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop resets both flags after unbinding.
     */
    private boolean serviceBindRequested = false;


    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    // Whether the current time text is shown in the next blink step
    private boolean blinkOn = false;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * and nulls it, so it is registered once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound cache service. When it is null, download and delete requests go to AudioCacheService
     * as intents instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Cache-state scan; onStop cancels it and drops the reference.
     */
    private CacheStatusTask metadataTask;

    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Created while the activity is constructed, on the main thread, so its posts run there.
     * showTrackInfo and the lookup error paths in onPrepareDialog use it to work on dialogs from
     * that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283112_activity_title);

        // Load playback controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip lives in a ViewStub and is inflated once here; if inflation yields no
        // view, the stub is hidden so it takes no space.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout and does not take the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null){
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches between them
        // later; the other buttons only need their click listener.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Configure playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when only the adapter's contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (nowPlayingDefault == -1) {
            nowPlayingDefault = DisplayNames.getDefaultId(this);
        }

        // Becomes true when the saved state shows dialog 2 open or a lookup in progress; it makes
        // the playlist load below use a zero age.
        boolean isGettingTrackInfo = false;

        // Restore saved instance, if any
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. A missing key gives null for strings, false
            // for booleans and the stated default 0 for the scroll offset.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back on screen at once; setStatusText also stores it in
            // statusText again.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh request from an earlier instance is not carried over.
        refreshPending = false;

        // Populate track list
        if (!Audio283112_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283112_track_types, R.array.Audio283112_track_files);
            // An expandable list is fetched by the manager service and arrives later through
            // PlaylistManagerReceiver; a static list is built here from the four resource arrays
            // and shown at once.
            if (playlistExpandable) {
                // This playlist is expandable, so try to load it from a playlist file
                needRefreshAction = true;

                // While dialog 2 is up or a lookup was running, the age passed is 0 rather than
                // the usual 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                boolean delayLoading = showingTrackInfo || isGettingTrackInfo;
                long maxPlaylistAge = delayLoading
                        ? 0L
                        : 24L * 60L * 60L * 1000L; // 1 day

                // Load an existing playlist if possible, or create a new one
                loadPlaylist(maxPlaylistAge);
            } else {
                // Create the playlist using the static track list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same id, source, modes and class name as expandPlaylist, so both routes
                // describe the same list.
                builder.playlistId = "Audio283112/playlist_768836_703316_283112";
                builder = builder.fromResources(
                        this,
                        R.array.Audio283112_track_files,
                        R.array.Audio283112_track_titles,
                        R.array.Audio283112_track_descriptions,
                        R.array.Audio283112_track_types);
                // Shuffle and repeat come from shared preferences, so a rebuilt list keeps the
                // modes the user chose.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Attaches the new playlist to the adapter and restores the saved scroll position.
                updateSetupList();
            }
        } else {
            // The manager is already busy, possibly for an earlier instance. A fresh start only
            // recomputes whether the list is expandable, because a recreation already read that
            // from the bundle; a running expansion also brings up the refresh spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283112_track_types, R.array.Audio283112_track_files);
            }
            if (Audio283112_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take colours from the toolbar theme; onToolbarSwatchReady
        // later repaints with the swatch's text colour.
        applyColorTheme(-1);
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and, when a
     * refresh is pending, starts track 0. The adapter is created once with this activity as its
     * listener; later calls only swap its playlist.
     */
    void updateSetupList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio283112));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // savePlaylistState writes listIndex into the activity's own preferences; on first
                // run the default 0 puts the list at its top.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Track 0 starts only if the service is stopped, or is paused on another playlist.
            // Because && binds tighter than ||, a pause on this same playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingThisPlaylist) {

                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins share to the toolbar with its share icon, or drops the item when showShareAction is
        // off.
        if (showShareAction) {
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
        // refreshMenuItem is kept only when the menu shows refresh, so showRefreshAction and
        // hideRefreshAction can reach it. A spinner requested before the menu existed is shown
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored shuffle
     * and repeat modes. Any value without its own case falls to the sequential and off entries
     * through the default labels.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle checkbox status
        MenuItem baseItem = menu.findItem(R.id.shuffle_mode);
        if (baseItem != null) {
            SubMenu subMenu = baseItem.getSubMenu();
            if (subMenu != null) {
                int modeItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    default:
                    case SEQUENTIAL: {
                        modeItemId = R.id.shuffle_mode_off;
                        break;
                    }
                    case SHUFFLE: {
                        modeItemId = R.id.shuffle_mode_on;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the correct repeat checkbox status
        baseItem = menu.findItem(R.id.repeat_mode);
        if (baseItem != null) {
            SubMenu subMenu = baseItem.getSubMenu();
            if (subMenu != null) {
                int modeItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The stop action name comes from the service itself, and the intent is addressed to
            // the service's own class, so this works only while a service is known.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // The share text is chosen in order of preference: the service's now-playing title
                // plus the URI for remote items, then the description of the local current item,
                // then the default name.
                String nowPlayingText = "";
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // An empty title, or the text shown when there is no track, adds nothing, so
                    // only the URI is shared if there is one.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null
                            && item1.isRemote()) {
                        // Example: title "News" on a remote item gives the listening_to text for
                        // News, a space, and then the item's URI.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {

                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = describeNowPlaying(item1);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            DisplayNames.getName(this, nowPlayingDefault));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // The repeat entries change something only when there is a playlist; without one
            // nothing happens and the superclass's answer is returned.
            case R.id.repeat_mode_off: {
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
            // Shuffle changes are applied and stored even without a playlist, but they leave
            // handled false, so the method returns the superclass's result.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The scroll position is saved first, because the expanded list replaces the rows and
            // updateSetupList scrolls back to the stored index.
            case R.id.refresh: {
                savePlaylistState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Item ids are list positions, because onCreateItemContextMenu uses the row position as
        // the id of every entry it adds.
        int position = item.getItemId();

        switch (position) {
            // An id of -1 carries no position, so the superclass handles it.
            case -1: {
                handled = super.onContextItemSelected(item);
                break;
            }
            default: {
                // The group id selects the action. onCreateItemContextMenu sets 1 for ringtone, 2
                // for notification sound, 3 for alarm, 4 for share and 6 for track info. A group
                // this switch does not list goes to the superclass. Every listed group returns
                // true, even when its feature flag is off.
                switch (item.getGroupId()) {
                    // Without system write-settings access, the user is first sent to grant it,
                    // and onActivityResult then continues with the storage permission step. The
                    // row position travels as the second argument.
                    case 1: {
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Shares the describeNowPlaying text for the pressed row, falling back to
                        // the default name. A toast explains a missing playlist or item, and in
                        // those cases no share intent starts.
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(position);
                                if (item1 != null) {
                                    String nowPlayingText = describeNowPlaying(item1);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                DisplayNames.getName(this, nowPlayingDefault));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    }
                    case 6: {
                        if (playlist != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to choose which lookup to start.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLive();
                                pendingTrackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only downloadable items that are not live streams are fetched. A
                            // bound cache service is called directly; otherwise a DOWNLOAD intent
                            // carries the URI and an autoplay flag, true here.
                            if (audioItem != null
                                    && audioItem.isDownloadable()
                                    && !audioItem.type.isLive()) {

                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Same download path as the entry above, but with autoplay off.
                            if (audioItem != null
                                    && audioItem.isDownloadable()
                                    && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; there is no intent fallback,
                        // so without a binding this entry does nothing.
                        if (playlist != null
                                && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14: {
                        // Groups 14 and 15 both play the chosen row.
                        playTrack(position);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 15: {
                        playTrack(position);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        if (audioService != null
                                && playlist != null) {
                            // Pause is sent only when the service is on this playlist and its
                            // current index is the chosen row. startIndex and autoplay are reset
                            // before the intent goes out.
                            boolean playing = playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null
                                && playlist != null) {
                            // Same check as the pause entry, followed by the stop action.
                            boolean playing = playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            if (playing) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 18: {
                        if (audioService != null
                                && playlist != null) {
                            boolean reset = false;
                            // If the row is the service's current track, playback seeks to 0 and,
                            // when the cache is bound, the cache's stored progress for the URI is
                            // zeroed. For any other row only the cache progress is zeroed, which
                            // needs the binding. The list redraws only when one of these happened.
                            boolean playingElsewhere = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (playingElsewhere) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String url = playlist.getUri(position);
                                    cacheService.setItemProgress(url, 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                String url = playlist.getUri(position);
                                cacheService.setItemProgress(url, 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (playlist != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent naming the URI.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Groups not listed above go to the superclass, which decides the return
                    // value.
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position >= 0) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid index. The group id names the action and the item id is the
     * row position, which onContextItemSelected reads back. The track-info entry needs a loaded
     * item, and the ringtone entry also requires hasPhoneService.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and the playback bookmark each time the activity leaves the
        // foreground.
        savePlaylistState();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object retained;

        // Marks that the activity is being kept across a configuration change; the object returned
        // is the superclass's.
        configRetained = true;

        retained = super.onRetainCustomNonConfigurationInstance();

        return retained;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getTypeLabel names
        // ringtone, notification and alarm, while pendingRingtoneType supplies the row. A denied
        // or empty result just drops the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared for every result, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Code 50 returns from the system write-settings screen opened by
            // requestWriteSettingsPermission. The result code is not read; canWriteSettings is
            // checked again. If access was granted, the saved code and row go on to the storage
            // step.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingRingtoneType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get playback preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        boolean bindAudio = !serviceBound && !serviceBindRequested;

        if (bindAudio) {
            serviceBindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register receiver for playback service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only after onStop has nulled it, so one
            // start never registers the same receiver twice.
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the seek bar and buttons from what is known now; onServiceConnected does this
        // again once a new binding arrives.
        updateSeekBar();
    }

    /**
     * Writes the first fully visible row, the playback state name and the current track index to
     * the activity's own preferences; updateSetupList reads listIndex back. Without a playlist
     * only the row is written.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, as in an empty list, the result is NO_POSITION; 0 is
            // stored instead so scrollToPosition later gets a valid index.
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves further through its lifecycle.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written only for expandable lists, and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable
                && !Audio283112_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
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

        // Dropping these cached views makes setStatusText and updateSeekBar look them up again. It
        // also ends any progressUpdater chain, which reschedules itself only while seekBar is set.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, an EXPANDED status starts another expansion and a SAVED status
        // loads the file with a one-day maximum age, 86,400,000 ms; any other status leaves the
        // list unchanged.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283112_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running track-info lookup and forgets its item, then stops the blink timer.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a lookup is running; when it is absent, onCreate concludes
        // that no lookup was in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283112_activity_title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play gives the local playlist to the service and starts at the
                        // playlist's current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);

                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // The skip buttons go to the service only when it plays this playlist.
                    // Otherwise they move the local cursor and redraw the list, so the next play
                    // starts from the new position.
                    boolean playingThisPlaylist = isPlayingThisPlaylist();
                    if (playingThisPlaylist) {
                        startService(new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                    boolean playingThisPlaylist = isPlayingThisPlaylist();
                    if (playingThisPlaylist) {
                        startService(new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles from off to one track, to all tracks, and back to off, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                    switch (oldRepeatMode) {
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
                case R.id.indicator_shuffle: {
                    // Shuffle switches between its two modes, starting from the stored one, and
                    // shows a toast for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True only with a connected service and a local playlist that matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load starts an expansion, and an expansion error clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new list only if it
                // has no playlist or its playlist matches the old local one.
                boolean keepIndex = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences and are written onto the incoming playlist, so a
                // reload does not change the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio283112_PlaylistManager.getPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist receives the field itself, which is now the managed playlist,
                    // so its current index follows the service's track.
                    syncPlaylist(playlist);
                    updateSetupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back to the JSON file through the manager.
                    savePlaylistFile();

                    if (keepIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    boolean isPlayingThisPlaylist = audioService != null
                            && isPlayingThisPlaylist();
                    // A paused service on this list starts the blinking time display again.
                    if (isPlayingThisPlaylist
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so a fresh list is built by expansion instead.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepIndex = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio283112_PlaylistManager.getPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    updateSetupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs a response here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager service to save
     * it as Audio283112_playlist.json, the same file that loadPlaylist and expandPlaylist name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.SAVE", null, this, Audio283112_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283112_playlist.json");
        Audio283112_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the managed playlist in line with what the service is playing, then hands it to the
     * service. If the service plays an unrelated playlist, one that neither isEqualTo nor
     * matches, the method returns early and the service keeps its own.
     */
    private void syncPlaylist(Playlist managedPlaylist) {
        if (audioService != null
                && managedPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // isEqualTo is checked against the field. Callers pass the field, so this is the
                // same list as managedPlaylist, and an equal list needs no index search.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.matches(managedPlaylist)) {
                        return;
                    }
                    // The playing playlist corresponds to the managed playlist, so mark the current track
                    int searchIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is trusted only while the managed playlist's item there
                    // is the one the service reports as current. Otherwise the item is looked up
                    // in the managed playlist, first as an item and then by URL alone. When both
                    // lookups give -1, the managed index stays as it was.
                    if (searchIndex == -1
                            || !managedPlaylist.isValidIndex(searchIndex)
                            || !managedPlaylist.getItem(searchIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        searchIndex = -1;
                        if (currentItem != null) {
                            searchIndex = managedPlaylist.indexOf(currentItem);
                            if (searchIndex == -1) {
                                // Fall back to matching by URL alone
                                searchIndex = managedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    // Example: the service reports index 3, but the re-expanded managed list holds
                    // that item at 1. The check above fails, indexOf finds 1, and 1 becomes
                    // current. If neither lookup finds the item, -1 fails isValidIndex and the
                    // index does not change.
                    if (managedPlaylist.isValidIndex(searchIndex)) {
                        managedPlaylist.setCurrentIndex(searchIndex);
                    }
                }
                // The managed list takes the service's playback state whenever the service has a
                // playlist that is equal or matching.
                managedPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet; the service then gets the
            // managed playlist unchanged.
            audioService.setPlaylist(managedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the argument is true and the
     * service is on this playlist. Callers pass either the service's playing state or a fixed
     * value chosen by the broadcast.
     */
    private void updatePlayPauseButtons(boolean fadeInNowPlaying) {
        boolean isPlaying = fadeInNowPlaying && isPlayingThisPlaylist();

        ImageButton imageButton = null;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        imageButton = playButton;
        if (imageButton != null) {
            if (isPlaying) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null) {
            if (isPlaying) {
                imageButton.setVisibility(View.VISIBLE);
            } else {
                imageButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Respond to AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is known and on this playlist, so
            // playback started elsewhere leaves these controls untouched.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or does not name a
                    // PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing: show the service's title, switch to the pause button, stop
                        // the blinking and reset the position to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        // Playing: updateSeekBar reloads the duration and position and schedules
                        // the once-per-second updater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        case Paused: {
                            // Paused: show the play button and make the current time blink.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }
                        case Stopped: {
                            // Stopped: the seek bar may have been dropped in onStop, so it is
                            // found again before being reset to 0:00. The status line is blanked
                            // unless it already shows the no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // The rows are redrawn after every state broadcast.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar and the time text to the broadcast position; after onStop,
                        // when there is no seek bar, nothing is updated.
                        int seekPosition = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        // Update currently displayed time
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track text. While stopped, a new title is blanked
                    // unless the line already shows the no-track text, which matches the Stopped
                    // branch above.
                    if (nowPlayingText == null
                            || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setStatusText(nowPlayingText);
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Moves the local cursor to index. If the adapter has an item there and the service is known,
     * it also hands over the playlist and sends a play intent carrying that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // When the adapter cannot resolve the index, or there is no adapter yet, nothing goes to
        // the service, although the local cursor has already moved.
        boolean prepared = (adapter != null ? adapter.getItem(index) : null) != null;
        if (prepared
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the title view makes updateSeekBar take the status from the service again.
            trackTitleView = null;

            // When unbound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the seek bar; otherwise the seek bar is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Handle connection to AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused makes the time start blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null
                    && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no tracks gets the local playlist without autoplay. If the
                // service is on a matching list, its object replaces the local one and is given to
                // the adapter, so both sides share one instance. An unrelated list is left alone.
                boolean playingPlaylistIsEmpty = playingPlaylist == null
                        || playingPlaylist.size() == 0;
                if (playingPlaylistIsEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // A refresh that was waiting for the service starts track 0 now.
                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /*
     * Handle connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // Once connected, the cache service loads its state from Audio283112_cache.dat.
            cacheService.loadCache("Audio283112_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheWriter = null;
        }
    };

    /**
     * Brings the seek bar, time labels, status line and play/pause buttons in line with the
     * service. Everything except disabling the bar requires the service to be on this playlist.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingThisPlaylist = audioService != null
                    && isPlayingThisPlaylist();

            if (isPlayingThisPlaylist) {
                seekBar.setEnabled(true);
                boolean audioInitialized = audioService.isPrepared();
                if (audioInitialized) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track's duration, so positions from the service and
                    // scrub positions use one scale.
                    seekBar.setMax(duration);

                    // The status is refreshed from the service only while trackTitleView is null,
                    // as after playTrack or onStop, or before the first lookup.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setStatusText(title);
                    }

                    // Update the seekbar state based on the current playback position
                    int seekPosition = audioService.getPosition();
                    // -1 means no position is known and is shown as 0:00; a -1 duration is treated
                    // the same way below.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater takes over and polls once per second.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle seekBar scrub progress
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean fadeInNowPlaying = audioService.isPlaying();
                updatePlayPauseButtons(fadeInNowPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Toggles the current time text while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the time and the next shows it,
            // alternating on each tick; without a time view, blinkOn stays as it is.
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
     * Polls the service once per second while it plays and updates the bar and current time. It
     * stops rescheduling when playback stops or when onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackProgress = audioService.getPosition();
                    if (trackProgress != -1) {
                        seekBar.setProgress(trackProgress);
                        setCurrentTimeText(TimeFormatter.format(trackProgress));
                    } else {
                        // -1 is passed to the bar unchanged, while the label shows 0:00.
                        seekBar.setProgress(trackProgress);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Repeat in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the view once and reuses it; does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored before the view check, so onSaveInstanceState keeps it even without a
        // title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; if no telephony service is
     * available, the device counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks the user to allow write-settings access. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissal forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second stage of setting a sound: checks WRITE_EXTERNAL_STORAGE, asks for it when missing,
     * and starts the sound job at once when it is already granted. The ringtoneType parameter
     * carries the row position, which startSetRingtone receives as its item index.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, the explanation dialog comes first and its
            // OK sends the request with the pending code; the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio283112.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted
            switch (requestCode) {
                // Already granted: the same code-to-type mapping as in onRequestPermissionsResult,
                // 1 to 1, 2 to 2 and 3 to 4.
                case 1: {
                    startSetRingtone(ringtoneType, 1);
                    break;
                }
                case 2: {
                    startSetRingtone(ringtoneType, 2);
                    break;
                }
                case 3: {
                    startSetRingtone(ringtoneType, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone (1), notification (2) or alarm
     * (4) sound, after checking storage, the playlist, the index and the item. Each failed check
     * ends in a toast naming the reason.
     */
    private void startSetRingtone(int selectedItem, int ringtoneType) {
        // "mounted" is the state Environment reports when external storage is present and
        // writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                boolean isValidItem = playlist.isValidIndex(selectedItem);
                if (isValidItem) {
                    item = playlist.getItem(selectedItem);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound. A ringtone also needs
                    // hasPhoneService, while notification and alarm sounds do not.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService()
                            || ringtoneType != 1) {
                        // Create intent and start SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to labels used in toasts; any other value throws, and the callers here pass
     * only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case 1: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeLabel;
    }

    /**
     * Builds the listening_to text for an item: its title, an optional bracket of album, artist
     * and year joined by commas, and for remote items the URI. Example: title Song, album Live,
     * artist Band and no year give Song (Live, Band); with only the year 1999 the result is Song
     * (1999).
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            desc = audioItem.title;
            // Without a title the URI stands alone, with no details and no second URI; with
            // neither title nor URI, the text placed into listening_to is empty.
            if (desc == null
                    || desc.length() <= 0) {
                if (audioItem.uri != null
                        && audioItem.uri.length() > 0) {
                    desc = audioItem.uri;
                } else {
                    desc = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasDetails = false;
                if (album != null
                        && album.length() > 0) {
                    hasDetails = true;
                }
                if (artist != null
                        && artist.length() > 0) {
                    hasDetails = true;
                }
                if (year != null
                        && year.length() > 0) {
                    hasDetails = true;
                }
                if (hasDetails) {
                    desc += " (";

                    boolean hasAlbum = album != null
                            && album.length() > 0;
                    if (hasAlbum) {
                        desc += album;
                        boolean hasArtist = artist != null
                                && artist.length() > 0;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        boolean hasYear = year != null
                                && year.length() > 0;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        boolean hasArtist = artist != null
                                && artist.length() > 0;
                        if (hasArtist) {
                            desc += artist;
                            boolean hasYear = year != null
                                    && year.length() > 0;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else {
                            boolean hasYear = year != null
                                    && year.length() > 0;
                            if (hasYear) {
                                desc += year;
                            }
                        }
                    }

                    desc += ")";
                }
                // Remote items get their URI after a space, for example Song (Band), a space, then
                // the URI.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Seeds the manager with a playlist built from settings only, without fromResources, that
     * carries this screen's id, modes and class. It then asks the manager to expand the four
     * resource arrays and save the result to Audio283112_playlist.json. The spinner shows until
     * PlaylistManagerReceiver gets the expanded list or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283112_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio283112/playlist_768836_703316_283112";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio283112_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283112_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283112_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283112_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283112_track_types);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283112_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Replaces the refresh item with a progress spinner; if the menu item does not exist yet, it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any recorded spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        metadataLoader = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum accepted file age in
     * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded answers.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283112.PlaylistManager.action.LOAD", null, this, Audio283112_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283112_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Background scan that brings cache entries in line with the files and the player. It clears
     * stale downloaded flags, may start queued downloads and moves play states to the current
     * track. It returns whether anything changed, and the list is redrawn only then.
     */
    final class CacheStatusTask
            extends AsyncTask<Object, Object, Object>{

        Audio283112 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.cacheService != null) {

                // With caching off, every downloaded flag is cleared; with caching on, only those
                // whose file is missing are cleared.
                boolean ejectMode = CacheSettings.isCacheEnabled();
                boolean autodownloadMode = CacheSettings.isAutoDownloadEnabled();

                // Make sure the cached items are reset to their default state if they are not playing or paused
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // every PLAYING or STREAMING entry is reset below.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // scan between entries.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!ejectMode || !activity.isCachedFile(url)) {
                                        // Change file state to "not downloaded" since the downloaded file is not in cache
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading without autoplay when
                                // auto-download is on and the item is downloadable and not live.
                                if (autodownloadMode
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist
                                            || !currentTrack) {
                                        // Reset state if playing from a different playlist, or playing from this playlist but not the current track
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service's state, whether or not the cache held its URL.
                            if (playingThisPlaylist
                                    && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!ejectMode || !activity.isCachedFile(url)) {
                                        // Change file state to "not downloaded" since the downloaded file is not in cache
                                        activity.cacheService.setItemDownloaded(url, false);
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
        protected final void onPostExecute(Object result) {
            // The result is the changed flag; a cancelled task leaves the list as it is.
            Boolean downloading = (Boolean) result;
            if (!isCancelled()) {
                if (downloading) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Takes a finished lookup, clears the running-lookup fields, and then, on the main thread,
     * closes the progress dialog and opens dialog 2 with the new texts. Metadata that is null or
     * the empty instance yields the item's title and no stream status.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        metadataLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Update the track info text
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: the title Radio One and the song Morning Show give Radio
                            // One, two line separators, then Morning Show.
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online field selects the online label; the listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        String shoutcastStatus = (metadata.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = shoutcastStatus +
                                separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Display the dialog
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog(2), which copies these fields into the view.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Off shows the shuffle icon in indicatorColor; on only retints with controlColor and keeps
     * the current image.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The stored mode wins, with SEQUENTIAL's name as the default. valueOf returns a constant or
     * throws, so the fallback to the playlist, the service or SEQUENTIAL runs only when no
     * preferences object is returned. The file is named, not tied to this activity, so any screen
     * that opens it sees the same mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Choosing SHUFFLE shuffles the local playlist. The service's playlist is shuffled too, unless
     * hasSameOrder reports that it has this one's play order; with no local playlist it is always
     * shuffled. The choice is stored even without a playlist. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist managedPlaylist = null;
        if (audioService != null) {
            managedPlaylist = audioService.getPlaylist();
        }
        if (managedPlaylist != null) {
            managedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = playlist != null
                        ? !managedPlaylist.hasSameOrder(playlist)
                        : true;
                if (shouldShuffle) {
                    managedPlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when there is no playlist.
        updateShuffleIcon(shuffleMode);

        SharedPreferences savedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (savedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain icon in indicatorColor; one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in controlColor. In the all-tracks case the second
     * setColorFilter replaces the first, so controlColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences savedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (savedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(savedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Pushes the mode to the service and to the local playlist, redraws the icon, stores the mode
     * under REPEAT_MODE and shows a non-empty message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences savedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (savedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View divider;
        View header;

        // Dialog 2: each section (artist, album, year, stream status, description) shows its
        // heading, line and text only when its field is non-empty, while the title falls back to a
        // no-title text.
        if (id == 2) {
            if (showingTrackInfo
                    && trackInfoView != null) {
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                header = trackInfoView
                        .findViewById(R.id.artist_heading);
                divider = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView
                        .findViewById(R.id.album_heading);
                divider = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView
                        .findViewById(R.id.year_heading);
                divider = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                divider = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView
                        .findViewById(R.id.description_heading);
                divider = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the new text is laid out, so
                        // trackInfoScrollY brings back the saved position.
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
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Runs on every showDialog(3) and starts one lookup each time: a stream metadata fetch
            // for live items whose URI differs from lastBadHtml, AssetTrackInfoTask on an asset's
            // file descriptor, or RemoteInfoTask for other items.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLive();
                if (isStream) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio283112MetadataListener callback = new Audio283112MetadataListener(this, item);
                        MetadataFetchTask loader = new MetadataFetchTask(callback);
                        metadataLoader = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio283112TrackInfoListener callback = new Audio283112TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                        metadataLoader = loader;

                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist folder when one is set:
                            // folder music and file a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            boolean folderUsed = folder != null
                                    && !"".equals(folder);
                            if (folderUsed) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            loader.execute(assetFileDescriptor);
                        } catch (IOException e1) {
                            e1.printStackTrace();

                            metadataLoader = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio283112BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask loader = new RemoteInfoTask(callback);
                        metadataLoader = loader;

                        loader.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, the error runnable is posted instead of a lookup.
                if (handler != null) {
                    handler.post(new Audio283112TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it; both OK and cancel mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio283112.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a fresh one; with no lookup running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    private void showToast(String text) {
        if (text != null
                && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls. -1 means use the toolbar theme's text colour, and any other value is
     * used as given; if the theme attribute is missing, -1 leaves controlColor as it was.
     * indicatorColor, used for shuffle and repeat, is the theme's secondary colour for that
     * control colour, or the control colour itself without the attribute.
     */
    private void applyColorTheme(int controlColor) {
        if (controlColor == -1) {
            int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeType));
            }
        } else {
            this.controlColor = controlColor;
        }

        indicatorColor = this.controlColor;
        int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeType != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeType), this.controlColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.controlColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.controlColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(this.controlColor);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache is bound, the URL is non-empty and the cache service's path for it
     * exists on disk.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null
                && url != null
                && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A swatch colour other than -1 becomes the control strip's background, and the swatch's
        // text colour retints the controls through applyColorTheme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    private boolean canWriteSettings() {
        boolean enabled = true;
        // Before Android M no runtime grant is needed, so the result stays true; from M on it
        // comes from Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }
}
